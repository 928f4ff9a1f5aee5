package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API key (Plus.API, AppIndex.API), O being its options type.
 * It only names the API.
 */
public final class Api<O> {

    private final String m_kName;

    public Api(String _kName) {
        m_kName = _kName;
    }
}
