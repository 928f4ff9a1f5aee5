/*
 * Drives the host activity's startup with no permissions granted at start, so each test answers
 * the prompts itself. On start the activity puts the player view into its content and sends CInit,
 * then asks for storage and then phone state, each as a separate request. Only after both are
 * answered does it set m_bInitialize, send CNativeCrashInit and send the plugin's OK message.
 * Refusing either permission shows an alert; its OK button asks again, opens the app's settings,
 * or moves on, depending on the permission and its rationale flag. The last test covers lifecycle
 * and input forwarding and the SDK taking a recreated activity.
 */
package com.dalrovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start in its host: player view, native library, SDK, permissions one by one. */
public class StartTest extends AppTestBase {
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"; // required (value 1)
    static final String PHONE = "android.permission.READ_PHONE_STATE";         // optional (value 0)

    /**
     * Returning false stops the base class from granting permissions on start, so the first
     * request stays pending for the test to answer.
     */
    @Override
    protected boolean grantsAtStart() {
        return false;
    }

    /**
     * Reads the permission names in the activity's most recent request; the requests come one at a
     * time, so the tests expect a single name here.
     */
    String[] pending() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /**
     * Refuses the pending request, checks that the warning dialog is up and confirms it; idling
     * afterwards lets whatever the OK button posts run before the caller asserts.
     */
    void refuseAndPressOk() {
        answerPermission(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startAsksEachPermissionThenInitializes() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view has to be the first child of the content frame.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        // CInit carries the device ID and nothing else.
        assertEquals(Arrays.asList(JXLSDKMgr.getDeviceID()), received("CInit"));

        // Storage is asked for alone; phone state only comes in a second request once storage is
        // answered.
        assertArrayEquals(new String[] {STORAGE}, pending());
        answerPermission(true);
        assertArrayEquals(new String[] {PHONE}, pending());
        // While the second prompt is still open the OK message has not gone out, so initialization
        // waits for every answer.
        assertFalse(UnityPlayer.messages.contains("XLPermissionPlugin RecvMsg OK"));
        answerPermission(true);

        assertTrue(activity.m_bInitialize);
        assertEquals(1, received("CNativeCrashInit").size());
        // The plugin's OK message is the last thing the player received.
        assertEquals("XLPermissionPlugin RecvMsg OK", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void refusedRequiredPermissionIsAskedAgainAfterTheWarning() {
        // With the rationale flag set for storage, the dialog's OK asks for storage again instead
        // of leaving.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        refuseAndPressOk();
        assertArrayEquals(new String[] {STORAGE}, pending());
        assertTrue(answerPermission(true));
        assertArrayEquals(new String[] {PHONE}, pending());
    }

    @Test
    public void requiredPermissionWithoutRationaleOpensTheAppSettings() {
        // With no rationale flag for storage, refusing it and pressing OK finishes the activity.
        refuseAndPressOk();
        assertTrue(activity.isFinishing());
        // The settings page is started after a short delay, so the looper is moved on 10 ms before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // On this path the app never initializes.
        assertFalse(activity.m_bInitialize);
    }

    @Test
    public void refusedOptionalPermissionMovesOn() {
        // Storage is granted and phone state refused: the optional permission's warning starts
        // nothing and initialization goes ahead.
        answerPermission(true);
        refuseAndPressOk();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.m_bInitialize);
        assertTrue(UnityPlayer.messages.contains("XLPermissionPlugin RecvMsg OK"));
    }

    @Test
    public void lifecycleAndInputReachThePlayerAndTheSdk() throws Exception {
        grantPermissions();
        UnityPlayer player = activity.mUnityPlayer;
        // Drops what startup sent, so the list holds only the calls made below.
        player.received.clear();
        // Pausing and resuming reach the player as "pause" and "resume".
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        activity.onConfigurationChanged(config);
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent multiple = new KeyEvent(now, "ab", 0, 0);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(multiple);
        activity.onTouchEvent(touch);
        // The same touch goes through both the touch and the generic motion handler, so it appears
        // twice in the expected list.
        activity.onGenericMotionEvent(touch);
        // These three memory calls add only two "lowMemory" entries to the expected list.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        assertEquals(Arrays.asList("pause", "resume", "focus true", config, down, multiple, touch, touch,
                "lowMemory", "lowMemory"), player.received);

        // Destroying the activity ends with "quit" as the player's last message.
        controller.pause().stop().destroy();
        assertEquals("quit", player.received.get(player.received.size() - 1));
        // Logging is shut down: event 7 is dropped; xlDebugLog starts logging again and its event
        // (-1) is sent on the same queue 7 would have taken, so 7 would have come first.
        JXLSDKMgr.printGameEventLog(7, "{}");
        JXLSDKMgr.xlDebugLog(activity, "after destroy");
        // Waits until the server holds any log field; the first one must then be event -1.
        waitFor(() -> server.logFields.size() > 0);
        assertEquals("-1", server.logFields.get(0).get("event"));

        // the system makes the activity again: the SDK takes the new one
        UnityPlayerActivity_2 again = Robolectric.buildActivity(UnityPlayerActivity_2.class).setup().get();
        // The SDK's static m_kActivity is read by reflection to check it now points at the
        // recreated activity.
        assertSame(again, field(JXLSDKMgr.class, null, "m_kActivity"));
        // The recreated activity sends CInit again, two in all.
        assertEquals(2, received("CInit").size());
    }
}
