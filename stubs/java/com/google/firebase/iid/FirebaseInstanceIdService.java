package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's token-refresh service: FirebaseInstanceId starts it (action
 * "com.google.firebase.INSTANCE_ID_EVENT") when it makes a new token, and each start runs
 * onTokenRefresh, which the app overrides.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public int onStartCommand(Intent _intent, int _nFlags, int _nStartId) {
        onTokenRefresh();
        stopSelf(_nStartId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent _intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
