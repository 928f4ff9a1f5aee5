package com.facebook;

/**
 * Stand-in for the Facebook SDK's user profile. The stand-ins load no profile, so none is ever
 * current.
 */
public final class Profile {
}
