package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Facebook SDK's app-events logger (no Facebook server here). It keeps every
 * event in {@link #events} as "name {key=value, ...}" (keys sorted, "{}" without parameters), so a
 * run or a test can show what was logged. A value to sum is kept under "_valueToSum"; a purchase
 * is the event "fb_mobile_purchased" with its amount as value and its currency under
 * EVENT_PARAM_CURRENCY; activateApp logs EVENT_NAME_ACTIVATED_APP.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static final String EVENT_NAME_PURCHASED = "fb_mobile_purchased";
    private static final String VALUE_TO_SUM = "_valueToSum";

    /** Every event logged, oldest first. */
    public static final List<String> events = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context _context) {
        // This stub ignores the context; the real logger reads the app id and settings from it.
        return new AppEventsLogger();
    }

    public static void activateApp(Application _application) {
        record(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, null, null);
    }

    public void logEvent(String _kEventName) {
        record(_kEventName, null, null);
    }

    public void logEvent(String _kEventName, Bundle _kParams) {
        record(_kEventName, null, _kParams);
    }

    public void logEvent(String _kEventName, double _fValueToSum, Bundle _kParams) {
        record(_kEventName, _fValueToSum, _kParams);
    }

    public void logPurchase(BigDecimal _kAmount, Currency _kCurrency, Bundle _kParams) {
        Bundle kParams = _kParams == null ? new Bundle() : new Bundle(_kParams);
        kParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _kCurrency.getCurrencyCode());
        record(EVENT_NAME_PURCHASED, _kAmount.doubleValue(), kParams);
    }

    private static void record(String _kEventName, Double _fValueToSum, Bundle _kParams) {
        Map<String, Object> kSorted = new TreeMap<String, Object>();
        if (_kParams != null) {
            for (String kKey : _kParams.keySet()) {
                kSorted.put(kKey, _kParams.get(kKey));
            }
        }
        if (_fValueToSum != null) {
            kSorted.put(VALUE_TO_SUM, _fValueToSum);
        }
        String kEntry = _kEventName + " " + kSorted;
        synchronized (events) {
            events.add(kEntry);
        }
        Log.d(TAG, "logEvent: " + kEntry);
    }
}
