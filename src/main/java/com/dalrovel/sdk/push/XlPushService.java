/*
 * Each start scans the pushes that XlPushMgr saved, shows the due ones when the switch is on,
 * moves daily ones to their next time and deletes one-time ones. It then keeps a single
 * AlarmManager alarm at the earliest remaining time, which starts the service again to repeat the
 * scan. All state lives in the shared preferences file, so runs need nothing from each other in
 * memory.
 */
package com.dalrovel.sdk.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Shows the saved local pushes that are due (at System.currentTimeMillis() of each start), then
 * asks AlarmManager to start it again at the next due time.
 */
public class XlPushService extends Service {

    static final String TAG = "XlPushService";

    /**
     * A fixed 86,400,000 ms step, so across a local clock shift a daily push's shown hour moves by
     * the shift.
     */
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only through startService; nothing binds to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, hence the check.
        Log.d(TAG, "onStartCommand " + (intent == null ? null : intent.getAction()));
        showDuePush();
        return START_STICKY;
    }

    /**
     * A daily push moves on by whole days past now; a one-time push is removed once due. While
     * the switch is off the due pushes are passed over without showing.
     */
    private void showDuePush() {
        long lNow = System.currentTimeMillis();
        // Stays Long.MAX_VALUE when no push is left, which cancels the alarm below.
        long lNext = Long.MAX_VALUE;
        boolean bShow = XlPushMgr.getPushSwitch(this);
        SharedPreferences prefs = XlPushMgr.getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(XlPushMgr.KEY_PUSH)) {
                continue;
            }
            try {
                // A malformed entry is logged and skipped; it stays stored and does not count
                // toward the next alarm.
                JSONObject kPush = new JSONObject((String) entry.getValue());
                long lTime = kPush.getLong("time");
                // A time equal to now counts as due.
                if (lTime <= lNow) {
                    if (bShow) {
                        showNotification(kPush.getInt("id"), kPush.getString("title"), kPush.getString("content"));
                    }
                    if (kPush.getBoolean("daily")) {
                        // Example: a daily time of now minus one hour becomes now plus 23 hours.
                        while (lTime <= lNow) {
                            lTime += DAY_MILLIS;
                        }
                        kPush.put("time", lTime);
                        editor.putString(key, kPush.toString());
                    } else {
                        editor.remove(key);
                        // Skips the minimum below, so a removed push sets no alarm.
                        continue;
                    }
                }
                // Future pushes left unchanged also count, so lNext is the earliest time of every
                // remaining push.
                lNext = Math.min(lNext, lTime);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        editor.commit();

        Intent intent = new Intent(this, XlPushService.class);
        intent.setAction(XlPushMgr.ACTION_SHOWEVENTS);
        // Same component, action and request code every run, so this is one PendingIntent: set
        // replaces the earlier alarm and cancel matches it.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (lNext == Long.MAX_VALUE) {
            am.cancel(pendingIntent);
        } else {
            // Wall-clock time that wakes the device, matching the epoch times stored.
            am.set(AlarmManager.RTC_WAKEUP, lNext, pendingIntent);
        }
    }

    private void showNotification(int _nID, String _kTitle, String _kContent) {
        // Tapping the notification opens the app's launch activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // No launch activity for the package gives null; an empty intent then stands in for it.
        if (intent == null) {
            intent = new Intent();
        }
        // The request code is the push id, so each notification keeps its own tap intent; a newer
        // one for the same id replaces the old.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), _nID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        // The icon is looked up by resource name at run time and is 0 when no such drawable
        // exists.
        builder.setSmallIcon(getResources().getIdentifier("ic_push_small", "drawable", getPackageName()));
        builder.setTicker(_kTitle);
        builder.setContentTitle(_kTitle);
        builder.setContentText(_kContent);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The push id is the notification id, so a daily push replaces its previous notification.
        nm.notify(_nID, builder.build());
        Log.d(TAG, "showNotification " + _nID + ": " + _kTitle);
    }
}
