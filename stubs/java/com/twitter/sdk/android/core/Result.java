package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's successful answer: its data.
 */
public class Result<T> {

    public final T data;

    public Result(T _data) {
        data = _data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
