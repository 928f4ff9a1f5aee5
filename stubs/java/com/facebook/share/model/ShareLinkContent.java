package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link share: title, description, link and image.
 */
public final class ShareLinkContent {

    private final String m_kContentTitle;
    private final String m_kContentDescription;
    private final Uri m_kContentUrl;
    private final Uri m_kImageUrl;

    private ShareLinkContent(Builder _builder) {
        m_kContentTitle = _builder.m_kContentTitle;
        m_kContentDescription = _builder.m_kContentDescription;
        m_kContentUrl = _builder.m_kContentUrl;
        m_kImageUrl = _builder.m_kImageUrl;
    }

    public String getContentTitle() {
        return m_kContentTitle;
    }

    public String getContentDescription() {
        return m_kContentDescription;
    }

    public Uri getContentUrl() {
        return m_kContentUrl;
    }

    public Uri getImageUrl() {
        return m_kImageUrl;
    }

    /**
     * Unlike the SDK's builder, which extends ShareContent.Builder and also sets a quote, hashtag
     * and ref, this one holds only these four values.
     */
    public static class Builder {

        private String m_kContentTitle;
        private String m_kContentDescription;
        private Uri m_kContentUrl;
        private Uri m_kImageUrl;

        public Builder setContentTitle(String _kTitle) {
            m_kContentTitle = _kTitle;
            return this;
        }

        public Builder setContentDescription(String _kDescription) {
            m_kContentDescription = _kDescription;
            return this;
        }

        public Builder setContentUrl(Uri _kUrl) {
            m_kContentUrl = _kUrl;
            return this;
        }

        public Builder setImageUrl(Uri _kUrl) {
            m_kImageUrl = _kUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
