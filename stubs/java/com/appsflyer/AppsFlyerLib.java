package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer tracking library (no attribution server here). Once startTracking has
 * run, and while device tracking is not disabled, every tracked event is kept in {@link #events}
 * as "name {key=value, ...}" (keys sorted, "{}" without values), so a run or a test can show what
 * was tracked. The AppsFlyer UID is made once per install and kept in the app's
 * SharedPreferences "appsflyer_stub".
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final String STORE_NAME = "appsflyer_stub";
    private static final String UID_KEY = "uid";
    private static final String SDK_VERSION = "stand-in 1.0";

    /** Every event tracked, oldest first. */
    public static final List<String> events = new ArrayList<String>();

    private static final AppsFlyerLib s_Inst = new AppsFlyerLib();

    private String m_kAndroidId;
    private String m_kCustomerUserId;
    private String m_kUninstallProjectNumber;
    private String m_kDevKey = null;
    private boolean m_bDebugLog = false;
    private boolean m_bTrackingDisabled = false;
    private AppsFlyerProperties.EmailsCryptType m_kEmailsCryptType;
    private String[] m_kUserEmails;

    public static AppsFlyerLib getInstance() {
        return s_Inst;
    }

    public void setAndroidIdData(String _kAndroidId) {
        m_kAndroidId = _kAndroidId;
    }

    public void setCustomerUserId(String _kId) {
        m_kCustomerUserId = _kId;
    }

    public void enableUninstallTracking(String _kProjectNumber) {
        m_kUninstallProjectNumber = _kProjectNumber;
    }

    public void startTracking(Application _application, String _kDevKey) {
        m_kDevKey = _kDevKey;
        Log.d(TAG, "tracking started, customer user id " + m_kCustomerUserId);
    }

    /** The deep link of the launching intent would go to the attribution server: none here. */
    public void sendDeepLinkData(Activity _activity) {
    }

    public void setDebugLog(boolean _bDebug) {
        m_bDebugLog = _bDebug;
    }

    public void setDeviceTrackingDisabled(boolean _bDisabled) {
        m_bTrackingDisabled = _bDisabled;
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType _kCryptType, String... _kEmails) {
        m_kEmailsCryptType = _kCryptType;
        m_kUserEmails = _kEmails;
    }

    public synchronized String getAppsFlyerUID(Context _context) {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        String kUid = prefs.getString(UID_KEY, "");
        if (kUid.isEmpty()) {
            kUid = System.currentTimeMillis() + "-" + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString(UID_KEY, kUid).commit();
        }
        return kUid;
    }

    public String getSdkVersion() {
        // A fixed text; the real library gives its own version.
        return SDK_VERSION;
    }

    /** The listener is kept by no one: without an attribution server it is never called. */
    public void registerConversionListener(Context _context, AppsFlyerConversionListener _listener) {
    }

    public void trackEvent(Context _context, String _kEventName, Map<String, Object> _kEventValues) {
        if (m_kDevKey == null || m_bTrackingDisabled) {
            Log.d(TAG, "not tracking, dropped: " + _kEventName);
            return;
        }
        Map<String, Object> kSorted = new TreeMap<String, Object>();
        if (_kEventValues != null) {
            kSorted.putAll(_kEventValues);
        }
        String kEntry = _kEventName + " " + kSorted;
        synchronized (events) {
            events.add(kEntry);
        }
        if (m_bDebugLog) {
            Log.d(TAG, "trackEvent: " + kEntry);
        }
    }
}
