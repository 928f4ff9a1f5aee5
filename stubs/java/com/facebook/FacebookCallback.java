package com.facebook;

/**
 * Stand-in for the Facebook SDK's result callback of a login or dialog.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT _result);

    void onCancel();

    void onError(FacebookException _error);
}
