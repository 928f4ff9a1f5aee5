package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's session store: the active session, null when signed out.
 */
public class SessionManager<T> {

    private T m_ActiveSession = null;

    public synchronized T getActiveSession() {
        return m_ActiveSession;
    }

    public synchronized void setActiveSession(T _session) {
        m_ActiveSession = _session;
    }

    public synchronized void clearActiveSession() {
        m_ActiveSession = null;
    }
}
