/*
 * Robolectric tests of the push code as the game drives it through JXLSDKMgr: local pushes
 * scheduled by XlPushService, the push switch, Firebase token refresh and message display, and
 * XlPushAccessibilityService. Robolectric records service and activity starts instead of running
 * them, so the helpers drain those queues and run XlPushService or FirebaseTokenReceiver by hand
 * with the recorded intent. Alarms and notifications are read from the shadow AlarmManager and
 * NotificationManager, so each change to the pushes is followed by runPushService before the alarm
 * it set is checked. Due times use the real clock: fireAlarm and refreshToken poll through waitFor
 * rather than moving a fake clock.
 */
package com.dalrovel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.dalrovel.AppTestBase;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.FirebaseMessagReceiver;
import com.dalrovel.sdk.ibridge.FirebaseTokenReceiver;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountServer;

/** Local and remote push, the push switch and the accessibility service. */
public class PushTest extends AppTestBase {
    /**
     * The same id keys the test server's account, its stored push token and the saved login, so
     * the three must stay equal.
     */
    static final String AID = "20000001";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, added to a due time in ms to get the same time of day
     * on the next day.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** A player who logged in on an earlier run. */
    @Override
    protected void beforeStart() {
        // Registers the account on the test server and saves its id under "xlUserID" in the login
        // prefs, so the program finds a player who is already logged in.
        AccountServer.Account a = new AccountServer.Account();
        a.id = AID;
        server.accounts.put(AID, a);
        RuntimeEnvironment.getApplication().getSharedPreferences("xl_LoginSDK_Prefs", 0).edit().putString("xlUserID", AID).commit();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Null when no notification with that id is posted.
     */
    Notification shown(int _nID) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(_nID);
    }

