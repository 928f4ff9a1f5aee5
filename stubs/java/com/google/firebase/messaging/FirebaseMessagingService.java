package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's receiving service (no FCM server here). Each start with
 * action "com.google.firebase.MESSAGING_EVENT" is one message: extra "from" is the sender, and
 * extras "title" and "body" its notification (a message with neither has no notification). It is
 * handed to onMessageReceived, which the app overrides; a test may also build a RemoteMessage and
 * call onMessageReceived itself.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent _intent, int _nFlags, int _nStartId) {
        if (_intent != null && ACTION_MESSAGING_EVENT.equals(_intent.getAction())) {
            RemoteMessage.Notification kNotification = null;
            if (_intent.hasExtra("title") || _intent.hasExtra("body")) {
                kNotification = new RemoteMessage.Notification(_intent.getStringExtra("title"), _intent.getStringExtra("body"));
            }
            // Other extras are dropped; the real service passes them as the message's data.
            onMessageReceived(new RemoteMessage(_intent.getStringExtra("from"), kNotification));
        }
        stopSelf(_nStartId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent _intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage _kMessage) {
    }
}
