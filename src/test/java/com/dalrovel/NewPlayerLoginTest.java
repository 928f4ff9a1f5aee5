/*
 * With no saved login, OnLogin opens XlStartupActivity, and the startup() helper ticks the terms
 * box first. Each test takes one way in: fast guest login, an existing account, a new account, or
 * a Facebook, Google or Twitter sign-in. Each checks the game's login message against the server's
 * token and, where one applies, the register event logged with its type.
 */
package com.dalrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlCreateAccountActivity;
import com.dalrovel.sdk.XlLoginActivity;
import com.dalrovel.sdk.XlStartupActivity;

import org.junit.Test;

/** A new player's OnLogin opens the startup screen, and each way in logs the game in. */
public class NewPlayerLoginTest extends LoginTestBase {
    @Test
    public void fastLoginCreatesAGuest() {
        XlStartupActivity s = startup();
        click(s, "x_fast_login");
        String id = gameLogin();
        assertEquals(XlAccountAPI.LOGIN_STATUS_FASTLOGIN, XlAccountAPI.GetLoginStatus());
        // A fast login creates an account with an empty name, the guest form.
        assertEquals("", server.accounts.get(id).name);
        // The register event carries the type "fast".
        registered("fast");
        assertTrue(s.isFinishing());
    }

    @Test
    public void accountLoginShowsTheServersErrorThenLogsIn() {
        String id = server.newAccount("player01", "secret1").id;
        XlStartupActivity s = startup();
        click(s, "x_login");
        XlLoginActivity l = launchNext(s, XlLoginActivity.class);
        view(l, "x_username").setText("player01");
        view(l, "x_password").setText("secret2");
        click(l, "x_LoginBtn");
        // A wrong password shows the server's error code as its message string; the dialog must be
        // dismissed before the retry.
        okDialog(text("x_rescode_err_11031"));
        view(l, "x_password").setText("secret1");
        click(l, "x_LoginBtn");
        assertEquals(id, gameLogin());
        assertEquals(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN, XlAccountAPI.GetLoginStatus());
        // The login screen's result, forwarded to the startup screen, makes it finish.
        shadowOf(s).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), null);
        assertTrue(s.isFinishing());
    }

    @Test
    public void newAccountRefusesADifferentConfirmationBeforeAnyRequest() {
        XlStartupActivity s = startup();
        click(s, "x_reg");
        XlCreateAccountActivity c = launchNext(s, XlCreateAccountActivity.class);
        view(c, "x_create_username").setText("newplayer1");
        view(c, "x_create_password").setText("secret12");
        // The confirmation differs only in its last character.
        view(c, "x_password_confirm").setText("secret13");
        click(c, "x_CreateNewBtn");
        okDialog(text("x_err_cpw"));
        // The mismatch is caught before any create_account request.
        assertFalse(sent("create_account"));
        view(c, "x_password_confirm").setText("secret12");
        click(c, "x_CreateNewBtn");
        // A success dialog comes before the game's login, so it must be pressed first.
        okDialog(text("x_create_ok"));
        String id = gameLogin();
        assertEquals("newplayer1", server.accounts.get(id).name);
        registered("create");
        assertTrue(c.isFinishing());
    }

    @Test
    public void facebookLogin() {
        XlStartupActivity s = startup();
        click(s, "fblogin");
        facebook(s);
        // The id the game logs in with must be the one the server mapped to the provider.
        social("facebook", gameLogin());
    }

    @Test
    public void googleLogin() {
        XlStartupActivity s = startup();
        click(s, "sign_in_button");
        google(s);
        social("google", gameLogin());
    }

    @Test
    public void twitterLogin() {
        XlStartupActivity s = startup();
        click(s, "twitterlogin");
        twitter(s);
        social("twitter", gameLogin());
    }
}
