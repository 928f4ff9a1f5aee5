/*
 * Hosts a Unity player as the activity's whole content and forwards lifecycle, configuration,
 * focus, memory and input events to it, mostly alongside the JXLSDKMgr bridge. After onCreate
 * builds the player and sets up the native library, crash handler and SDK, it starts a permission
 * walk driven by resource arrays. Permissions are requested one at a time:
 * m_nNecessaryPermissionCount indexes the next one, and onRequestPermissionsResult advances it on
 * a grant or on an accepted optional refusal. When nothing is left to request, OnInitialize is
 * posted to the player and tells Unity to continue. A refused necessary permission is asked again
 * or leads to the app's settings page.
 */
package com.dalrovel;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;
import com.dalrovel.plugin.CrashHandler;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

public class UnityPlayerActivity_2 extends Activity
{
    String TAG = UnityPlayerActivity_2.class.getSimpleName();

    /**
     * Set in onCreate; the permission code reads resources and issues requests through this static
     * reference.
     */
    public static Activity thisActivity = null;
    protected CUnityPlayer mUnityPlayer;

    public boolean m_bInitialize = false;
    public boolean m_bIsPermissionOk = false;
    /**
     * Total is the length of permissions_name_array; count is the index of the next permission to
     * request, and it also indexes the parallel value and warning arrays.
     */
    public int m_nNecessaryPermissionTotal = 0;
    public int m_nNecessaryPermissionCount = 0;

    public final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public final int REQUEST_CODE = 1000;


    /**
     * Loads libxlsdk before the crash handler and SDK bridge are initialized in onCreate.
     */
    void LoadJNILib()
    {
        System.loadLibrary("xlsdk");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must be called before setContentView, so window setup comes first.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        thisActivity = this;

        getWindow().setFormat(PixelFormat.RGBX_8888);
        // CUnityPlayer is the subclass below that lifts SurfaceViews above the window.
        mUnityPlayer = new CUnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        LoadJNILib();

        // setDeviceID reads the ID only after JXLSDKMgr.Init has run, and the permission walk
        // starts last with the total recorded.
        CrashHandler.init(thisActivity);
        JXLSDKMgr.Init(this, mUnityPlayer);
        CrashHandler.setDeviceID(JXLSDKMgr.getDeviceID());
        RequestPermissions(true);
    }

    /**
     * Reached once every listed permission has been handled, or at once before Android 6.0; Unity
     * gets "OK" and m_bInitialize is set.
     */
    public void OnInitialize() {
        CrashHandler.initAfterPermission();
        UnityPlayer.UnitySendMessage("XLPermissionPlugin", "RecvMsg", "OK");
        m_bInitialize = true;
    }

    protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData)
    {
        super.onActivityResult(_nRequestCode, _nResultCode, _kData);
        JXLSDKMgr.onActivityResult(_nRequestCode, _nResultCode, _kData);
    }

    protected void onNewIntent(Intent intent)
    {
        // Keep the most recent intent available through getIntent().
        setIntent(intent);
    }

    protected void onDestroy ()
    {
        // The player is shut down before the activity's own teardown, and the SDK is notified
        // after it.
        mUnityPlayer.quit();
        super.onDestroy();
        JXLSDKMgr.onDestroy(this);
    }

    // Pause Unity
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        JXLSDKMgr.onPause();
    }

    // Resume Unity
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        JXLSDKMgr.onResume();
    }

    // This ensures the layout will be correct.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event); }
    /**
     * Key up, key down, touch and generic motion events all go to Unity, and its return value
     * decides whether the event is consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level triggers Unity's low-memory handling; other levels reach
        // the superclass alone.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL)
            mUnityPlayer.lowMemory();
    }

    public void RequestPermissions(boolean _bUpdateTotal)
    {
        // The array is looked up by name at runtime and gives permission names in the order they
        // are requested.
        int Res = thisActivity.getResources().getIdentifier("permissions_name_array", "array", getPackageName());
        String[] kPermissions = thisActivity.getResources().getStringArray(Res);
        // Only the first call from onCreate sets the total; later calls pass false and keep it.
        if(_bUpdateTotal)
            m_nNecessaryPermissionTotal = kPermissions.length;

        // false means there is nothing left to ask; for example, with three names, count becomes 3
        // after three grants, 3 < 3 fails, and OnInitialize is posted.
        if (RequestPermissions(kPermissions) == false) {
            mUnityPlayer.post(new Runnable() {
                @Override
                public void run() {
                    OnInitialize();
                }
            });
        }
    }

    // Requests the next pending permission, one at a time; returns true if a request was made.
    public boolean RequestPermissions(String[] permissions) {
        boolean bRequest = false;
        // Below Android 6.0 (M), permissions are granted at install, so the counters are zeroed
        // and no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            m_nNecessaryPermissionTotal = 0;
            m_nNecessaryPermissionCount = 0;
            m_bIsPermissionOk = true;
        }
        else
        {
            if (m_nNecessaryPermissionCount < m_nNecessaryPermissionTotal)
            {

                // Requesting a single permission each time makes grantResults[0] in the callback
                // refer to exactly that permission.
                thisActivity.requestPermissions(new String[] {permissions[m_nNecessaryPermissionCount]}, REQUEST_CODE);
                bRequest = true;
            }
        }
        return bRequest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE: {
                // On a grant the walk moves to the next index and asks again, which ends in
                // OnInitialize once count reaches the total.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    m_nNecessaryPermissionCount++;
                    RequestPermissions(false);
                }
                else  // Refuse
                {
                    // On a refusal, the value, warning and title strings are read, and both arrays
                    // are indexed by the current count.
                    int IntAryRes = thisActivity.getResources().getIdentifier("permissions_value_array", "array", getPackageName());
                    int[] kPermissionsValue = thisActivity.getResources().getIntArray(IntAryRes);

                    int StrAryRes = thisActivity.getResources().getIdentifier("permission_warning_array", "array", getPackageName());
                    String[] kPermissionsWarning = thisActivity.getResources().getStringArray(StrAryRes);

                    int StrRes = thisActivity.getResources().getIdentifier("permissions_msg_attention", "string", getPackageName());
                    final String title = thisActivity.getResources().getString(StrRes);

                    int OkRes = thisActivity.getResources().getIdentifier("permissions_msg_ok", "string", getPackageName());
                    final String ok_btn = thisActivity.getResources().getString(OkRes);

                    String msg = kPermissionsWarning[m_nNecessaryPermissionCount];
                    // A value of 1 marks the permission as necessary.
                    if (kPermissionsValue[m_nNecessaryPermissionCount] == 1) { //necessary ---> exit
                        // After a refusal, a false rationale result usually means the system will
                        // not show the prompt again, so the user is sent to settings instead.
                        boolean bChecked = (!shouldShowRequestPermissionRationale(permissions[0]));
                        if (bChecked) {
                            UnityPlayerUtil.ShowDialog(thisActivity, mUnityPlayer, UnityPlayerUtil.eDialogMode.delegateCallBack, title, msg, ok_btn, new UnityPlayerUtil.IDialogButtonCallBack() {
                                @Override
                                public void onButtonCallBack(String _kButtonName) {
                                    // The reference comparison matches because ShowDialog passes
                                    // back the same ok_btn string it was given.
                                    if (_kButtonName == ok_btn) {
                                        // The activity finishes first, then the App Info screen is
                                        // opened after a 2 ms delay through a Handler on this
                                        // thread.
                                        thisActivity.finish();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Open the specific App Info page:
                                                Intent kIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                                // A package URI naming this app selects its own
                                                // details page.
                                                Uri kUri = Uri.fromParts("package", getPackageName(), null);
                                                kIntent.setData(kUri);
                                                startActivity(kIntent);
                                            }
                                        }, 2);
                                    }
                                }
                            });
                        }
                        else {
                            UnityPlayerUtil.ShowDialog(thisActivity, mUnityPlayer, UnityPlayerUtil.eDialogMode.delegateCallBack, title, msg, ok_btn, new UnityPlayerUtil.IDialogButtonCallBack() {
                                @Override
                                public void onButtonCallBack(String _kButtonName) {
                                    if (_kButtonName == ok_btn) {
                                        // The same permission is asked again, because count is not
                                        // advanced.
                                        RequestPermissions(false);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // An optional permission's refusal is accepted: after OK the walk skips it
                        // and continues.
                        UnityPlayerUtil.ShowDialog(thisActivity, mUnityPlayer, UnityPlayerUtil.eDialogMode.delegateCallBack, title, msg, ok_btn, new UnityPlayerUtil.IDialogButtonCallBack() {
                            @Override
                            public void onButtonCallBack(String _kButtonName) {
                                if (_kButtonName == ok_btn) {
                                    m_nNecessaryPermissionCount++;
                                    RequestPermissions(false);
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
                // Request codes other than REQUEST_CODE are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Unity attaches its rendering views through addView, so this override sees each SurfaceView
     * it adds.
     */
    public class CUnityPlayer extends UnityPlayer
    {
        public CUnityPlayer(ContextWrapper contextwrapper)
        {
            super(contextwrapper);
        }
        public void addView(View view)
        {
            // Each SurfaceView is placed above the window and flagged as a media overlay before it
            // is added.
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView)view;
                surfaceView.setZOrderOnTop(true);
                surfaceView.setZOrderMediaOverlay(true);
            }
            super.addView(view);
        }
    }
}
