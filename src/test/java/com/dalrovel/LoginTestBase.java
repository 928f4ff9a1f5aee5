package com.dalrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlLoginedActivity;
import com.dalrovel.sdk.XlStartupActivity;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountServer;

/** Login screens: clicks, dialogs, the sign-in stand-ins' answers, a login saved by an earlier run. */
abstract class LoginTestBase extends AppTestBase {
    /** Granted without asking: WRITE_EXTERNAL_STORAGE, of its group, was granted at the start. */
    @Before
    public void grantStorageRead() {
        // JUnit runs AppTestBase's @Before first, so the activity already exists here.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    }

    /** Saves a login as the SDK does (call from beforeStart); the account's id. */
    static String saveLogin(AccountServer.Account _a) {
        // The prefs name and keys must match the SDK's saved login; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("xl_LoginSDK_Prefs", 0).edit()
                .putString("xlUserID", _a.id).putString("xlUserAccount", _a.name).putString("xlUserPassword", _a.pwd).commit();
        return _a.id;
    }

    boolean sent(String _kMethod) {
        // The server records the SDK's method names with a "mobile." prefix.
        return server.requests.stream().anyMatch(r -> r.get("method").equals("mobile." + _kMethod));
    }

    static TextView view(Activity _ac, String _kId) {
        return _ac.findViewById(_ac.getResources().getIdentifier(_kId, "id", _ac.getPackageName()));
    }

    static void click(Activity _ac, String _kId) {
        view(_ac, _kId).performClick();
        idle();
    }

    String text(String _kName, Object... _args) {
        // Formats like getString with format args, so the expected text matches what the SDK
        // shows.
        return activity.getString(activity.getResources().getIdentifier(_kName, "string", activity.getPackageName()), _args);
    }

    /** Waits for a dialog with this message, then presses its OK. */
    static void okDialog(String _kMessage) {
        // Only the latest dialog counts, and it must carry this exact message. String.valueOf
        // keeps a null message comparable.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && _kMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** OnLogin's startup screen, terms agreed. */
    XlStartupActivity startup() {
        JXLSDKMgr.OnLogin();
        XlStartupActivity s = launchNext(activity, XlStartupActivity.class);
        // The terms must be agreed before the screen's buttons act.
        click(s, "x_startup_checkedTextView");
        return s;
    }

    XlLoginedActivity logined() {
        JXLSDKMgr.OnLogin();
        return launchNext(activity, XlLoginedActivity.class);
    }

    static String greeting(Activity _ac) {
        return view(_ac, "x_logined_id").getText().toString();
    }

    /** Waits for the game's login; checks it against the saved login and the server's token. */
    String gameLogin() {
        waitFor(() -> !received("CGetLoginData").isEmpty());
        // The limit of 2 keeps any '|' inside the JSON part. For example, "id|{...}" splits into
        // "id" and "{...}".
        String[] args = received("CGetLoginData").get(0).split("\\|", 2);
        assertEquals(XlAccountAPI.GetUserID(), args[0]);
        // The JSON must match exactly, including the server token and default_server "1".
        assertEquals("{\"token\":\"" + server.accounts.get(args[0]).token + "\",\"default_server\":\"1\"}", args[1]);
        return args[0];
    }

    /** Waits for the game's register result of this type at the event log server. */
    void registered(String _kType) {
        // For example, a fast login has the remark {"type":"fast"}.
        waitFor(() -> server.logFields.stream().anyMatch(f -> "account_make_ok".equals(f.get("event"))
                && f.get("remark").equals("{\"type\":\"" + _kType + "\"}")));
    }

    /** The server maps the provider's id to the account; the game got the register result. */
    void social(String _kProvider, String _kId) {
        // Social keys read "<provider>:<provider id>" and map to the account id.
        assertTrue(server.socialMap.entrySet().stream().anyMatch(e -> e.getKey().startsWith(_kProvider + ":") && e.getValue().equals(_kId)));
        registered(_kProvider);
    }

    ShadowActivity.IntentForResult started(String _kAction) {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        // Consumes the next started-for-result entry and checks its action.
        assertEquals(_kAction, r.intent.getAction());
        return r;
    }

    void facebook(Activity _ac) {
        shadowOf(_ac).receiveResult(started("com.facebook.stub.LOGIN").intent, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "fb100").putExtra("access_token", "fbtoken"));
    }

    /** The account picker's answer: the device's Google account. */
    void google(Activity _ac) {
        // The account must exist before the result, because the picker's answer carries no data.
        shadowOf(AccountManager.get(_ac)).addAccount(new Account("x@example.com", "com.google"));
        shadowOf(_ac).receiveResult(started("com.google.android.gms.stub.SIGN_IN").intent, Activity.RESULT_OK, null);
    }

    void twitter(Activity _ac) {
        // user_id must be a long extra, not a string.
        shadowOf(_ac).receiveResult(started("com.twitter.sdk.stub.LOGIN").intent, Activity.RESULT_OK, new Intent()
                .putExtra("token", "twtoken").putExtra("secret", "twsecret").putExtra("user_id", 300L).putExtra("user_name", "tw"));
    }
}
