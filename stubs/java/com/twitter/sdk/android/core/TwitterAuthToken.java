package com.twitter.sdk.android.core;

/**
 * Stand-in for a Twitter user's OAuth token and secret.
 */
public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String _kToken, String _kSecret) {
        token = _kToken;
        secret = _kSecret;
    }
}
