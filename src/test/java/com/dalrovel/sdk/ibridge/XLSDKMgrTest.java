/*
 * Drives one XLSDKMgr instance the way the game does. Each test gets a fresh instance, initialised
 * on the test activity with a proxy onCallBack that records every callback as text in calls, and
 * got() filters that record by callback name. Screens the SDK starts for result are either
 * launched and driven by clicking views found by resource name, or answered directly by answer(),
 * which hands a chosen result back through onActivityResult with the started intent's request
 * code. The payment tests cover the web deposit page, whose script interface is called by
 * reflection, the in-app billing helper and the Friday store.
 */
package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Purchase;
import com.dalrovel.AppTestBase;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlDepositActivity;
import com.dalrovel.sdk.XlFirstViewActivity;
import com.dalrovel.sdk.XlStartupActivity;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.hiiir.friday.platform.HfPayRes;
import com.hiiir.friday.platform.HfPlatform;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountServer;

/** XLSDKMgr as the game uses it: its own instance on the app's activity, every result to the game's onCallBack. */
public class XLSDKMgrTest extends AppTestBase {
    /**
     * Every callback call since initXlsdk, oldest first; tests read it through got().
     */
    final List<String> calls = new ArrayList<String>();
    XLSDKMgr xlsdk;

    @Before
    public void initXlsdk() {
        // The game's onCallBack: records each call as "name arg|arg".
        XLSDKMgr.onCallBack cb = (XLSDKMgr.onCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XLSDKMgr.onCallBack.class}, (p, m, a) -> {
                    // Method name, then the arguments joined by "|", with a space before the
                    // first: GetGameStartCB("1", "c7") is recorded as "GetGameStartCB 1|c7". A
                    // call with no arguments (a is null) is recorded as the bare name.
                    StringBuilder sb = new StringBuilder(m.getName());
                    for (int i = 0; a != null && i < a.length; ++i)
                        sb.append(i == 0 ? " " : "|").append(a[i]);
                    calls.add(sb.toString());
                    // Returning null suits only callback methods with a void or reference return
                    // type; with a primitive return type the proxy call would throw
                    // NullPointerException.
                    return null;
                });
        xlsdk = new XLSDKMgr();
        xlsdk.Inits(activity, cb);
        idle();
    }

    /** The arguments of each call of this callback, oldest first. */
    List<String> got(String _kName) {
        List<String> list = new ArrayList<String>();
        // The name must match whole or be followed by a space, so asking for "X" never picks up
        // "XY ...". The substring is capped at the string's length: "GetFBLogoutCB" yields "" and
        // "GetFBLoginedCB FBLogin" yields "FBLogin".
        for (String c : calls)
            if (c.equals(_kName) || c.startsWith(_kName + " "))
                list.add(c.substring(Math.min(c.length(), _kName.length() + 1)));
        return list;
    }

    /**
     * Looks up the view by its id resource name in the given activity, clicks it, then calls
     * idle() so work posted by the click handler has run.
     */
    static void click(Activity _ac, String _kId) {
        _ac.findViewById(_ac.getResources().getIdentifier(_kId, "id", _ac.getPackageName())).performClick();
        idle();
    }

    /** Hands the result of the screen the app started last to XLSDKMgr, as the game's activity does. */
    void answer(String _kAction, int _nResult, Intent _data) {
        // Takes, and so removes, the next intent started for result. Its action must be the
        // expected one, and its request code goes back with the given result and data, so each
        // started screen can be answered only once.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(_kAction, req.intent.getAction());
        xlsdk.onActivityResult(req.requestCode, _nResult, _data);
        idle();
    }

    void fastLogin(XlStartupActivity _st) {
        // Ticks the checked text view before pressing fast login, then waits for the login data
        // callback.
        click(_st, "x_startup_checkedTextView");
        click(_st, "x_fast_login");
        waitFor(() -> !got("GetLoginDataCB").isEmpty());
    }

    @Test
    public void loginReachesCallback() throws Exception {
        xlsdk.OnLogin();
        // Builds the startup screen from the intent XLSDKMgr started, with setup(), so that its
        // pause and resume pass through the SDK.
        ActivityController<XlStartupActivity> st = Robolectric.buildActivity(XlStartupActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        st.pause().resume(); // the player leaves the SDK's screen and comes back
        // Exactly three calls so far: the resume from setup(), then the pause and resume above.
        assertEquals(List.of("NotifyResumeCB", "NotifyPauseCB", "NotifyResumeCB"), calls);

        fastLogin(st.get());
        // The test takes the server's first account as the one fast login created.
        AccountServer.Account a = server.accounts.values().iterator().next();
        // GetLoginDataCB carries the account id, then "|", then a JSON object holding the token.
        String[] login = got("GetLoginDataCB").get(0).split("\\|");
        assertEquals(a.id, login[0]);
        assertEquals(a.token, new JSONObject(login[1]).getString("token"));

        xlsdk.OnCallGameStart(a.id, "c7", "s2", "World 2");
        assertEquals(List.of(a.id + "|c7|s2|World 2"), got("GetGameStartCB"));
    }

    @Test
    public void webPaymentReachesCallback() throws Exception {
        server.defaultAgeList = "1";
        xlsdk.OnLogin();
        fastLogin(launchNext(activity, XlStartupActivity.class));

        // The age panel's answer: the quota of the tier and the order prepared for it.
        xlsdk.OnShowAgeView("3", "gem_1", "10");
        idle();
        click(activity, "xl_ac_agelv1_btn");
        waitFor(() -> !got("AgeViewQuotaCB").isEmpty());
        // The server's first order is taken as the one the age panel prepared; its key is expected
        // after the quota in AgeViewQuotaCB.
        AccountServer.Order o = server.orders.values().iterator().next();
        assertEquals(List.of("5000|" + o.orderKey), got("AgeViewQuotaCB"));

        // Nobody has paid: the retry finds nothing to hand on or to log as paid, the check refuses the order.
        xlsdk.Web_OrderRetry();
        xlsdk.Web_OrderVerify();
        waitFor(() -> !got("IAPPurchaseChcekReceiptCB").isEmpty());
        // Verification answers through IAPPurchaseChcekReceiptCB with a JSON status; for the
        // unpaid order the test expects -11062.
        assertEquals("-11062", new JSONObject(got("IAPPurchaseChcekReceiptCB").get(0)).getString("status"));
        xlsdk.EventLog_ClickEnterWorld("s2"); // logged after what the retry could log
        // Log events reach the server in call order, so once event 18 has arrived, any event the
        // retry sent would already be there.
        waitFor(() -> server.logFields.stream().anyMatch(f -> "18".equals(f.get("event"))));
        assertTrue(got("IAPPurchaseSuccessCB").isEmpty() && server.logFields.stream().noneMatch(f -> "904".equals(f.get("event"))));

        // The buyer pays and the deposit page reports it.
        assertTrue(xlsdk.Web_OrderStart("Gems", "gem_1", "p1"));
        server.pay(o);
        // The receipt the page reports holds the order's fields from the server, plus status 1 and
        // the payload given to Web_OrderStart; the game gets it back unchanged, followed by |p1.
        Map<String, String> r = new HashMap<String, String>();
        r.put("status", "1");
        r.put("order_key", o.orderKey);
        r.put("payment", o.payment);
        r.put("level", o.level);
        r.put("productId", o.productId);
        r.put("orderId", o.orderId);
        r.put("payload", "p1");
        r.put("receipt", o.receipt);
        String receipt = new JSONObject(r).toString();
        pagePays("onPaySuccess", receipt);
        assertEquals(List.of(receipt + "|p1"), got("IAPPurchaseSuccessCB"));

        // Once paid, the same order verifies with status 1, as the second answer on that callback.
        xlsdk.Web_OrderVerify();
        waitFor(() -> got("IAPPurchaseChcekReceiptCB").size() == 2);
        assertEquals("1", new JSONObject(got("IAPPurchaseChcekReceiptCB").get(1)).getString("status"));

        xlsdk.Web_OrderStart("Gems", "gem_1", "p2");
        // A failed payment hands the page's JSON to IAPPurchaseFailCB unchanged and shows its
        // errmsg in an alert.
        pagePays("onPayFail", "{\"errmsg\":\"card refused\"}");
        assertEquals(List.of("{\"errmsg\":\"card refused\"}"), got("IAPPurchaseFailCB"));
        assertEquals("card refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void initWithoutCallbackStillRuns() {
        XLSDKMgr other = new XLSDKMgr();
        other.Init(activity); // hands in no onCallBack
        // Without a callback, OnCallGameStart still stores the world id that XlAccountAPI reports.
        other.OnCallGameStart("1", "c7", "s2", "World 2");
        assertEquals("s2", XlAccountAPI.GetWorldid());
    }

    /** The deposit page's script calls its XlDeposit interface. */
    void pagePays(String _kMethod, String _kJson) throws Exception {
        // Opens the deposit screen that Web_OrderStart started, then calls the named method, with
        // the JSON, on the script object registered on its WebView under the name XlDeposit.
        XlDepositActivity dep = launchNext(activity, XlDepositActivity.class);
        WebView web = dep.findViewById(dep.getResources().getIdentifier("x_DepositWeb", "id", dep.getPackageName()));
        Object js = shadowOf(web).getJavascriptInterface("XlDeposit");
        Method m = js.getClass().getMethod(_kMethod, String.class);
        // getMethod finds only public methods, but invoking one declared in a class that is not
        // public still needs setAccessible.
        m.setAccessible(true);
        m.invoke(js, _kJson);
        idle();
    }

    @Test
    public void storePaymentsReachCallback() throws Exception {
        // A purchase the player cancels is no error to show: it only reaches the game.
        assertTrue(xlsdk.IAP_OrderStart("gem_3", "pl-3"));
        answer(IabHelper.ACTION_PURCHASE, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A purchase that the app's (empty) key cannot verify is refused, and the player is told.
        xlsdk.IAP_OrderStart("gem_1", "pl-1");
        // Purchase data as the billing screen returns it, holding the payload given to
        // IAP_OrderStart; signed only with "sig", it fails verification, and the alert shows
        // -1003.
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_1\",\"developerPayload\":\"pl-1\",\"purchaseToken\":\"t1\"}";
        answer(IabHelper.ACTION_PURCHASE, Activity.RESULT_OK,
                new Intent().putExtra("purchase_data", data).putExtra("signature", "sig"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("-1003"));
        // Behind that check, the handler's own listener hands a verified purchase on.
        IAPHandler iap = (IAPHandler) field(XLSDKMgr.class, xlsdk, "m_kIAPHandler");
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(IabHelper.ITEM_TYPE_INAPP, data, "sig"));
        // The success callback carries purchase data containing the order id, then "|", then the
        // payload.
        String[] paid = got("IAPPurchaseSuccessCB").get(0).split("\\|");
        assertTrue(paid[0].contains("GPA.1"));
        assertEquals("pl-1", paid[1]);
        // Finishing the order is expected to report the payload through IAPConsumeSuccessCB.
        xlsdk.IAP_OrderFinish("gem_1", "pl-1");
        waitFor(() -> !got("IAPConsumeSuccessCB").isEmpty());
        assertEquals(List.of("pl-1"), got("IAPConsumeSuccessCB"));

        assertTrue(xlsdk.FridayStore_OrderStart("Gems", 30f, "gem_2", "u9"));
        // A result code of -1 (the value of Activity.RESULT_OK) with the Friday pay result gives
        // the game a JSON object of the Friday serial and the product id, then "|" and the game's
        // payload.
        answer(HfPlatform.ACTION_PAY, -1, new Intent().putExtra("order_result", new HfPayRes("SN1", "gem_2", "u9", 30)));
        assertEquals("{\"fridayPid\":\"SN1\",\"productId\":\"gem_2\"}|u9", got("IAPPurchaseSuccessCB").get(1));
        xlsdk.FridayStore_OrderStart("Gems", 30f, "gem_2", "u9");
        // A result code of -10001 is expected to end in IAPPurchaseFailCB with the text Friday
        // return fail.
        answer(HfPlatform.ACTION_PAY, -10001, new Intent().putExtra("order_result", new HfPayRes("SN2", "gem_2", "u9", 30)));
        List<String> failed = got("IAPPurchaseFailCB");
        // Failures in call order: the cancelled purchase (containing -1005), the unverifiable one
        // (-1003) and the Friday one.
        assertTrue(failed.get(0).contains("-1005") && failed.get(1).contains("-1003"));
        assertEquals("Friday return fail", failed.get(2));
    }

    @Test
    public void viewsReachCallback() {
        xlsdk.OnShowAgreeView();
        idle();
        // Ticks the check-all box, then presses OK; exactly one AgreeViewOKCB is expected.
        click(activity, "xl_av_allcheck");
        click(activity, "xl_av_ok");
        assertEquals(1, got("AgreeViewOKCB").size());

        xlsdk.ShowFloatingBall(1, 0);
        idle();
        click(activity, "x_floatball_hide");
        assertEquals(1, got("FloatBallHideCB").size());

        Map<String, String> page = new HashMap<String, String>();
        for (String kv : "idx=1,url=http://127.0.0.1:18080/fv?p=1,close=2,skip=0,nav_pos=0,nav_style=0,reopen=0".split(","))
            page.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        // Adds the page to the server's default group, so FirstView has one page to show.
        server.fold.get("default").add(page);
        xlsdk.FirstView();
        // The test waits for FirstView to start its screen before launching it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        XlFirstViewActivity fv = launchNext(activity, XlFirstViewActivity.class);
        click(fv, "xl_fv_closebtn");
        // The close button's result goes back with the first-view request code, and the game is
        // expected to receive the group name and 2.
        xlsdk.onActivityResult(XlAccountAPI.FIRSTVIEW_REQUEST_CODE, shadowOf(fv).getResultCode(), shadowOf(fv).getResultIntent());
        assertEquals(List.of("default|2"), got("FirstViewFinishCB"));
    }

    @Test
    public void facebookReachesCallback() {
        xlsdk.FBLogin();
        // The login screen returns a user id and a token; the game is told through GetFBLoginedCB
        // with the argument FBLogin.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "fb1").putExtra("access_token", "tok"));
        assertEquals(List.of("FBLogin"), got("GetFBLoginedCB"));

        xlsdk.SendFBInvite("Join:Come play");
        // The invite screen returns two recipient ids; the game gets each id followed by a colon,
        // giving 11:22:.
        answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("to", new String[] {"11", "22"}));
        assertEquals(List.of("11:22:"), got("GetFBInviteDataCB"));

        xlsdk.FBLogout();
        // Logout reports once and leaves the instance not logged in.
        assertEquals(1, got("GetFBLogoutCB").size());
        assertFalse(xlsdk.IsFBLogined());
    }

    @Test
    public void pushEventLogAndLoadingDialog() {
        xlsdk.LocalPushAdd(7, "Raid", "Starts soon", "2030/01/02", "10", "30", false);
        // Scheduling push 7 stores an entry push_7 in the xlPushMgr preferences, and clearing it
        // removes that entry.
        assertTrue(activity.getSharedPreferences("xlPushMgr", 0).contains("push_7"));
        xlsdk.LocalPushClear(7);
        assertFalse(activity.getSharedPreferences("xlPushMgr", 0).contains("push_7"));
        xlsdk.OnDisablePush();
        assertFalse(xlsdk.IsPushEnable());
        // Disabling push through this instance is also seen through the static JXLSDKMgr.
        assertFalse(JXLSDKMgr.IsPushEnable());

        xlsdk.printGameEventLog(31, "{\"k\":\"v\"}");
        xlsdk.EventLog_ClickEnterWorld("s2");
        // Event 18 is sent after event 31, so once it has reached the server, event 31 and its
        // remark are expected there too.
        waitFor(() -> server.logFields.stream().anyMatch(f -> "18".equals(f.get("event"))));
        assertTrue(server.logFields.stream().anyMatch(f -> "31".equals(f.get("event")) && f.get("remark").contains("\"k\"")));

        xlsdk.ShowLoadingProgress("Loading");
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        xlsdk.SetLoadingProgressMsg("Almost");
        idle();
        // Here the changed message is checked after idle() alone, without a second show.
        assertEquals("Almost", shadowOf((ProgressDialog) d).getMessage().toString());
        xlsdk.HideLoadingProgress();
        idle();
        assertFalse(d.isShowing());
    }
}
