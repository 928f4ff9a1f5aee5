package com.google.android.gms.common.api;

/**
 * Stand-in for the callback that receives a PendingResult's outcome.
 */
public interface ResultCallback<R> {
    void onResult(R _result);
}
