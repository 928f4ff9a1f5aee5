/*
 * Drives web pages and three payment routes the game reaches through JXLSDKMgr: web deposit, the
 * Google Play billing helper and the FridayStore_ calls. Most tests first log a new player in
 * through the startup screen, then report the game start with account, character and server, so
 * later URLs and server requests carry those ids. Robolectric does not launch started activities,
 * so each page is built from the intent the host asked for. Answers from the billing and store
 * screens go back through receiveResult under the expected request code. Outcomes are read from
 * messages the game receives and from the stub server's requests, orders and log events.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.dalrovel.AppTestBase;
import com.dalrovel.sdk.ibridge.IAPHandler;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.hiiir.friday.platform.HfPayRes;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountServer;

/** Web pages and the payments, each from the app's start as the game calls JXLSDKMgr. */
public class PaymentTest extends AppTestBase {

    @Test
    public void webPagesShowAndBackCloses() throws Exception {
        // login returns the account id the game received.
        String aid = login();
        // The ids given here are account, character 77 and server 3, which the pay-rule page later
        // shows back.
        JXLSDKMgr.OnCallGameStart(aid, "77", "3", "World3");
        JXLSDKMgr.OnShowPayRuleView();
        // launchNext builds the next started activity of the given class.
        XlWebViewActivity page = launchNext(activity, XlWebViewActivity.class);
        // the server takes MakeURL's signature and reads the player's ids
        assertEquals("<html><body><h1>payrule</h1><p>account " + aid + ", server 3, character 77</p></body></html>",
                fetch(loaded(page, "x_WebView")));
        // The back key finishes the page.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        // OpenWebView loads the address exactly as given.
        JXLSDKMgr.OpenWebView("http://127.0.0.1:18080/notice.html");
        assertEquals("http://127.0.0.1:18080/notice.html", loaded(launchNext(activity, XlWebViewActivity.class), "x_WebView"));
    }