    int shownCount() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** The last start of the push service the program asked for (earlier starts dropped). */
    Intent lastPushServiceStart() {
        // getNextStartedService removes each start it returns, so this empties the whole queue,
        // starts of other services included, and a second call right after gives null.
        Intent last = null, i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(XlPushService.class.getName()))
                last = i;
        return last;
    }

    /** Runs the push service as the system does for the start the program asked for. */
    void runPushService() {
        // create then startCommand runs onCreate and onStartCommand on the test thread with the
        // recorded intent; flags 0 and start id 1 are fixed.
        Robolectric.buildService(XlPushService.class, lastPushServiceStart()).create().startCommand(0, 1);
    }

    /** Waits for the next wake-up the service asked for and starts the service with its intent. */
    void fireAlarm() {
        // getNextScheduledAlarm also removes the alarm from the shadow's list; the wait lasts
        // until real time reaches the trigger, so the service sees the push as due when it runs.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        waitFor(() -> System.currentTimeMillis() >= alarm.triggerAtTime);
        Robolectric.buildService(XlPushService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
    }

    /** Runs the token service that the Firebase stand-in started for a new token; returns the token. */
    String refreshToken() {
        // A one-element array lets the lambda keep the found start across polls; starts seen
        // before the token event are dropped.
        Intent[] start = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (start[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(i.getAction()))
                    start[0] = i;
            return start[0] != null;
        });
        Robolectric.buildService(FirebaseTokenReceiver.class, start[0]).create().startCommand(0, 1);
        // The server must hold this exact token for the account before returning, so callers can
        // rely on the upload having finished.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> token.equals(server.pushTokens.get(AID)));
        return token;
    }

    /**
     * Looks the string resource up by name and appends today's date in the "(yyyy.MM.dd)" pattern,
     * the form the toast is expected to take.
     */
    String toastText(String _kName) {
        return activity.getString(activity.getResources().getIdentifier(_kName, "string", activity.getPackageName()))
                + new SimpleDateFormat("(yyyy.MM.dd)").format(new Date());
    }

    @Test
    public void localPushIsSavedForItsTimeAndShowsWhenDue() {
        // Push times in this form are seconds since the epoch, here 4 s ahead; push 7 uses the
        // date, hour and minute form and lies years ahead.
        long due = System.currentTimeMillis() / 1000 + 4;
        JXLSDKMgr.LocalPushAdd(7, "Event", "Starts soon", "2030/08/20", "14", "55", false);
        JXLSDKMgr.LocalPushAdd(8, "Gift", "Come back", "" + due, false);
        JXLSDKMgr.LocalPushAdd(9, "Daily", "Log in", "" + due, true);
        runPushService();
        // Pushes 8 and 9 share the earliest time, so the first alarm is due * 1000 ms and nothing
        // is shown before it fires.
        assertEquals(due * 1000, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(0, shownCount());

        // Both pushes due at that time are shown from the one alarm.
        fireAlarm();
        assertEquals("Gift", shadowOf(shown(8)).getContentTitle());
        assertEquals("Come back", shadowOf(shown(8)).getContentText());
        assertEquals("Daily", shadowOf(shown(9)).getContentTitle());
        assertEquals(2, shownCount());
        // the one-time push is gone; the daily one comes back tomorrow, before push 7
        assertEquals(due * 1000 + DAY, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void sameIdReplacesDailyWaitsForItsNextTimeAndClearRemoves() {
        // 60 s in the past: a one-time push with this time would be shown at once.
        long past = System.currentTimeMillis() / 1000 - 60;
        JXLSDKMgr.LocalPushAdd(3, "Old", "old", "2030/08/20", "14", "55", false);
        // Reuses id 3, replacing "Old"; were it kept, clearing 3 below would leave 2030/08/20
        // 14:55 as the next alarm instead of the 2031 one.
        JXLSDKMgr.LocalPushAdd(3, "Daily", "Log in", "" + past, true);
        JXLSDKMgr.LocalPushAdd(4, "Later", "later", "2031/01/01", "09", "00", false);
        runPushService();
        // its time of day has passed: it is not shown now but tomorrow
        assertEquals(0, shownCount());
        // A daily push whose time of day has passed moves one day on: past * 1000 + 86,400,000 ms.
        assertEquals(past * 1000 + DAY, alarms().peekNextScheduledAlarm().triggerAtTime);

        JXLSDKMgr.LocalPushClear(3);
        runPushService();
        // GregorianCalendar months start at 0, so this is 1 January 2031, 09:00 in the default
        // time zone, the time given to push 4.
        assertEquals(new GregorianCalendar(2031, 0, 1, 9, 0).getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        JXLSDKMgr.LocalPushClearAll();
        runPushService();
        // With every push cleared the service leaves no alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void pushSwitchTurnsRemoteAndLocalPushOffAndOn() throws Exception {
        String token = refreshToken();
        assertTrue(JXLSDKMgr.IsPushEnable());
        // The game calls from its own thread, not the UI thread.
        Thread game = new Thread(JXLSDKMgr::OnDisablePush);
        game.start();
        game.join();
        // Switching off replaces the server's token for the account with an empty string.
        waitFor(() -> "".equals(server.pushTokens.get(AID)));
        assertEquals(toastText("x_agreeview_push_no"), ShadowToast.getTextOfLatestToast());
        assertEquals("", Firebase.getTokenFromPrefs());
        assertFalse(JXLSDKMgr.IsPushEnable());
        long past = System.currentTimeMillis() / 1000 - 60;
        // Already due and not daily, so only the switch keeps it from showing.
        JXLSDKMgr.LocalPushAdd(5, "Off", "off", "" + past, false);
        runPushService();
        assertEquals(0, shownCount());

        JXLSDKMgr.OnEnablePush();
        assertEquals(toastText("x_agreeview_push_ok"), ShadowToast.getTextOfLatestToast());
        assertTrue(JXLSDKMgr.IsPushEnable());
        // Switching on starts a fresh token event; refreshToken waits for the new token to reach
        // the server and it must differ from the old one.
        assertFalse(token.equals(refreshToken()));
        JXLSDKMgr.LocalPushAdd(6, "On", "on", "" + past, false);
        // Same past time as push 5, but now shown at once.
        runPushService();
        assertEquals("On", shadowOf(shown(6)).getContentTitle());
    }

    @Test
    public void tokenRefreshReachesTheServerAndOnlyNotificationMessagesShow() {
        // The token that reached the server is also the one saved in prefs.
        assertEquals(refreshToken(), Firebase.getTokenFromPrefs());
        FirebaseMessagReceiver receiver = Robolectric.buildService(FirebaseMessagReceiver.class).create().get();
        // A data-only message (no notification part) posts nothing.
        receiver.onMessageReceived(new RemoteMessage("sender", null));
        assertEquals(0, shownCount());
        receiver.onMessageReceived(new RemoteMessage("sender", new RemoteMessage.Notification("Hello", "News")));
        // Remote notifications are posted with id 0.
        assertEquals("Hello", shadowOf(shown(0)).getContentTitle());
        assertEquals("News", shadowOf(shown(0)).getContentText());
    }

    @Test
    public void accessibilityEventsTrackForegroundAndKeepThePushServiceRunning() throws Exception {
        // the system reads the service's settings from its manifest entry
        ResolveInfo entry = activity.getPackageManager().resolveService(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(activity.getPackageName()), PackageManager.GET_META_DATA);
        // Builds the service settings from the manifest meta-data as the system would, so the
        // checks cover the XML config.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(entry, activity);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType);

        XlPushAccessibilityService service = Robolectric.buildService(XlPushAccessibilityService.class).create().get();
        // Drains earlier starts so that the later checks prove each event itself started the push
        // service.
        lastPushServiceStart();
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.other.app");
        // A window change from another package makes that package the foreground one.
        service.onAccessibilityEvent(window);
        assertTrue(XlPushAccessibilityService.isForeground("com.other.app"));
        assertNotNull(lastPushServiceStart());
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName(activity.getPackageName());
        // A click is no window change: the foreground package stays, yet the push service is
        // started again.
        service.onAccessibilityEvent(click);
        assertTrue(XlPushAccessibilityService.isForeground("com.other.app"));
        assertNotNull(lastPushServiceStart());
        // A window change with no package clears the foreground package, so the check for the
        // other app turns false.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)); // no package
        assertFalse(XlPushAccessibilityService.isForeground("com.other.app"));

        // Empties the started-activity queue so the next read shows only what
        // openAccessibilitySettings starts.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ;
        XlPushAccessibilityService.openAccessibilitySettings(activity);
        // While the service is not enabled, the settings screen is opened.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Enables the service as the system lists it, "package/class name", after turning
        // accessibility on.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                activity.getPackageName() + "/" + XlPushAccessibilityService.class.getName());
        XlPushAccessibilityService.openAccessibilitySettings(activity);
        // Once enabled, no settings screen is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
