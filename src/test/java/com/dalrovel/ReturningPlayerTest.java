/*
 * A saved name and password from an earlier run make OnLogin open XlLoginedActivity instead of the
 * startup screen, and let OnAutoLogin log the game in with no screen at all. Logging out, by API
 * call or on the screen, must send the game a logout event and clear the id and login status.
 * Pressing back cancels, and the screen opens again only after its result reaches the game
 * activity.
 */
package com.dalrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlLoginedActivity;
import com.dalrovel.sdk.XlStartupActivity;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Test;

/** A player with a saved account login. */
public class ReturningPlayerTest extends LoginTestBase {
    String m_kId;

    @Override
    protected void beforeStart() {
        // The password includes +, & and %, and the tests expect it to log in exactly as saved.
        m_kId = saveLogin(server.newAccount("player01", "se+cr&et%1"));
    }

    void loggedOut() {
        // The logout event must be the first message on this callback.
        assertEquals("XLSDK_LOGOUT|", received("COtherEvents").get(0));
        assertEquals("", XlAccountAPI.GetUserID());
        assertEquals(XlAccountAPI.LOGIN_STATUS_UNLOGIN, XlAccountAPI.GetLoginStatus());
    }

    @Test
    public void greetsTheAccountAndStartGameLogsIn() {
        XlLoginedActivity l = logined();
        assertEquals(text("x_logined_msg", "player01"), greeting(l));
        click(l, "x_start_game");
        assertEquals(m_kId, gameLogin());
        assertTrue(l.isFinishing());
    }

    @Test
    public void autoLoginNeedsNoScreen() {
        JXLSDKMgr.OnAutoLogin();
        assertEquals(m_kId, gameLogin());
        // No activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void onLogoutClearsTheLogin() {
        JXLSDKMgr.OnLogout();
        loggedOut();
        JXLSDKMgr.OnLogin();
        launchNext(activity, XlStartupActivity.class);
    }

    @Test
    public void logoutOnTheScreenClearsTheLoginAndOpensStartup() {
        XlLoginedActivity l = logined();
        click(l, "x_logout");
        okDialog(text("x_logout_confirm"));
        loggedOut();
        launchNext(l, XlStartupActivity.class);
        assertTrue(l.isFinishing());
    }

    @Test
    public void backCancelsAndTheNextOnLoginOpensTheScreenAgain() {
        XlLoginedActivity l = logined();
        l.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back sends the game a cancel event and closes the screen.
        assertEquals("XLSDK_LOGIN_CANCEL|", received("COtherEvents").get(0));
        assertTrue(l.isFinishing());
        JXLSDKMgr.OnLogin();
        // Until the closed screen's result reaches the game activity, OnLogin starts nothing; once
        // it arrives, logined() opens the screen again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), null);
        logined();
    }
}
