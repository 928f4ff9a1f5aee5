package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's game request: title and message.
 */
public final class GameRequestContent {

    private final String m_kTitle;
    private final String m_kMessage;

    private GameRequestContent(Builder _builder) {
        m_kTitle = _builder.m_kTitle;
        m_kMessage = _builder.m_kMessage;
    }

    public String getTitle() {
        return m_kTitle;
    }

    public String getMessage() {
        return m_kMessage;
    }

    /**
     * The SDK's builder also sets recipients and data; this stub keeps only title and message.
     */
    public static class Builder {

        private String m_kTitle;
        private String m_kMessage;

        public Builder setTitle(String _kTitle) {
            m_kTitle = _kTitle;
            return this;
        }

        public Builder setMessage(String _kMessage) {
            m_kMessage = _kMessage;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
