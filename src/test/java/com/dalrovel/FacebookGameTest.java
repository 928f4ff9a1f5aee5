/*
 * Drives the Facebook calls the game makes through JXLSDKMgr: login answered through the login
 * activity's result, a game request whose recipients come back to the game, and logout, after
 * which an invite must log in first.
 */
package com.dalrovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The game's own Facebook calls. */
public class FacebookGameTest extends LoginTestBase {
    @Test
    public void loginInviteLogout() {
        assertFalse(JXLSDKMgr.IsFBLogined());
        JXLSDKMgr.FBLogin();
        facebook(activity);
        assertEquals(1, received("CGetFBLogined").size());
        assertTrue(JXLSDKMgr.IsFBLogined());

        // The argument is split at the colon into the request's title and message.
        JXLSDKMgr.SendFBInvite("title:message");
        ShadowActivity.IntentForResult r = started("com.facebook.stub.GAME_REQUEST");
        assertEquals("title", r.intent.getStringExtra("title"));
        assertEquals("message", r.intent.getStringExtra("message"));
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("to", new String[] {"11", "22"}));
        // Recipient ids "11" and "22" reach the game joined, each followed by a colon.
        assertArrayEquals(new Object[] {"11:22:"}, received("CGetFBInviteData").toArray());

        JXLSDKMgr.FBLogout();
        assertEquals(1, received("CGetFBLogout").size());
        assertFalse(JXLSDKMgr.IsFBLogined());
        JXLSDKMgr.SendFBInvite("title:message"); // logged out: it logs in first
        started("com.facebook.stub.LOGIN");
    }
}
