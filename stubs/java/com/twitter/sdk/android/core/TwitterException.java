package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's error.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String _kMessage) {
        super(_kMessage);
    }
}
