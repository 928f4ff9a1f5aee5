/*
 * Exercises the screens the SDK opens on the game's calls: the first-view notice pages, the
 * agreement overlay and the floating ball. The first-view tests put pages into groups on the stub
 * server, make the game's call, then build the requested screen from the host's start request and
 * return its result to the host, as the system would. Pages ticked "not again today" are
 * remembered in the xlFirstView preferences by date. The agreement tests run the token service so
 * push can be watched turning off and on. The floating ball tests check its side, its menu items
 * and the hide callback.
 */
package com.dalrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.dalrovel.sdk.XlFirstViewActivity;
import com.dalrovel.sdk.XlFloatWebViewActivity;
import com.dalrovel.sdk.XlWebViewActivity;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.FirebaseTokenReceiver;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.dalrovel.sdk.push.XlPushMgr;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synovik.apps.ios.timepact.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** First view, agreement and floating ball, from the game's calls. */
public class ViewsTest extends AppTestBase {
    /**
     * The host's request for the first-view screen, kept so closePage can return the result
     * against the same intent.
     */
    ShadowActivity.IntentForResult m_Started;

    /**
     * The page address the stub server serves for an index; the screen appends more query
     * parameters, starting with platform.
     */
    static String url(int _nIdx) {
        return "http://127.0.0.1:18080/notice" + _nIdx + "?lang=en";
    }

    /**
     * Adds one page to a server group, all values as strings; for example page("logined", 2, 5, 1)
     * gives a page whose skip 1 shows the "not again today" box and whose close 5 the game later
     * gets as "logined|5".
     */
    void page(String _kGroup, int _nIdx, int _nClose, int _nSkip) {
        Map<String, String> m = new HashMap<>();
        m.put("idx", "" + _nIdx);
        m.put("url", url(_nIdx));
        m.put("close", "" + _nClose);
        m.put("skip", "" + _nSkip);
        m.put("nav_pos", "0");
        m.put("nav_style", "0");
        m.put("reopen", "0");
        server.fold.get(_kGroup).add(m);
    }

    /** Makes the game's call and starts the first-view screen it asks for; asserts the page shown first. */
    XlFirstViewActivity openFirstView(Runnable _call, int _nFirstIdx) {
        _call.run();
        // The screen is asked for from the SDK's own work, so the test polls until a start request
        // appears.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        m_Started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch the requested activity, so it is built here from the same
        // intent.
        XlFirstViewActivity fv = Robolectric.buildActivity(XlFirstViewActivity.class, m_Started.intent).setup().get();
        assertShown(fv, _nFirstIdx);
        return fv;
    }

    static void assertShown(Activity _fv, int _nIdx) {
        String kUrl = shadowOf((WebView)_fv.findViewById(R.id.xl_fv_webview)).getLastLoadedUrl();
        // Only the prefix is checked, since the screen adds its own parameters after it.
        assertTrue(kUrl, kUrl.startsWith(url(_nIdx) + "&platform="));
    }

    /** Optionally ticks "not again today", closes the page; when it was the last, hands its result to the host. */
    void closePage(XlFirstViewActivity _fv, boolean _bSkipToday) {
        // The box is ticked before closing, because the page's skip choice is read when it closes.
        if (_bSkipToday)
            _fv.findViewById(R.id.xl_fv_checkedtextview).performClick();
        _fv.findViewById(R.id.xl_fv_closebtn).performClick();
        // Only closing the last page finishes the screen; earlier closes load the next page and
        // return nothing yet.
        if (_fv.isFinishing()) {
            // Passes the screen's result code and intent to the host as an activity result for the
            // original request.
            shadowOf(activity).receiveResult(m_Started.intent, shadowOf(_fv).getResultCode(), shadowOf(_fv).getResultIntent());
            idle();
        }
    }

