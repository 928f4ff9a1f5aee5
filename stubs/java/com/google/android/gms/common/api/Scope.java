package com.google.android.gms.common.api;

/**
 * Stand-in for a Google OAuth scope: its name.
 */
public final class Scope {

    private final String m_kScope;

    public Scope(String _kScope) {
        m_kScope = _kScope;
    }
}
