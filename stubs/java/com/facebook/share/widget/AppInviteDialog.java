package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

/**
 * Stand-in for the Facebook SDK's app invite dialog; it can always be shown. show starts, from the
 * Activity it was made with, action {@link #ACTION_APP_INVITE} (String extras "app_link_url",
 * "preview_image_url") for result with request code {@link #REQUEST_CODE}; the host hands the
 * result to CallbackManager.onActivityResult, and the registered callback gets it: RESULT_OK
 * answers onSuccess whose data are the result's extras, RESULT_CANCELED onCancel, any other code
 * onError.
 */
public class AppInviteDialog {

    public static final String ACTION_APP_INVITE = "com.facebook.stub.APP_INVITE";
    public static final int REQUEST_CODE = 64102;

    private final Activity m_kActivity;

    public static final class Result {

        private final Bundle m_kData;

        Result(Bundle _kData) {
            m_kData = _kData;
        }

        public Bundle getData() {
            return m_kData;
        }
    }

    public AppInviteDialog(Activity _activity) {
        m_kActivity = _activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager _callbackManager, final FacebookCallback<Result> _callback) {
        _callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onResult(int _nResultCode, Intent _kData) {
                if (_nResultCode == Activity.RESULT_OK) {
                    Bundle kExtras = _kData == null ? null : _kData.getExtras();
                    _callback.onSuccess(new Result(kExtras == null ? new Bundle() : kExtras));
                } else if (_nResultCode == Activity.RESULT_CANCELED) {
                    _callback.onCancel();
                } else {
                    _callback.onError(new FacebookException("app invite failed, result " + _nResultCode));
                }
            }
        });
    }

    public void show(AppInviteContent _kContent) {
        Intent intent = new Intent(ACTION_APP_INVITE);
        intent.putExtra("app_link_url", _kContent.getApplinkUrl());
        intent.putExtra("preview_image_url", _kContent.getPreviewImageUrl());
        m_kActivity.startActivityForResult(intent, REQUEST_CODE);
    }
}
