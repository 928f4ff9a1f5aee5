/*
 * Drives the SDK's static JXLSDKMgr entry points against the account server held in the inherited
 * server field, and checks what reaches that server, the game's callbacks, the Android screens and
 * the analytics event lists. beforeStart creates a guest account on that server and stores its id
 * and password in the "xl_LoginSDK_Prefs" preferences. Later tests compare the event log's aid and
 * XlAccountAPI.GetUserID() with that id. Shadow helpers fake the active network, the wifi info and
 * the cell signal. errorShown and startupOpened wait for and dismiss the error dialog and check
 * which login screen was started.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.dalrovel.AppTestBase;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import stubserver.AccountServer;

/** Event log, network state, loading dialog, store rating and failed web requests, from the app's start. */
public class SdkCommonTest extends AppTestBase {
    /**
     * Guest account created in beforeStart; tests compare its id with what the SDK reports, and
     * set its expired flag so the next login ends in the expired-login error.
     */
    AccountServer.Account m_Account;

    @Override
    protected void beforeStart() {
        m_Account = server.newAccount("", "guestpw");
        // commit() writes synchronously, so the id and password are stored by the time this method
        // returns, unlike apply(), which writes later.
        RuntimeEnvironment.getApplication().getSharedPreferences("xl_LoginSDK_Prefs", 0).edit()
                .putString("xlUserID", m_Account.id).putString("xlUserPassword", m_Account.pwd).commit();
    }

    /**
     * Resolves a string resource by name at run time, so dialogs are compared with the app's own
     * text; an unknown name makes getIdentifier return 0, and getString then throws
     * Resources.NotFoundException.
     */
    String text(String _kName) {
        return activity.getString(activity.getResources().getIdentifier(_kName, "string", activity.getPackageName()));
    }