    @Test
    public void firstViewShowsPagesInTurnThenGameGetsGroupAndCloseCmd() {
        // Page 1 has skip 0, so its box is hidden; page 2 has skip 1 and close 5.
        page("logined", 1, 0, 0);
        page("logined", 2, 5, 1);
        XlFirstViewActivity fv = openFirstView(JXLSDKMgr::FirstViewLogined, 1);
        assertEquals(View.GONE, fv.findViewById(R.id.xl_fv_checkedtextview).getVisibility());
        closePage(fv, false);
        assertShown(fv, 2);
        assertEquals(View.VISIBLE, fv.findViewById(R.id.xl_fv_checkedtextview).getVisibility());
        // The game hears nothing while pages remain.
        assertTrue(received("CFirstViewFinish").isEmpty());
        closePage(fv, false);
        assertTrue(fv.isFinishing());
        // The game gets the group and the last page's close value, joined by a bar.
        assertEquals(Arrays.asList("logined|5"), received("CFirstViewFinish"));
    }

    @Test
    public void firstViewSkipsPagesAskedNotToSeeTodayUntilNextDay() {
        // Three skippable pages with close values 1, 2 and 3, so the value the game receives tells
        // which page closed last.
        page("default", 1, 1, 1);
        page("default", 2, 2, 1);
        page("default", 3, 3, 1);
        XlFirstViewActivity fv = openFirstView(JXLSDKMgr::FirstView, 1);
        closePage(fv, true);
        closePage(fv, false);   // the tick of page 1 is not carried over to page 2
        closePage(fv, true);
        // today: page 1 is left out before the screen starts, page 3 by the screen; page 2 closes last
        fv = openFirstView(JXLSDKMgr::FirstView, 2);
        closePage(fv, false);
        // The first run ended on page 3 (close 3), the second on page 2 (close 2).
        assertEquals(Arrays.asList("default|3", "default|2"), received("CFirstViewFinish"));
        // the next day: the records kept are a day old
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Records are dates in yyyyMMdd under keys of group and index; setting yesterday's date
        // lets pages 1 and 3 show again.
        String kYesterday = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        // commit writes at once, so the next call already sees the older dates.
        activity.getSharedPreferences("xlFirstView", 0).edit().putString("default_1", kYesterday)
                .putString("default_3", kYesterday).commit();
        fv = openFirstView(JXLSDKMgr::FirstView, 1);
        closePage(fv, false);
        assertShown(fv, 2);
        closePage(fv, false);
        assertShown(fv, 3);
    }

