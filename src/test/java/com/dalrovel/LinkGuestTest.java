/*
 * A guest account, saved with an empty name before the app starts, links from XlLinkActivity
 * either by a name and password or by one of three social sign-ins. Every path expects the game to
 * log in again with the same id, now as an account login. The password path also checks the length
 * rules and shows that invalid input never reaches the server.
 */
package com.dalrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlLinkActivity;
import com.dalrovel.sdk.XlLoginedActivity;

import org.junit.Test;

/** A guest links its id from XlLoginedActivity. */
public class LinkGuestTest extends LoginTestBase {
    String m_kId;
    XlLoginedActivity m_Logined;

    @Override
    protected void beforeStart() {
        // An empty name makes the saved login a guest; beforeStart runs before the activity
        // exists, so the SDK reads it at startup.
        m_kId = saveLogin(server.newAccount("", "guestpw1"));
    }

    XlLinkActivity link() {
        m_Logined = logined();
        click(m_Logined, "x_LinkBtn");
        return launchNext(m_Logined, XlLinkActivity.class);
    }

    /** The link's answer: the game logs in with the guest's id, now an account login. */
    void linked() {
        okDialog(text("x_link_account_ok"));
        assertEquals(m_kId, gameLogin());
        assertEquals(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN, XlAccountAPI.GetLoginStatus());
    }

    @Test
    public void accountAndPasswordOf6To15MapTheGuest() {
        XlLinkActivity k = link();
        // With no name, the screen greets the guest by its id.
        assertEquals(text("x_guest_msg", m_kId), greeting(m_Logined));
        view(k, "x_username").setText("abcde");
        view(k, "x_password").setText("secret12");
        click(k, "x_LinkBtn");
        // "abcde" has five characters, one below the six the rule needs.
        okDialog(text("x_err_ac"));
        view(k, "x_username").setText("linked01");
        view(k, "x_password").setText("abcde");
        click(k, "x_LinkBtn");
        okDialog(text("x_err_pw"));
        // Both rejections happen before any mapping request is sent.
        assertFalse(sent("create_account_mapping"));
        view(k, "x_password").setText("secret12");
        click(k, "x_LinkBtn");
        linked();
        // The server now keeps the chosen name on the guest's unchanged id.
        assertEquals("linked01", server.accounts.get(m_kId).name);

        // the screens close as the system returns their results; the next OnLogin greets the account
        shadowOf(m_Logined).receiveResult(k.getIntent(), shadowOf(k).getResultCode(), null);
        assertTrue(m_Logined.isFinishing());
        shadowOf(activity).receiveResult(m_Logined.getIntent(), shadowOf(m_Logined).getResultCode(), null);
        assertEquals(text("x_logined_msg", "linked01"), greeting(logined()));
    }

    @Test
    public void facebookLink() {
        XlLinkActivity k = link();
        click(k, "xlfblink");
        facebook(k);
        linked();
        social("facebook", m_kId);
    }

    @Test
    public void googleLink() {
        XlLinkActivity k = link();
        click(k, "xlgplink");
        google(k);
        linked();
        social("google", m_kId);
    }

    @Test
    public void twitterLink() {
        XlLinkActivity k = link();
        click(k, "xltwitterlink");
        twitter(k);
        linked();
        social("twitter", m_kId);
    }
}
