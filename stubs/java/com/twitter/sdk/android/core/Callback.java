package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's callback: success with the result, or failure.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> _result);

    public abstract void failure(TwitterException _exception);
}