    @Test
    public void firstViewWithoutPagesOrAnswerFinishesAtOnceWithZero() {
        // Only the default group gets a page; the patched group has none.
        page("default", 1, 4, 0);
        // With no page in its group the game gets patched|0 and no screen starts.
        JXLSDKMgr.FirstViewPatched();
        waitFor(() -> received("CFirstViewFinish").size() == 1);
        // With the server stopped no list arrives, so default also ends with 0 even though it has
        // a page.
        server.stop();
        JXLSDKMgr.FirstView();
        waitFor(() -> received("CFirstViewFinish").size() == 2);
        assertEquals(Arrays.asList("patched|0", "default|0"), received("CFirstViewFinish"));
        // Neither call asked for the first-view screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Runs, as the system would, the token service FirebaseInstanceId starts when it makes a new token. */
    void runTokenService() {
        // A one-element array lets the polling lambda keep the matching intent between polls.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent it;
            // Drains started services, skipping any other action, until the instance-id event
            // intent turns up.
            while (found[0] == null && (it = shadowOf(activity.getApplication()).getNextStartedService()) != null)
                if (FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(it.getAction()))
                    found[0] = it;
            return found[0] != null;
        });
        // Creates the service and hands it that intent, which is how it gets to process the new
        // token.
        Robolectric.buildService(FirebaseTokenReceiver.class, found[0]).create().startCommand(0, 1);
    }

    /**
     * Takes the next started activity, checks that it is the in-app web page, and returns its
     * weburl extra.
     */
    static String openedUrl(Activity _from) {
        Intent page = shadowOf(_from).getNextStartedActivity();
        assertEquals(XlWebViewActivity.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra("weburl");
    }

    @Test
    public void agreeViewNeedsTermsAndPrivacyThenOkTurnsPushOff() {
        // Running the token service first turns push on, so the test can watch OK turn it off.
        runTokenService();
        assertTrue(Firebase.IsPushEnable());
        JXLSDKMgr.OnShowAgreeView();
        idle();
        View ok = activity.findViewById(R.id.xl_av_ok);
        // The push choice is on screen, but it stays unticked in this test.
        assertTrue(activity.findViewById(R.id.xl_av_push).isShown());
        activity.findViewById(R.id.xl_av_term_show).performClick();
        assertTrue(openedUrl(activity).contains("target=agreement"));
        activity.findViewById(R.id.xl_av_regula_show).performClick();
        assertTrue(openedUrl(activity).contains("target=license"));
        // OK stays disabled until both the terms and the regulation boxes are ticked; the push box
        // is not needed.
        assertFalse(ok.isEnabled());
        activity.findViewById(R.id.xl_av_term).performClick();
        assertFalse(ok.isEnabled());
        activity.findViewById(R.id.xl_av_regulation).performClick();
        assertTrue(ok.isEnabled());
        // With push left unticked, OK turns both the stored push switch and the push service off.
        ok.performClick();
        idle();
        assertFalse(XlPushMgr.getPushSwitch(activity));
        assertFalse(Firebase.IsPushEnable());
        // The game's callback carries an empty string.
        assertEquals(Collections.singletonList(""), received("CAgreeViewOKCB"));
        assertNull(activity.findViewById(R.id.xl_av_ok));
    }

    @Test
    public void agreeAllTicksEveryChoiceAndOkTurnsPushBackOn() throws Exception {
        runTokenService();
        // Push is disabled first, waiting until the firebase_iid preferences are empty and push
        // reports off, so OK has to turn it back on.
        JXLSDKMgr.OnDisablePush();
        waitFor(() -> activity.getSharedPreferences("firebase_iid", 0).getAll().isEmpty() && !Firebase.IsPushEnable());
        // the game asks twice, quickly, from its own thread: one overlay opens
        Thread game = new Thread(() -> { JXLSDKMgr.OnShowAgreeView(); JXLSDKMgr.OnShowAgreeView(); });
        // The thread is joined before idling, so both calls are made before any posted work runs.
        game.start();
        game.join();
        idle();
        CheckBox all = activity.findViewById(R.id.xl_av_allcheck), term = activity.findViewById(R.id.xl_av_term);
        View ok = activity.findViewById(R.id.xl_av_ok);
        // Ticking the all box ticks every choice and enables OK.
        all.performClick();
        assertTrue(term.isChecked() && ((CheckBox)activity.findViewById(R.id.xl_av_regulation)).isChecked()
                && ((CheckBox)activity.findViewById(R.id.xl_av_push)).isChecked() && ok.isEnabled());
        // Unticking any single box clears the all box and disables OK; ticking it again restores
        // both.
        term.performClick();
        assertFalse(all.isChecked() || ok.isEnabled());
        term.performClick();
        assertTrue(all.isChecked() && ok.isEnabled());
        ok.performClick();
        assertNull(activity.findViewById(R.id.xl_av_ok));
        // Turning push back on makes a new token, so the token service runs again before push is
        // checked.
        runTokenService();
        assertTrue(XlPushMgr.getPushSwitch(activity));
        assertTrue(Firebase.IsPushEnable());
        // Two quick calls gave one overlay and one callback.
        assertEquals(1, received("CAgreeViewOKCB").size());
    }

    /**
     * Reads the gravity of the ball's container from its FrameLayout params; the side the ball
     * sits on is kept there.
     */
    static int gravity(Activity _ac) {
        return ((FrameLayout.LayoutParams)_ac.findViewById(R.id.floatball_RelativeLayout).getLayoutParams()).gravity;
    }

    @Test
    public void floatingBallMenuOpensPagesAndHideTellsTheGame() {
        // A second argument of 1 puts the ball top right; 0 puts it top left, as the next test
        // shows.
        JXLSDKMgr.ShowFloatingBall(1, 1);
        idle();
        assertTrue(JXLSDKMgr.IsFloatingBallShow());
        assertEquals(Gravity.TOP | Gravity.RIGHT, gravity(activity));
        View menu = activity.findViewById(R.id.x_floatball_back);
        int[] items = {R.id.x_floatball_lobi, R.id.x_floatball_news, R.id.x_floatball_cs, R.id.x_floatball_prize,
                R.id.x_floatball_fb, R.id.x_floatball_twitter, R.id.x_floatball_pay};
        String[] targets = {"lobi", "news", "cs", "prize", "fb", "twitter", "payment"};
        // For each item the ball is tapped to open the menu, the item clicked, the menu checked
        // closed, and the page intent's target checked.
        for (int i = 0; i < items.length; ++i) {
            activity.findViewById(R.id.x_floatball_circle).performClick();
            assertTrue(menu.isShown());
            activity.findViewById(items[i]).performClick();
            assertFalse(menu.isShown());
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(XlFloatWebViewActivity.class.getName(), page.getComponent().getClassName());
            // The trailing & makes the match cover the whole target value.
            assertTrue(page.getStringExtra("weburl").contains("target=" + targets[i] + "&"));
            // Only the first item's page is built and driven; for the rest only the intent is
            // checked.
            if (i > 0)
                continue;
            XlFloatWebViewActivity web = Robolectric.buildActivity(XlFloatWebViewActivity.class, page).setup().get();
            WebView wv = web.findViewById(R.id.x_fw_webview);
            assertEquals(page.getStringExtra("weburl"), shadowOf(wv).getLastLoadedUrl());
            // Two history entries give the page somewhere to go back to, so prev goes back instead
            // of closing.
            shadowOf(wv).pushEntryToHistory(page.getStringExtra("weburl"));
            shadowOf(wv).pushEntryToHistory(page.getStringExtra("weburl") + "#topic");   // the player followed a link
            web.findViewById(R.id.x_fw_prev).performClick();
            // prev calls goBack once and leaves the page open; only close finishes it.
            assertEquals(1, shadowOf(wv).getGoBackInvocations());
            assertFalse(web.isFinishing());
            web.findViewById(R.id.x_fw_close).performClick();
            assertTrue(web.isFinishing());
        }
        activity.findViewById(R.id.x_floatball_circle).performClick();
        // Hiding from the menu removes the ball, sends the game CFloatBallHideCallBack with an
        // empty string and shows the hide tip as a toast.
        activity.findViewById(R.id.x_floatball_hide).performClick();
        idle();
        assertNull(activity.findViewById(R.id.x_floatball_circle));
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        assertEquals(Collections.singletonList(""), received("CFloatBallHideCallBack"));
        assertEquals(activity.getString(R.string.x_floatball_hide_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatingBallMovesToTheSideAskedAndZeroHidesItQuietly() {
        JXLSDKMgr.ShowFloatingBall(1, 0);
        idle();
        View ball = activity.findViewById(R.id.floatball_RelativeLayout);
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity(activity));
        JXLSDKMgr.ShowFloatingBall(1, 1);
        idle();
        // Showing again with the other side keeps the same view and only changes its gravity.
        assertEquals(ball, activity.findViewById(R.id.floatball_RelativeLayout));
        assertEquals(Gravity.TOP | Gravity.RIGHT, gravity(activity));
        // A first argument of 0 removes the ball without telling the game.
        JXLSDKMgr.ShowFloatingBall(0, 1);
        idle();
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        assertNull(activity.findViewById(R.id.floatball_RelativeLayout));
        assertTrue(received("CFloatBallHideCallBack").isEmpty());
    }
}
