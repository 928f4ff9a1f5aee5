package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's login outcome: the access token the login gave.
 */
public class LoginResult {

    private final AccessToken m_kAccessToken;

    public LoginResult(AccessToken _kAccessToken) {
        m_kAccessToken = _kAccessToken;
    }

    public AccessToken getAccessToken() {
        return m_kAccessToken;
    }
}
