/*
 * Keeps local push notifications and a user on/off switch in one private SharedPreferences file,
 * and after each change to the saved pushes starts XlPushService, which reads the same entries
 * back to show due notifications and set its next alarm. Each push is a JSON object with id,
 * title, content, time in epoch milliseconds and a daily flag. The switch shares the file under a
 * key without the push prefix, so scans by prefix pass it over. Writes are committed before the
 * service is started, so the service run they trigger sees them.
 */
package com.dalrovel.sdk.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Local push notifications. Each push is saved in SharedPreferences as a JSON string under
 * "push_<id>" (a repeated id replaces the old one); XlPushService shows them when they are due.
 */
public class XlPushMgr {

    static final String TAG = "XlPushMgr";

    /**
     * Action that XlPushService puts on its own alarm intent; onStartCommand only logs it and
     * handles every start the same way.
     */
    public static final String ACTION_SHOWEVENTS = "xlPushMgr_intent_action_SHOWEVENTS";

    static final String PREFS_NAME = "xlPushMgr";
    /**
     * Both classes pick push entries out of the file by this prefix, so no other key stored here
     * may start with "push_".
     */
    static final String KEY_PUSH = "push_";
    static final String KEY_SWITCH = "xlpush_switch";

    public static void init(Activity _activity) {
        // Starting the service at app start lets pushes saved in an earlier run be shown or
        // re-armed.
        startPushService(_activity.getApplicationContext());
    }

    static SharedPreferences getPrefs(Context _context) {
        return _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * _kDate is "yyyy/MM/dd", _kHour and _kMin the time of day, all in local time.
     */
    public static void setPush(Context _context, int _nID, String _kTitle, String _kContent,
            String _kDate, String _kHour, String _kMin, boolean _bDaily) {
        // Parsed in the default time zone; numeric fields also take one digit, so an hour of "9"
        // and a minute of "5" give "9:5", which parses as 09:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            long lTime = sdf.parse(_kDate + " " + _kHour + ":" + _kMin).getTime();
            setPush(_context, _nID, _kTitle, _kContent, lTime, _bDaily);
        } catch (ParseException e) {
            // On a bad date nothing is saved and the service is not started.
            Log.e(TAG, "setPush bad date: " + _kDate + " " + _kHour + ":" + _kMin);
        }
    }

    public static void setPush(Context _context, int _nID, String _kTitle, String _kContent,
            long _lMillis, boolean _bDaily) {
        // A daily push's first time is its next one, never one already past.
        while (_bDaily && _lMillis <= System.currentTimeMillis()) {
            _lMillis += XlPushService.DAY_MILLIS;
        }
        try {
            JSONObject kPush = new JSONObject();
            kPush.put("id", _nID);
            kPush.put("title", _kTitle);
            kPush.put("content", _kContent);
            kPush.put("time", _lMillis);
            kPush.put("daily", _bDaily);
            // commit writes synchronously, so the entry is stored before the service below reads
            // the file.
            getPrefs(_context).edit().putString(KEY_PUSH + _nID, kPush.toString()).commit();
            Log.d(TAG, "setPush: " + kPush.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // The service schedules its next wake-up from the saved pushes.
        startPushService(_context);
    }

    public static void cancelPush(Context _context, int _nID) {
        getPrefs(_context).edit().remove(KEY_PUSH + _nID).commit();
        ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(_nID);
        // The service run recomputes the alarm and cancels it when no push is left.
        startPushService(_context);
    }

    public static void cancelAllPush(Context _context) {
        SharedPreferences prefs = getPrefs(_context);
        SharedPreferences.Editor editor = prefs.edit();
        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keys come from a snapshot taken by getAll, while removals gather in the editor and apply
        // together at commit.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_PUSH)) {
                editor.remove(key);
                // The id is the text after the prefix: "push_42" cancels notification 42.
                nm.cancel(Integer.parseInt(key.substring(KEY_PUSH.length())));
            }
        }
        editor.commit();
        startPushService(_context);
    }

    public static void OnPushSwitch(Context _context, boolean _bOn) {
        // Only the flag changes; saved pushes stay, and while it is off the service still advances
        // or removes due ones without showing them.
        getPrefs(_context).edit().putBoolean(KEY_SWITCH, _bOn).commit();
        Log.d(TAG, "OnPushSwitch: " + _bOn);
    }

    /**
     * On until OnPushSwitch(false).
     */
    public static boolean getPushSwitch(Context _context) {
        return getPrefs(_context).getBoolean(KEY_SWITCH, true);
    }

    /**
     * Logs every entry of the file, the switch included.
     */
    public static void showAllSavePushData(Context _context) {
        for (Map.Entry<String, ?> entry : getPrefs(_context).getAll().entrySet()) {
            Log.d(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }

    public static void startPushService(Context _context) {
        startPushService(_context, null);
    }

    public static void startPushService(Context _context, String _kAction) {
        Intent intent = new Intent(_context, XlPushService.class);
        if (_kAction != null) {
            intent.setAction(_kAction);
        }
        // Every start runs the service's scan of due pushes.
        _context.startService(intent);
    }
}
