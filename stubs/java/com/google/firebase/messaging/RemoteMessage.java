package com.google.firebase.messaging;

/**
 * Stand-in for an FCM message: its sender and its notification part (null for a data-only
 * message). Built by FirebaseMessagingService from the delivering intent, or by a test.
 */
public final class RemoteMessage {

    private final String m_kFrom;
    private final Notification m_kNotification;

    public RemoteMessage(String _kFrom, Notification _kNotification) {
        m_kFrom = _kFrom;
        m_kNotification = _kNotification;
    }

    public String getFrom() {
        return m_kFrom;
    }

    public Notification getNotification() {
        return m_kNotification;
    }

    /** The notification part: title and body, either may be null. */
    public static class Notification {

        private final String m_kTitle;
        private final String m_kBody;

        public Notification(String _kTitle, String _kBody) {
            m_kTitle = _kTitle;
            m_kBody = _kBody;
        }

        public String getTitle() {
            return m_kTitle;
        }

        public String getBody() {
            return m_kBody;
        }
    }
}
