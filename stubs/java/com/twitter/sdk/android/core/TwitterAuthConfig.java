package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's app credentials: consumer key and secret.
 */
public class TwitterAuthConfig {

    private final String m_kConsumerKey;
    private final String m_kConsumerSecret;

    public TwitterAuthConfig(String _kConsumerKey, String _kConsumerSecret) {
        m_kConsumerKey = _kConsumerKey;
        m_kConsumerSecret = _kConsumerSecret;
    }

    public String getConsumerKey() {
        return m_kConsumerKey;
    }
}