    @Test
    public void webPaymentReachesGameAndServer() throws Exception {
        String aid = login();
        JXLSDKMgr.OnCallGameStart(aid, "77", "3", "World3");
        JXLSDKMgr.OnShowAgeView("web", "gem100", "10");
        // With the web route the age view makes an order on the server and reports its quota, here
        // without any button press.
        waitFor(() -> received("CAgeViewQuotaCB").size() == 1);
        // The single order the server now holds.
        AccountServer.Order o = server.orders.values().iterator().next();

        // nobody has paid: the retry finds no order (no success, nothing logged as paid), the check refuses it
        JXLSDKMgr.Web_OrderRetry();
        JXLSDKMgr.Web_OrderVerify();
        waitFor(() -> received("COtherEvents").size() == 1);
        // A verify with nothing paid reaches the game as status -11062.
        assertEquals("XLSDK_WEBPAY_CHECK_RECEIPT|{\"status\":\"-11062\"}", received("COtherEvents").get(0));

        // Starting the order logs event 902 and opens the deposit page, without logging 904 or
        // reporting success.
        assertTrue(JXLSDKMgr.Web_OrderStart("Gems", "gem100", "pl-1"));
        waitFor(() -> logged("902") == 1); // logged after what the retry could log
        assertEquals(0, logged("904"));
        assertTrue(received("CIAPPurchaseSuccess").isEmpty());
        XlDepositActivity page = launchNext(activity, XlDepositActivity.class);
        String url = loaded(page, "x_DepositWeb");
        // The page's address ends with order key, product, package, payload and product name, in
        // this order.
        assertTrue(url, url.endsWith("&order_key=" + o.orderKey + "&productid=gem100&packagename="
                + activity.getPackageName() + "&payload=pl-1&productname=Gems"));
        assertTrue(fetch(url).contains("<h1>payment</h1><p>account " + aid + ", server 3, character 77"));
        server.pay(o); // the buyer pays on the page
        String receipt = "{\"status\":\"1\",\"order_key\":\"" + o.orderKey + "\",\"payment\":\"web\",\"level\":\"10\","
                + "\"productId\":\"gem100\",\"orderId\":\"" + o.orderId + "\",\"payload\":\"pl-1\",\"receipt\":\"" + o.receipt + "\"}";
        // The page script's success call reaches the game as the receipt and payload joined by a
        // bar, and the page closes.
        js(page).onPaySuccess(receipt);
        assertEquals(Arrays.asList(receipt + "|pl-1"), received("CIAPPurchaseSuccess"));
        assertTrue(page.isFinishing());

        // still unfinished on the server: the retry fetches it with the page's payload, the verify posts it back
        JXLSDKMgr.Web_OrderRetry();
        waitFor(() -> received("CIAPPurchaseSuccess").size() == 2);
        String retried = received("CIAPPurchaseSuccess").get(1);
        assertTrue(retried, retried.contains("\"orderId\":\"" + o.orderId + "\"") && retried.endsWith("|pl-1"));
        JXLSDKMgr.Web_OrderVerify();
        waitFor(() -> received("COtherEvents").size() == 2);
        assertTrue(received("COtherEvents").get(1).startsWith("XLSDK_WEBPAY_CHECK_RECEIPT|{\"status\":\"1\""));
        Map<String, String> check = lastRequest("mobile.pay_check");
        // The pay_check request carries account, server, character, order key, order id, product
        // and receipt.
        assertEquals(Arrays.asList(aid, "3", "77", o.orderKey, o.orderId, "gem100", o.receipt), Arrays.asList(check.get("id"),
                check.get("sid"), check.get("cid"), check.get("order_key"), check.get("orderId"), check.get("productId"), check.get("receipt-data")));
        // Finishing marks the server's order finished.
        JXLSDKMgr.Web_OrderFinish("gem100", "pl-1");
        waitFor(() -> o.finished);

        JXLSDKMgr.Web_OrderStart("Gems", "gem100", "pl-2");
        // A failure from the page goes to the game unchanged, and its errmsg is shown in a dialog.
        js(launchNext(activity, XlDepositActivity.class)).onPayFail("{\"errmsg\":\"card declined\"}");
        assertEquals(Arrays.asList("{\"errmsg\":\"card declined\"}"), received("CIAPPurchaseFail"));
        assertEquals("card declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void openDepositShowsSignedStorePage() throws Exception {
        String aid = login();
        JXLSDKMgr.OpenDeposit(77, 3);
        // sig is the MD5 of the fixed parts, account id, sg, server and character joined in this
        // order.
        assertEquals("http://store.example/store/game_select_in.php?appid=1001&aid=" + aid + "&sg=1&sid=3&cid=77&sig="
                + md5("m21001" + aid + "1" + "3" + "77" + "gv"), loaded(launchNext(activity, XlDepositActivity.class), "x_DepositWeb"));
    }

    @Test
    public void ageCheckTiersThenStraightOn() throws Exception {
        // An age list of 1 makes the server ask for the age panel.
        server.defaultAgeList = "1";
        String aid = login();
        JXLSDKMgr.OnCallGameStart(aid, "77", "3", "World3");
        // Per round: the tier button to press and the quota expected; the third round shows no
        // panel, so its tier is empty.
        String[] tier = {"1", "3", ""}, quota = {"5000", "-1", "-1"};
        for (int i = 0; i < 3; i++) {
            // Changing the account's age_list before the second round's answer means no panel
            // opens after that round.
            if (i == 1)
                server.accounts.get(aid).ageList = "0"; // this answer's age_list ends the panel
            if (i == 0) { // the game asks twice, quickly, from its own thread: one panel opens
                Thread game = new Thread(() -> { JXLSDKMgr.OnShowAgeView("web", "gem100", "10"); JXLSDKMgr.OnShowAgeView("web", "gem100", "10"); });
                game.start();
                game.join();
            } else
                JXLSDKMgr.OnShowAgeView("web", "gem100", "10");
            idle();
            // Button ids are built from the tier, for example xl_ac_agelv1_btn in the first round.
            if (i < 2)
                activity.findViewById(id("xl_ac_agelv" + tier[i] + "_btn")).performClick();
            final int n = i + 1;
            waitFor(() -> received("CAgeViewQuotaCB").size() == n);
            assertEquals(tier[i], lastRequest("mobile.pay_prepare").get("ppv1"));
            // The order for round i is read as the i-th key of the server's orders.
            String key = (String) server.orders.keySet().toArray()[i];
            // The callback is quota and order key, for example 5000 and the first key in the first
            // round.
            assertEquals(quota[i] + "|" + key, received("CAgeViewQuotaCB").get(i));
            // No panel is left on screen after any round.
            assertNull(activity.findViewById(id("xl_ac_agecheck")));
        }
    }

    @Test
    public void googlePlayPurchase() throws Exception {
        // Starting an order asks for the purchase screen under request code 668868.
        assertTrue(JXLSDKMgr.IAP_OrderStart("gem100", "pl-9"));
        // A cancelled purchase gives -1005 to the game and logs event 903 once.
        shadowOf(activity).receiveResult(nextForResult("com.android.vending.stub.PURCHASE", 668868), Activity.RESULT_CANCELED, null);
        assertTrue(received("CIAPPurchaseFail").get(0).contains("-1005"));
        waitFor(() -> logged("903") == 1);

        // paid in the store, but the app's key is empty: nothing verifies, for the purchase nor for the inventory
        JXLSDKMgr.IAP_OrderStart("gem100", "pl-9");
        String data = purchaseData("gem100", "pl-9");
        shadowOf(activity).receiveResult(nextForResult("com.android.vending.stub.PURCHASE", 668868), Activity.RESULT_OK,
                new Intent().putExtra("purchase_data", data).putExtra("signature", "c2ln"));
        // The store's answer does not pass verification, so the game gets -1003.
        assertTrue(received("CIAPPurchaseFail").get(1).contains("-1003"));
        // Pausing and resuming reads the inventory again; the retry then finds nothing verified.
        controller.pause().resume(); // back in the game: the inventory is read again
        idle();
        JXLSDKMgr.IAP_OrderRetry();
        assertTrue(received("CIAPPurchaseSuccess").isEmpty());

        // behind that check: the handler's own listeners get verified purchases
        IAPHandler iap = (IAPHandler) field(JXLSDKMgr.class, null, "m_kIAPHandler");
        // The handler and its listeners are taken by reflection, and the listeners are called
        // directly with purchases.
        Purchase paid = new Purchase("inapp", data, "c2ln"), other = new Purchase("inapp", purchaseData("gem200", "pl-8"), "c2ln");
        ((IabHelper.OnIabPurchaseFinishedListener) field(IAPHandler.class, iap, "mPurchaseFinishedListener"))
                .onIabPurchaseFinished(new IabResult(0, "Success"), paid);
        assertEquals(Arrays.asList(paid + "|pl-9"), received("CIAPPurchaseSuccess"));
        // Inventory's list constructor is not public, so reflection makes one holding both
        // purchases.
        Constructor<Inventory> inventory = Inventory.class.getDeclaredConstructor(List.class);
        inventory.setAccessible(true);
        ((IabHelper.QueryInventoryFinishedListener) field(IAPHandler.class, iap, "mGotInventoryListener"))
                .onQueryInventoryFinished(new IabResult(0, "Inventory"), inventory.newInstance(Arrays.asList(paid, other)));
        JXLSDKMgr.IAP_OrderFinish("gem100", "pl-9");
        waitFor(() -> received("CIAPConsumeSuccess").size() == 1);
        // A consume success carries the payload.
        assertEquals("pl-9", received("CIAPConsumeSuccess").get(0));
        JXLSDKMgr.IAP_OrderRetry(); // the purchase not consumed yet is still there
        // The retry adds only gem200; gem100's success comes from the earlier direct call.
        assertEquals(Arrays.asList(paid + "|pl-9", other + "|pl-8"), received("CIAPPurchaseSuccess"));
    }

    /**
     * Builds purchase JSON with a GPA.-prefixed order id, the product, the payload and a token
     * made from the SKU.
     */
    private static String purchaseData(String _kSku, String _kPayload) {
        return "{\"orderId\":\"GPA." + _kSku + "\",\"productId\":\"" + _kSku + "\",\"developerPayload\":\"" + _kPayload
                + "\",\"purchaseToken\":\"t-" + _kSku + "\"}";
    }

    @Test
    public void fridayStorePaidCancelledFailed() {
        String[] sku = {"gem100", "gem500", "gem900"};
        // -1 is Activity.RESULT_OK; the other two codes stand for cancel and failure.
        int[] code = {-1, -10002, -10001};
        for (int i = 0; i < 3; i++)
            assertTrue(JXLSDKMgr.FridayStore_OrderStart("Gems", 1.99f, sku[i], "player-1"));
        // the answers come after the last Buy: each reports its own product
        for (int i = 0; i < 3; i++)
            shadowOf(activity).receiveResult(nextForResult("com.hiiir.friday.stub.PAY", 10001), code[i],
                    new Intent().putExtra("order_result", new HfPayRes("SN-" + i, sku[i], "player-1", 1.99)));
        // Only the paid order reports success, as the store's serial and product in JSON followed
        // by the payload.
        assertEquals(Arrays.asList("{\"fridayPid\":\"SN-0\",\"productId\":\"gem100\"}|player-1"), received("CIAPPurchaseSuccess"));
        // The two other codes give a single fail message between them.
        assertEquals(Arrays.asList("Friday return fail"), received("CIAPPurchaseFail"));
        waitFor(() -> logged("903") == 1);
    }

    /** Logs a new player in through the startup screen's fast login, as the game's OnLogin opens it; the game's account id. */
    private String login() {
        // OnLogin asks for the startup screen.
        JXLSDKMgr.OnLogin();
        XlStartupActivity startup = launchNext(activity, XlStartupActivity.class);
        // The checkbox is ticked before fast login is pressed.
        startup.findViewById(id("x_startup_checkedTextView")).performClick();
        startup.findViewById(id("x_fast_login")).performClick();
        waitFor(() -> received("CGetLoginData").size() == 1);
        // The first bar-separated field of the login data is the account id.
        return received("CGetLoginData").get(0).split("\\|")[0];
    }

    /**
     * Resolves a view id by its name at run time.
     */
    private int id(String _kName) {
        return activity.getResources().getIdentifier(_kName, "id", activity.getPackageName());
    }

    private String loaded(Activity _page, String _kWebView) {
        return shadowOf((WebView) _page.findViewById(id(_kWebView))).getLastLoadedUrl();
    }

    /**
     * The page registers its script bridge as XlDeposit; the test calls it as the page's script
     * would.
     */
    private static XlDepositActivity.DepositJsInterface js(XlDepositActivity _page) {
        WebView web = _page.findViewById(_page.getResources().getIdentifier("x_DepositWeb", "id", _page.getPackageName()));
        return (XlDepositActivity.DepositJsInterface) shadowOf(web).getJavascriptInterface("XlDeposit");
    }

    /**
     * Takes the next start-for-result request, checks action and request code together, and
     * returns its intent so a result can be sent back.
     */
    private Intent nextForResult(String _kAction, int _nCode) {
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(_kAction + " " + _nCode, req.intent.getAction() + " " + req.requestCode);
        return req.intent;
    }

    /**
     * Returns the last server request with that method, or null if there is none.
     */
    private Map<String, String> lastRequest(String _kMethod) {
        Map<String, String> last = null;
        for (Map<String, String> r : server.requests)
            if (_kMethod.equals(r.get("method")))
                last = r;
        return last;
    }

    /**
     * Counts logged events with the given code.
     */
    private int logged(String _kEvent) {
        int n = 0;
        for (Map<String, String> f : server.logFields)
            if (_kEvent.equals(f.get("event")))
                n++;
        return n;
    }

    private static String fetch(String _kUrl) throws Exception {
        try (InputStream in = new URL(_kUrl).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String md5(String _k) throws Exception {
        // %032x keeps leading zeros, so the hex always has 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(_k.getBytes("UTF-8"))));
    }
}
