package com.twitter.sdk.android.core;

/**
 * Stand-in for a signed-in Twitter user's session: its token, user id (also the session id) and
 * user name.
 */
public class TwitterSession {

    private final TwitterAuthToken m_kAuthToken;
    private final long m_nUserId;
    private final String m_kUserName;

    public TwitterSession(TwitterAuthToken _kAuthToken, long _nUserId, String _kUserName) {
        m_kAuthToken = _kAuthToken;
        m_nUserId = _nUserId;
        m_kUserName = _kUserName;
    }

    public TwitterAuthToken getAuthToken() {
        return m_kAuthToken;
    }

    public long getId() {
        return m_nUserId;
    }

    public long getUserId() {
        return m_nUserId;
    }

    public String getUserName() {
        return m_kUserName;
    }
}
