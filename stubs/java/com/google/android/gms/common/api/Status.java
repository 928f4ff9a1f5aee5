package com.google.android.gms.common.api;

/**
 * Stand-in for the outcome of a Google Play services call: a status code, 0 being success.
 */
public final class Status {

    private final int m_nStatusCode;

    public Status(int _nStatusCode) {
        m_nStatusCode = _nStatusCode;
    }
}
