package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's access token: the token string and the user id it belongs to.
 * The current one (set by a successful login, cleared by LoginManager.logOut) is kept in the
 * app's SharedPreferences "facebook_stub" (context from FacebookSdk.sdkInitialize), so it lasts
 * across launches as the real one does; each change is told to the live AccessTokenTrackers.
 */
public final class AccessToken {

    private static final String STORE_NAME = "facebook_stub";
    private static final String TOKEN_KEY = "access_token";
    private static final String USER_ID_KEY = "user_id";

    static final List<AccessTokenTracker> s_kTrackers = new ArrayList<AccessTokenTracker>();

    private final String m_kToken;
    private final String m_kUserId;

    public AccessToken(String _kToken, String _kUserId) {
        m_kToken = _kToken;
        m_kUserId = _kUserId;
    }

    public String getToken() {
        return m_kToken;
    }

    public String getUserId() {
        return m_kUserId;
    }

    public static AccessToken getCurrentAccessToken() {
        Context kContext = FacebookSdk.getApplicationContext();
        if (kContext == null) {
            return null;
        }
        SharedPreferences prefs = kContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        String kToken = prefs.getString(TOKEN_KEY, null);
        String kUserId = prefs.getString(USER_ID_KEY, null);
        if (kToken == null || kUserId == null) {
            return null;
        }
        return new AccessToken(kToken, kUserId);
    }

    /** Makes _token (null: nobody) the current token and tells the trackers. */
    public static void setCurrentAccessToken(AccessToken _token) {
        Context kContext = FacebookSdk.getApplicationContext();
        // Before FacebookSdk.sdkInitialize this stub silently drops the token; the real SDK throws
        // when it is not initialized.
        if (kContext == null) {
            return;
        }
        AccessToken kOld = getCurrentAccessToken();
        SharedPreferences.Editor editor = kContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit();
        if (_token == null) {
            editor.clear();
        } else {
            editor.putString(TOKEN_KEY, _token.m_kToken).putString(USER_ID_KEY, _token.m_kUserId);
        }
        editor.commit();
        for (AccessTokenTracker kTracker : new ArrayList<AccessTokenTracker>(s_kTrackers)) {
            kTracker.onCurrentAccessTokenChanged(kOld, _token);
        }
    }
}
