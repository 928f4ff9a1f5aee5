package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's game request dialog. show starts, from the Activity it was made
 * with, action {@link #ACTION_GAME_REQUEST} (String extras "title", "message") for result with
 * request code {@link #REQUEST_CODE}; the host hands the result to CallbackManager.onActivityResult,
 * and the registered callback gets it: RESULT_OK answers onSuccess with the recipients of the
 * String[] extra "to" (none when absent), RESULT_CANCELED onCancel, any other code onError.
 */
public class GameRequestDialog {

    public static final String ACTION_GAME_REQUEST = "com.facebook.stub.GAME_REQUEST";
    public static final int REQUEST_CODE = 64101;

    private final Activity m_kActivity;

    public static final class Result {

        private final List<String> m_kRecipients;

        Result(List<String> _kRecipients) {
            m_kRecipients = _kRecipients;
        }

        public List<String> getRequestRecipients() {
            return m_kRecipients;
        }
    }

    public GameRequestDialog(Activity _activity) {
        m_kActivity = _activity;
    }

    public void registerCallback(CallbackManager _callbackManager, final FacebookCallback<Result> _callback) {
        _callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onResult(int _nResultCode, Intent _kData) {
                if (_nResultCode == Activity.RESULT_OK) {
                    String[] kTo = _kData == null ? null : _kData.getStringArrayExtra("to");
                    _callback.onSuccess(new Result(kTo == null ? new ArrayList<String>() : Arrays.asList(kTo)));
                } else if (_nResultCode == Activity.RESULT_CANCELED) {
                    _callback.onCancel();
                } else {
                    _callback.onError(new FacebookException("game request failed, result " + _nResultCode));
                }
            }
        });
    }

    public void show(GameRequestContent _kContent) {
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra("title", _kContent.getTitle());
        intent.putExtra("message", _kContent.getMessage());
        m_kActivity.startActivityForResult(intent, REQUEST_CODE);
    }
}
