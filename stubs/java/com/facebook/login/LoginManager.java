package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager. logInWithReadPermissions starts, from the given
 * Activity, action {@link #ACTION_LOGIN} (extra "permissions": String[]) for result with request
 * code {@link #REQUEST_CODE}; the host hands the result to CallbackManager.onActivityResult, and the
 * callback registered with registerCallback gets it:
 * RESULT_OK with String extras "user_id" and "access_token" makes that token current and answers
 * onSuccess; RESULT_OK without them answers onError; RESULT_CANCELED answers onCancel.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int REQUEST_CODE = 64100;

    private static final LoginManager s_Inst = new LoginManager();

    public static LoginManager getInstance() {
        return s_Inst;
    }

    public void registerCallback(CallbackManager _callbackManager, final FacebookCallback<LoginResult> _callback) {
        _callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onResult(int _nResultCode, Intent _kData) {
                if (_nResultCode == Activity.RESULT_CANCELED) {
                    _callback.onCancel();
                    return;
                }
                String kUserId = _kData == null ? null : _kData.getStringExtra("user_id");
                String kToken = _kData == null ? null : _kData.getStringExtra("access_token");
                if (_nResultCode != Activity.RESULT_OK || kUserId == null || kToken == null) {
                    _callback.onError(new FacebookException("login failed, result " + _nResultCode));
                    return;
                }
                AccessToken kAccessToken = new AccessToken(kToken, kUserId);
                AccessToken.setCurrentAccessToken(kAccessToken);
                _callback.onSuccess(new LoginResult(kAccessToken));
            }
        });
    }

    public void logInWithReadPermissions(Activity _activity, Collection<String> _kPermissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("permissions", new ArrayList<String>(_kPermissions).toArray(new String[0]));
        Log.d(TAG, "login for " + _kPermissions);
        _activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
