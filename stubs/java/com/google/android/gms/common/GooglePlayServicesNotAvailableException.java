package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "not available" error. Play services are always available
 * here (these stand-ins are them), so it is declared but not thrown.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
