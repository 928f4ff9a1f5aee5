package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the answer of an asynchronous Google Play services call: the callback set on it
 * gets the result on the main thread.
 */
public class PendingResult<R> {

    private final R m_Result;

    public PendingResult(R _result) {
        m_Result = _result;
    }

    public void setResultCallback(final ResultCallback<R> _callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                _callback.onResult(m_Result);
            }
        });
    }
}
