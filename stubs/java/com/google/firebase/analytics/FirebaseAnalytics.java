package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Analytics (no analytics service here). While collection is enabled it keeps
 * every event it is given in {@link #events} as "name {key=value, ...}" (keys sorted, "{}" when the
 * event has no parameters), so a run or a test can show what was logged; while it is disabled,
 * events are dropped. The real SDK gets the application context when the app starts: here
 * getInstance hands it to FirebaseInstanceId.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    /** Every event logged while collection was enabled, oldest first. */
    public static final List<String> events = new ArrayList<String>();

    private static FirebaseAnalytics s_Inst = null;

    private boolean m_bCollectionEnabled = true;
    /**
     * Both durations are kept but never read here; the real SDK applies them to sessions.
     */
    private long m_nMinimumSessionMillis = 0;
    private long m_nSessionTimeoutMillis = 0;

    /** Names of the predefined events Firebase.java logs. */
    public static final class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    /** Names of the predefined parameters Firebase.java sets. */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String CURRENCY = "currency";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context _context) {
        if (s_Inst == null) {
            s_Inst = new FirebaseAnalytics();
        }
        FirebaseInstanceId.init(_context);
        return s_Inst;
    }

    public void setMinimumSessionDuration(long _nMillis) {
        m_nMinimumSessionMillis = _nMillis;
    }

    public void setSessionTimeoutDuration(long _nMillis) {
        m_nSessionTimeoutMillis = _nMillis;
    }

    public void setAnalyticsCollectionEnabled(boolean _bEnabled) {
        m_bCollectionEnabled = _bEnabled;
    }

    public void logEvent(String _kName, Bundle _kParams) {
        if (!m_bCollectionEnabled) {
            Log.d(TAG, "collection disabled, dropped: " + _kName);
            return;
        }
        // Names and parameters go unchecked here; the real SDK drops invalid ones, e.g. names over
        // 40 characters.
        Map<String, Object> kSorted = new TreeMap<String, Object>();
        if (_kParams != null) {
            for (String kKey : _kParams.keySet()) {
                kSorted.put(kKey, _kParams.get(kKey));
            }
        }
        String kEntry = _kName + " " + kSorted;
        synchronized (events) {
            events.add(kEntry);
        }
        Log.d(TAG, "logEvent: " + kEntry);
    }
}
