package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the support library's NotificationCompat: its Builder hands every setter on to the
 * platform's {@link android.app.Notification.Builder}.
 */
public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder m_kBuilder;

        public Builder(Context _context) {
            m_kBuilder = new Notification.Builder(_context);
        }

        public Builder setSmallIcon(int _nIcon) {
            m_kBuilder.setSmallIcon(_nIcon);
            return this;
        }

        public Builder setLargeIcon(Bitmap _kIcon) {
            m_kBuilder.setLargeIcon(_kIcon);
            return this;
        }

        /**
         * The platform setColor exists only from API 21, whereas the support library's setColor
         * keeps the color and applies it only on API 21 and later.
         */
        public Builder setColor(int _nArgb) {
            m_kBuilder.setColor(_nArgb);
            return this;
        }

        public Builder setTicker(CharSequence _kText) {
            m_kBuilder.setTicker(_kText);
            return this;
        }

        public Builder setContentTitle(CharSequence _kTitle) {
            m_kBuilder.setContentTitle(_kTitle);
            return this;
        }

        public Builder setContentText(CharSequence _kText) {
            m_kBuilder.setContentText(_kText);
            return this;
        }

        public Builder setContentInfo(CharSequence _kInfo) {
            m_kBuilder.setContentInfo(_kInfo);
            return this;
        }

        public Builder setAutoCancel(boolean _bAutoCancel) {
            m_kBuilder.setAutoCancel(_bAutoCancel);
            return this;
        }

        public Builder setSound(Uri _kSound) {
            m_kBuilder.setSound(_kSound);
            return this;
        }

        public Builder setContentIntent(PendingIntent _kIntent) {
            m_kBuilder.setContentIntent(_kIntent);
            return this;
        }

        public Builder setWhen(long _nWhen) {
            m_kBuilder.setWhen(_nWhen);
            return this;
        }

        public Builder setDefaults(int _nDefaults) {
            m_kBuilder.setDefaults(_nDefaults);
            return this;
        }

        public Notification build() {
            return m_kBuilder.build();
        }
    }
}
