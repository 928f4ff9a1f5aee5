package com.dalrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.AccountServer;

/**
 * Starts the app as its host does: the account/log server stand-in on the port of xlogin_url, then
 * UnityPlayerActivity_2 with each permission it asks for granted, until the game gets OnInitialize.
 * The SDK keeps singletons in statics, so each test begins by clearing the ones that hold the
 * previous test's activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AccountServer server;
    protected ActivityController<UnityPlayerActivity_2> controller;
    protected UnityPlayerActivity_2 activity;

    @Before
    public void startApp() throws Exception {
        // These statics keep the previous test's activity and login state; clearing them must
        // happen before the new activity is built.
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "m_kActivity", null);
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "isLogInit", false);
        setStatic("com.dalrovel.sdk.XlAccountAPI", "m_bIsOnLogin", false);
        setStatic("com.dalrovel.sdk.XlAgeView", "m_Inst", null);
        setStatic("com.dalrovel.sdk.XlAgreeView", "m_Inst", null);
        setStatic("com.dalrovel.sdk.XlFloatingBall", "m_Inst", null);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        server = AccountServer.start(18080);
        // A device's package is signed (FacebookHandler logs its key hash); Robolectric's is not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("0102")};
        // Runs before buildActivity, so prefs written here are what the SDK reads when it starts.
        beforeStart();
        controller = Robolectric.buildActivity(UnityPlayerActivity_2.class).setup();
        activity = controller.get();
        // When false, the permission requests stay pending for the test to answer with
        // answerPermission.
        if (grantsAtStart())
            grantPermissions();
    }

    /** Runs after the server is up and before the activity is built (files an earlier run left, say). */
    protected void beforeStart() throws Exception {
    }

    /** Whether the start grants every permission the app asks for. */
    protected boolean grantsAtStart() {
        return true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Grants every permission the activity asks for, one request at a time. */
    protected void grantPermissions() {
        // Each answer can make the activity ask for the next permission, so loop until nothing
        // waits.
        while (answerPermission(true))
            ;
    }

    /**
     * Answers the permission request the activity made last, as the system's dialog does: through the
     * activity result of its request intent. False when no request is waiting.
     */
    protected boolean answerPermission(boolean _bGrant) {
        // Taking the request consumes it; a second call sees the next one or null.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        if (req == null)
            return false;
        String[] names = req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (_bGrant)
            shadowOf(activity.getApplication()).grantPermissions(names);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {_bGrant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data);
        // The activity handles the result on the main looper.
        idle();
        return true;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier _cond) {
        // The deadline is wall-clock, since background threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle before checking, so a result posted just before the deadline still counts.
            idle();
            if (_cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // Gives background threads time to post.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages the game received through the native bridge for this callback, oldest first. */
    protected static List<String> received(String _kMethod) {
        List<String> list = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) {
                // Messages read "XLSDKGameObject <method> <args>". For example, "XLSDKGameObject
                // CGetLoginData id|json" yields "id|json".
                if (m.startsWith("XLSDKGameObject " + _kMethod + " "))
                    list.add(m.substring(("XLSDKGameObject " + _kMethod + " ").length()));
            }
        }
        return list;
    }

    /** Starts, as the system would, the activity that the given activity started for result last. */
    protected static <T extends Activity> T launchNext(Activity _from, Class<T> _cls) {
        // Consumes that start; a different target class fails the test.
        Intent intent = shadowOf(_from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(_cls.getName()))
            throw new AssertionError("started " + intent.getComponent());
        // Built with the started intent, so getIntent() matches it when its result is handed back.
        return Robolectric.buildActivity(_cls, intent).setup().get();
    }

    protected static void setStatic(String _kClass, String _kField, Object _value) throws Exception {
        Field f = Class.forName(_kClass).getDeclaredField(_kField);
        // Needed for private fields; a null target means the field is static.
        f.setAccessible(true);
        f.set(null, _value);
    }

    /** The value of a field the test can't name: of _obj, or static when _obj is null. */
    protected static Object field(Class<?> _cls, Object _obj, String _kField) throws Exception {
        Field f = _cls.getDeclaredField(_kField);
        f.setAccessible(true);
        return f.get(_obj);
    }
}