    /**
     * Current time in whole seconds, truncated: 12.999 s gives 12, which is why the patch test
     * waits for this value to change.
     */
    static long secs() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void eventsReachLogServer() throws Exception {
        JXLSDKMgr.printGameEventLog(31, "{\"k\":\"v\"}");
        // An event whose remark is not JSON: the expected sequence below goes straight from event
        // 31 to quest, so this call must log nothing, and the last assertion also keeps "32 " out
        // of every analytics event list.
        JXLSDKMgr.printGameEventLog(32, "not json", "1:2:3");
        JXLSDKMgr.printGameEventLog("quest", "{\"q\":\"7\"}", "1:2:3");
        // An empty remark is expected on the server as {}.
        JXLSDKMgr.printGameEventLog("boss", "");
        JXLSDKMgr.EventLog_TapToStart();
        JXLSDKMgr.EventLog_ClickEnterWorld("s2");
        // In the expected log each showlist call gets its own tid (1, then 2), and the later
        // purchase steps reuse the current tid. The product id is the part of the checkout
        // argument before the colon, so "gem100:USD" becomes gem100. successpayment carries gem100
        // over from the last checkout, while complete logs its own gem500.
        JXLSDKMgr.EventLog_purchase_showlist("shop");
        JXLSDKMgr.EventLog_purchase_checkout(1.99f, "gem100:USD");
        JXLSDKMgr.EventLog_purchase_callpayment();
        JXLSDKMgr.EventLog_purchase_cancelpayment();
        JXLSDKMgr.EventLog_purchase_showlist("event");
        JXLSDKMgr.EventLog_purchase_successpayment();
        JXLSDKMgr.EventLog_purchase_complete(4.99f, "gem500:USD");
        // t0 and t1 bracket the patch calls, so the logged duration can be bounded from above.
        long t0 = secs();
        JXLSDKMgr.EventLog_patch_start("full");
        long ts = secs();
        // Waits until the clock reaches a new whole second, so the logged duration is expected to
        // be at least 1.
        waitFor(() -> secs() > ts);
        JXLSDKMgr.EventLog_patch_end("full", "3", "1024");
        long t1 = secs();
        JXLSDKMgr.xlDebugLog(activity, "hello");
        // The debug log is sent last and arrives as event -1; once it is there, the earlier events
        // are expected on the server in call order.
        waitFor(() -> server.logFields.stream().anyMatch(f -> "-1".equals(f.get("event"))));
        List<String> got = new ArrayList<String>();
        for (Map<String, String> f : server.logFields)
            got.add(f.get("event") + " " + f.get("remark"));
        // Each entry is "event remark". The last entry is the debug log and the one before it the
        // patch end. The 13 before those match the calls above in order, so subList(n - 15, n - 2)
        // covers exactly them.
        int n = got.size();
        assertTrue(got.get(n - 1).startsWith("-1 {\"log\":\"hello\",\"totalMem\":"));
        assertEquals(Arrays.asList("31 {\"k\":\"v\"}", "quest {\"q\":\"7\"}", "boss {}", "3 {}", "18 {\"serverid\":\"s2\"}",
                "900 {\"tid\":1,\"from\":\"shop\"}", "901 {\"tid\":1,\"productid\":\"gem100\"}",
                "902 {\"tid\":1,\"productid\":\"gem100\"}", "903 {\"tid\":1,\"productid\":\"gem100\"}",
                "900 {\"tid\":2,\"from\":\"event\"}", "904 {\"tid\":2,\"productid\":\"gem100\"}",
                "905 {\"tid\":2,\"productid\":\"gem500\"}", "101 {\"flow\":\"full\"}"), got.subList(n - 15, n - 2));
        // The patch end's remark is parsed as JSON, because its duration varies between runs and
        // cannot be compared as text.
        Map<String, String> f = server.logFields.get(n - 2);
        JSONObject end = new JSONObject(f.get("remark"));
        assertEquals("109 full 3 1024", f.get("event") + " " + end.get("flow") + " " + end.get("count") + " " + end.get("size"));
        assertTrue(end.getLong("during") >= 1 && end.getLong("during") <= t1 - t0);
        // The entry also carries the app id, the device id and the stored guest account's id.
        assertEquals(Arrays.asList(XlAccountAPI.GetAppid(), XlUtil.getDeviceID(), m_Account.id),
                Arrays.asList(f.get("appid"), f.get("deviceid"), f.get("aid")));
        // The quest event, given with a JSON remark, is also expected in each analytics class's
        // events list, with the remark rendered as a map.
        assertTrue(AppEventsLogger.events.contains("quest {q=7}"));
        assertTrue(FirebaseAnalytics.events.contains("quest {q=7}"));
        assertTrue(AppsFlyerLib.events.contains("quest {q=7}"));
        String prices = AppEventsLogger.events + " " + FirebaseAnalytics.events; // as the game gave them
        for (String kv : new String[] {"fb_mobile_initiated_checkout {_valueToSum=1.99,", "fb_mobile_purchased {_valueToSum=4.99,", "price=1.99,", "price=4.99,"})
            assertTrue(kv, prices.contains(kv));
        assertFalse((AppEventsLogger.events + "" + FirebaseAnalytics.events + AppsFlyerLib.events).contains("32 "));
    }

