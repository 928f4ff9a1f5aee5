/*
 * Wraps Twitter login through TwitterCore registered with Fabric. The constructor reads a key and
 * secret from string resources and initializes only when both are non-empty; otherwise m_MainAC
 * stays null and every public method does nothing. Login stores the session token and secret in
 * public fields and reports success or failure to the single registered listener. The host
 * activity forwards onActivityResult here, which passes it on to the auth client that RequestEmail
 * also uses.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

public class TwitterSDK {
    static final String TAG = "TwitterSDK";

    // Events
    static final public String EVENT_TWITTER_LOGIN_SUCCESS = "TwitterLoginSuccess";
    static final public String EVENT_TWITTER_LOGIN_FAIL = "TwitterLoginFail";

    /**
     * Receives an event name plus varargs; the calls in this class pass none.
     */
    public interface OnEventListener {
        public void onEventCall(String event, Object... params);
    }

    /**
     * Set only when both credentials were found; null means Twitter was not initialized, and the
     * public methods test it first.
     */
    Activity m_MainAC;
    TwitterCore m_TwitterCore = null;
    TwitterAuthClient m_TwitterAuthClient;

    public Button m_TwitterButton;
    /**
     * Empty until a successful login; Logout does not clear these or m_Secret.
     */
    public String m_Token = "";
    public String m_Secret = "";

    OnEventListener m_OnEventListener = null;

    Callback<TwitterSession> m_TwitterSessionCallback;

    public TwitterSDK(Activity _ac) {
        String twitter_key = "";
        String twitter_secret = "";

        // getIdentifier returns 0 when the app has no string resource named twitter_key, leaving
        // the empty default.
        int nResID = _ac.getResources().getIdentifier("twitter_key", "string",
                _ac.getPackageName());
        if (nResID != 0){
            twitter_key = _ac.getResources().getString(nResID);
        }

        nResID = _ac.getResources().getIdentifier("twitter_secret", "string",
                _ac.getPackageName());
        if (nResID != 0){
            twitter_secret = _ac.getResources().getString(nResID);
        }

        // Logs only whether each value is present, never the values themselves.
        Log.d(TAG, String.format("twitter_key set: %b twitter_secret set: %b",!twitter_key.isEmpty(),!twitter_secret.isEmpty()));

        // init twitter
        if (!twitter_key.isEmpty() && !twitter_secret.isEmpty()){
            m_MainAC = _ac;

            TwitterAuthConfig authConfig = new TwitterAuthConfig(twitter_key, twitter_secret);
            m_TwitterCore = new TwitterCore(authConfig);
            Fabric.with(_ac, m_TwitterCore);

            m_TwitterAuthClient = new TwitterAuthClient();
            if (m_TwitterAuthClient == null){
                Log.e(TAG,"TwitterAuthClient is null");
            }

            Log.d(TAG, String.format("TwitterSDK Init Success! version:%s",m_TwitterCore.getVersion()));
        }else{
            Log.d(TAG,"TwitterSDK Not Init");
        }

    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnEventListener(OnEventListener _onEventListener) {
        if (m_OnEventListener != null) {
            m_OnEventListener = null;
        }

        m_OnEventListener = _onEventListener;
    }

    /**
     * Does nothing when no listener is set.
     */
    void notifyOnEventListener(String event,Object... params) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(event,params);
        }
    }

    /**
     * Ignored when Twitter was not initialized; otherwise every request code is handed to the auth
     * client.
     */
    public void onActivityResult(int requestCode, int responseCode, final Intent intent) {
        if (m_MainAC != null && m_TwitterAuthClient != null){
            // Pass the activity result to the auth client.
            m_TwitterAuthClient.onActivityResult(requestCode, responseCode, intent);

            Log.d(TAG, String.format("onActivityResult - requestCode:%d responseCode:%d",requestCode,responseCode));
        }

    }

    public void Login(){
        if (m_MainAC != null && m_TwitterCore != null){
            m_TwitterCore.logIn(m_MainAC, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = result.data;

                    // The token and secret overwrite any previous values before the listener is
                    // told of the success.
                    TwitterAuthToken authToken = session.getAuthToken();
                    m_Token = authToken.token;
                    m_Secret = authToken.secret;

                    Log.d(TAG,"logIn success!");

                    Log.d(TAG,"twitter id: " + session.getId());
                    Log.d(TAG,"twitter userid: " + session.getUserId());
                    Log.d(TAG,"twitter username: " + session.getUserName());

                    // login success
                    notifyOnEventListener(EVENT_TWITTER_LOGIN_SUCCESS);
                }

                @Override
                public void failure(TwitterException exception) {
                    Log.d(TAG,"logIn failure: " + exception);

                    // login fail
                    notifyOnEventListener(EVENT_TWITTER_LOGIN_FAIL);
                }
            });
        }
    }

    /**
     * Ends the SDK session but leaves m_Token and m_Secret holding the last login's values.
     */
    public void Logout(){
        if (m_MainAC != null && m_TwitterCore != null){
            m_TwitterCore.logOut();

            Log.d(TAG,"Twitter logout!");
        }
    }

    /**
     * m_TwitterCore needs no separate check because the constructor sets it together with the auth
     * client. The active session is null if nobody has logged in. The email or failure is only
     * logged, not returned or passed to the listener.
     */
    public void RequestEmail(){
        if (m_MainAC != null && m_TwitterAuthClient != null){
            TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();

            // get user email
            m_TwitterAuthClient.requestEmail(session, new Callback<String>() {
                @Override
                public void success(Result<String> result) {
                    Log.d(TAG,"RequestEmail success: " + result);
                }

                @Override
                public void failure(TwitterException exception) {
                    Log.d(TAG,"RequestEmail failure: " + exception);
                }
            });
        }
    }
}
