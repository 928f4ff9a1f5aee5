package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's app invite: app link and preview image addresses.
 */
public final class AppInviteContent {

    private final String m_kApplinkUrl;
    private final String m_kPreviewImageUrl;

    private AppInviteContent(Builder _builder) {
        m_kApplinkUrl = _builder.m_kApplinkUrl;
        m_kPreviewImageUrl = _builder.m_kPreviewImageUrl;
    }

    public String getApplinkUrl() {
        return m_kApplinkUrl;
    }

    public String getPreviewImageUrl() {
        return m_kPreviewImageUrl;
    }

    /**
     * The SDK's builder can also set promotion details; this stub keeps only the two URLs.
     */
    public static class Builder {

        private String m_kApplinkUrl;
        private String m_kPreviewImageUrl;

        public Builder setApplinkUrl(String _kUrl) {
            m_kApplinkUrl = _kUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String _kUrl) {
            m_kPreviewImageUrl = _kUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