    /**
     * A negative type removes the active network (null); any other type installs a connected
     * network with the given subtype.
     */
    void network(int _nType, int _nSubtype) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(_nType < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, _nType, _nSubtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sends the connectivity change broadcast, then calls idle() so the registered receivers have
     * run before the next step.
     */
    void broadcast() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkChangeReachesGame() {
        // Gives the wifi manager a signal level and connection info, so the SDK can read wifi
        // details while wifi is active.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(1, JXLSDKMgr.GetNetworkType());
        // Each listener switch is followed by idle(), so the change has taken effect before the
        // next broadcast.
        JXLSDKMgr.SetNetworkStateListener(true);
        idle();
        broadcast();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // An LTE cell signal strength with an RSRP of -90 dBm, so the mobile case has a signal to
        // read.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        broadcast();
        network(-1, 0);
        broadcast();
        JXLSDKMgr.SetNetworkStateListener(false);
        idle();
        network(ConnectivityManager.TYPE_WIFI, 0);
        broadcast();
        // CNetworkStateCB is expected to have received exactly these four reports, in this order,
        // over the wifi, LTE, no-network and listener-off steps.
        assertEquals(Arrays.asList("1|2", "4|3", "4|3", "0|0"), received("CNetworkStateCB"));
    }

    @Test
    public void networkTypeBySubtype() {
        // Pairs of mobile subtype and the value GetNetworkType is expected to return for it.
        int[][] cases = {{TelephonyManager.NETWORK_TYPE_EDGE, 2}, {TelephonyManager.NETWORK_TYPE_HSPA, 3},
                {TelephonyManager.NETWORK_TYPE_NR, 4}};
        for (int[] c : cases) {
            network(ConnectivityManager.TYPE_MOBILE, c[0]);
            assertEquals(c[1], JXLSDKMgr.GetNetworkType());
        }
        // A wifi network that is present but disconnected is expected to give 0, while a connected
        // wifi network gives 1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, JXLSDKMgr.GetNetworkType());
    }

    @Test
    public void loadingDialogShowsChangesCloses() {
        JXLSDKMgr.ShowLoadingProgress("Loading");
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        JXLSDKMgr.SetLoadingProgressMsg("Almost");
        // A second show while the dialog is up is expected neither to create a new dialog nor to
        // replace the message set just before, so the same ProgressDialog still reads Almost.
        JXLSDKMgr.ShowLoadingProgress("Again");
        idle();
        assertEquals(d, ShadowDialog.getLatestDialog());
        assertEquals("Almost", shadowOf((ProgressDialog) d).getMessage().toString());
        JXLSDKMgr.HideLoadingProgress();
        idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void storeRatingOpensMarketOrWebPage() {
        String pkg = activity.getPackageName();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so each URI is made resolvable only when the test wants it
        // chosen.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Drops activities started earlier, so the next started activity is the one
        // openStoreComment starts.
        shadowOf(activity).clearNextStartedActivities();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With only the web URI resolvable, the store page is opened through the https address.
        JXLSDKMgr.openStoreComment();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // Once the market URI also resolves, it is chosen instead; the final null check shows that
        // each call started exactly one activity.
        JXLSDKMgr.openStoreComment();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits for the newest alert that is not a ProgressDialog. ProgressDialog extends AlertDialog,
     * so the loading dialog would otherwise match. Then it presses the alert's positive button and
     * returns its message.
     */
    String errorShown() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = String.valueOf(shadowOf(d).getMessage());
        // No other dialog, such as the loading dialog, may still be showing beside the error.
        for (Dialog x : ShadowDialog.getShownDialogs())
            assertTrue(x == d || !x.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing the latest alert makes a later call wait for a new error dialog instead of
        // returning this one again.
        ShadowAlertDialog.reset();
        return msg;
    }

    @Test
    public void failedRequestEndsInErrorDialog() throws Exception {
        String err = text("x_rescode_err_1");
        // With the account server stopped, auto login is expected to end in an error dialog
        // showing x_rescode_err_1.
        server.stop();
        JXLSDKMgr.OnAutoLogin();
        assertEquals(err, errorShown());
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html><body>502 Bad Gateway</body></html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            JXLSDKMgr.OnAutoLogin();
            assertEquals(err, errorShown());
        } finally {
            // stop(0) frees the port at once, even when an assertion inside the try failed.
            page.stop(0);
        }
        // Neither failure may clear the stored user id or send login data to the game.
        assertEquals(m_Account.id, XlAccountAPI.GetUserID());
        assertTrue(received("CGetLoginData").isEmpty());
    }

    @Test
    public void expiredLoginLogsOutAndOpensLogin() {
        // With the account marked expired, the SDK is expected to show the matching error, clear
        // the user id, send XLSDK_LOGOUT through COtherEvents and start the login screen.
        m_Account.expired = true;
        JXLSDKMgr.OnAutoLogin();
        assertEquals(text("x_rescode_err_11035"), errorShown());
        assertEquals("", XlAccountAPI.GetUserID());
        assertEquals(Arrays.asList("XLSDK_LOGOUT|"), received("COtherEvents"));
        startupOpened();
    }

    void startupOpened() {
        // Takes the next activity started for result, which removes it from the queue, and checks
        // that it is XlStartupActivity.
        assertEquals(XlStartupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** From the returning player's screen: the screen closes, and its result must not keep login from opening. */
    @Test
    public void expiredLoginFromLoginedScreen() {
        m_Account.expired = true;
        JXLSDKMgr.OnLogin();
        XlLoginedActivity logined = launchNext(activity, XlLoginedActivity.class);
        // Pressing start game on that screen sends the login that fails for the expired account.
        logined.findViewById(logined.getResources().getIdentifier("x_start_game", "id", activity.getPackageName())).performClick();
        assertEquals(text("x_rescode_err_11035"), errorShown());
        assertTrue(logined.isFinishing());
        startupOpened();
    }
}
