package com.twitter.sdk.android.core;

import android.app.Activity;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Twitter kit of Fabric: it holds the app credentials and the session store.
 * logIn signs in through a TwitterAuthClient (see there for how the answer comes back); logOut
 * forgets the active session.
 */
public class TwitterCore extends Kit {

    private static final String VERSION = "stand-in 1.0";

    private final TwitterAuthConfig m_kAuthConfig;
    private final SessionManager<TwitterSession> m_kSessionManager = new SessionManager<TwitterSession>();

    public TwitterCore(TwitterAuthConfig _kAuthConfig) {
        m_kAuthConfig = _kAuthConfig;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    public TwitterAuthConfig getAuthConfig() {
        return m_kAuthConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return m_kSessionManager;
    }

    public void logIn(Activity _activity, Callback<TwitterSession> _callback) {
        new TwitterAuthClient().authorize(_activity, _callback);
    }

    public void logOut() {
        m_kSessionManager.clearActiveSession();
    }
}
