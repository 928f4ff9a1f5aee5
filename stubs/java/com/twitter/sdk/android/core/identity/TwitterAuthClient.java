package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

/**
 * Stand-in for the Twitter kit's sign-in client (works with the TwitterCore started by Fabric).
 * authorize (TwitterCore.logIn) starts, from the given Activity, action {@link #ACTION_LOGIN}
 * (String extra "consumer_key") for result with request code {@link #REQUEST_CODE}; the host hands
 * the result to onActivityResult of any TwitterAuthClient: RESULT_OK with extras "token" and
 * "secret" (String), "user_id" (long), "user_name" (String) and optionally "email" (String) makes
 * that session the active one and answers success; any other result answers failure.
 * requestEmail answers the e-mail the user shared at sign-in, failure when none.
 */
public class TwitterAuthClient {

    private static final String TAG = "TwitterAuthClient";
    public static final String ACTION_LOGIN = "com.twitter.sdk.stub.LOGIN";
    public static final int REQUEST_CODE = 64110;

    private static Callback<TwitterSession> s_PendingCallback = null;
    private static TwitterCore s_PendingCore = null;
    private static final Map<Long, String> s_kEmails = new HashMap<Long, String>();

    private final TwitterCore m_kCore;

    public TwitterAuthClient() {
        m_kCore = Fabric.getKit(TwitterCore.class);
        if (m_kCore == null) {
            throw new IllegalStateException("Fabric must be started with TwitterCore first");
        }
    }

    public void authorize(Activity _activity, Callback<TwitterSession> _callback) {
        s_PendingCallback = _callback;
        s_PendingCore = m_kCore;
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("consumer_key", m_kCore.getAuthConfig().getConsumerKey());
        _activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        if (_nRequestCode != REQUEST_CODE || s_PendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = s_PendingCallback;
        TwitterCore kCore = s_PendingCore;
        s_PendingCallback = null;
        s_PendingCore = null;
        String kToken = _kData == null ? null : _kData.getStringExtra("token");
        String kSecret = _kData == null ? null : _kData.getStringExtra("secret");
        if (_nResultCode != Activity.RESULT_OK || kToken == null || kSecret == null) {
            callback.failure(new TwitterException("authorization failed, result " + _nResultCode));
            return;
        }
        TwitterSession kSession = new TwitterSession(new TwitterAuthToken(kToken, kSecret),
                _kData.getLongExtra("user_id", 0), _kData.getStringExtra("user_name"));
        synchronized (s_kEmails) {
            s_kEmails.put(kSession.getUserId(), _kData.getStringExtra("email"));
        }
        kCore.getSessionManager().setActiveSession(kSession);
        Log.d(TAG, "signed in: " + kSession.getUserName());
        callback.success(new Result<TwitterSession>(kSession));
    }

    public void requestEmail(TwitterSession _kSession, Callback<String> _callback) {
        String kEmail = null;
        if (_kSession != null) {
            synchronized (s_kEmails) {
                kEmail = s_kEmails.get(_kSession.getUserId());
            }
        }
        if (kEmail == null) {
            _callback.failure(new TwitterException("no e-mail shared"));
        } else {
            _callback.success(new Result<String>(kEmail));
        }
    }
}
