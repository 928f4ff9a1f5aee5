/*
 * Accessibility service that keeps a push service started and records which app package owns the
 * latest window-state change. Each incoming event restarts the push service through XlPushMgr and,
 * for window-state changes, updates a static foreground name that isForeground compares against.
 * Static helpers check whether accessibility is enabled with this app's package among the enabled
 * services, and open the system settings screen when it is not.
 */
package com.dalrovel.sdk.push;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class XlPushAccessibilityService extends AccessibilityService {

    static final String TAG = "XlPushAccessibilityService";

    /**
     * Static, so it is shared with isForeground callers in the same process; empty until the first
     * window-state change, and reset to empty when such an event has no package name.
     */
    static String m_kForegroundPackageName = "";

    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");

        // The first start after connecting carries the show-events action. Later restarts in
        // processAccessibilityEvent carry no action.
        XlPushMgr.startPushService(getApplicationContext(),
                        XlPushMgr.ACTION_SHOWEVENTS);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        processAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return START_STICKY_COMPATIBILITY;
    }

    private void processAccessibilityEvent(AccessibilityEvent _event) {
        int nEventType = _event.getEventType();

        String eventText = AccessibilityEvent.eventTypeToString(nEventType);
        Log.d(TAG, eventText);

        // Make sure xlpush service is running
        XlPushMgr.startPushService(getApplicationContext());

        // Only window-state changes update the foreground name; every other event type just keeps
        // the push service started.
        switch (nEventType) {
        case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            CharSequence kPackageName = _event.getPackageName();
            m_kForegroundPackageName = kPackageName != null ? kPackageName.toString() : "";
            break;

        default:
            break;
        }
    }

    /**
     * Exact, case-sensitive match; an empty argument matches before any window change has been
     * seen. _packageName must be non-null.
     */
    public static boolean isForeground(String _packageName) {
        return (_packageName.equals(m_kForegroundPackageName));
    }

    public static boolean isAccessibilitySettingsOn(Context _context) {
        // Stays 0 when the setting is missing, which makes the method return false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(_context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // Substring test on the lowercased list of enabled service components, so it is
                // true if any enabled service's name contains this app's package name, not only
                // this service.
                return settingValue.toLowerCase().contains(_context.getPackageName().toLowerCase());
            }
        }

        return false;
    }

    /**
     * Opens the settings screen only when the check is false; nothing is returned to the caller.
     */
    public static void openAccessibilitySettings(Context _context) {
        if (!isAccessibilitySettingsOn(_context)) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            _context.startActivity(intent);
        } else {
            Log.d(TAG, "Accessibility Setting is ON!");
        }

    }

}
