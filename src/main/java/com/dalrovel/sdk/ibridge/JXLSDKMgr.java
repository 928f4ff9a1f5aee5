/*
 * Bridges an Android activity and native game code: the game calls static entry points that
 * forward to the account, payment, social, analytics and push subsystems, and results go back
 * through the native C-prefixed methods. Init stores the host activity. Inits then configures the
 * account API from string resources and attaches listeners that turn login, registration,
 * lifecycle, web-pay, IAP, Friday-store and floating-ball events into native calls. Nearly every
 * entry point does nothing until m_kActivity is set, so Init must run first. The purchase logs
 * share a transaction counter persisted in SharedPreferences and the product id from the last
 * checkout. A single instance owns the network receiver and signal listener, which
 * SetNetworkStateListener toggles on the UI thread.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlAgeView;
import com.dalrovel.sdk.XlAgreeView;
import com.dalrovel.sdk.XlFirstViewAPI;
import com.dalrovel.sdk.XlFloatWebViewActivity;
import com.dalrovel.sdk.XlFloatingBall;
import com.dalrovel.sdk.XlHttpLog;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebPayData;
import com.dalrovel.sdk.push.XlPushMgr;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state is static; only the network receiver, the phone listener and the last cellular
 * signal level live on the instance that Inits creates.
 */
public class JXLSDKMgr {
    private static final String TAG = "JXLSDKMgr";

    /**
     * Replaced on every Inits. onDestroy and SetNetworkStateListener reach the instance-level
     * network listeners through it, so both do nothing before initialization.
     */
    private static JXLSDKMgr m_JXLSDKMgr = null;

    /**
     * Host activity used by every entry point. Init replaces it only when it is null or destroyed,
     * and the null check at the top of most methods turns calls made before Init into no-ops.
     */
    static Activity m_kActivity = null;

    /**
     * Built in Inits. Instance calls such as AutoLogin, SetCharid and OnWebPayStart go through it,
     * while Login, Logout and OpenWebView use XlAccountAPI's static methods.
     */
    private static XlAccountAPI m_xlAPI = null;
    /**
     * Set by OnLoginResult and cleared on the next LC_PAUSE. While it is set, that pause is not
     * passed to native code, so exactly one pause after a login result is swallowed.
     */
    private static boolean m_bLoginResult = false;

    /**
     * Product id from the latest EventLog_purchase_checkout whose data parsed. The callpayment,
     * cancel and success logs report it, so they show the previous product until a new checkout
     * replaces it. Starts empty.
     */
    private static String m_kIapIdTemp = "";

    //Facebook Handler
    private static FacebookHandler m_FacebookHandler = null;
    //IAP Handler
    private static IAPHandler m_kIAPHandler= null;

    /**
     * Payment handler for Friday store orders. Inits creates it without any Play-services check,
     * unlike the IAP handler.
     */
    private static FridaySdk m_kFridaySdk= null;

    //Patch Time Start
    private static long m_nPatchTimestamp = 0;

    /**
     * Event names sent as the first argument of COtherEvents: login cancel, logout, and a web-pay
     * receipt check that carries the receipt as data.
     */
    public static final String XLSDK_EVENT_LOGINCANCEL = "XLSDK_LOGIN_CANCEL";
    public static final String XLSDK_EVENT_LOGOUT = "XLSDK_LOGOUT";
    public static final String XLSDK_EVENT_WEBPAY_CHECK_RECEIPT = "XLSDK_WEBPAY_CHECK_RECEIPT";

    /**
     * Set only by xlDebugLog, once it has initialized XlHttpLog from the xllog_url resource; later
     * calls then skip the lookup.
     */
    static boolean isLogInit = false;

    /**
     * Sends a log line plus a memory snapshot through XlHttpLog as event -1. A null activity sends
     * nothing. The megabyte figures come from ActivityManager (availMem, totalMem, threshold,
     * lowMemory); the used figure is the process total PSS from Debug.
     */
    public static void xlDebugLog(Activity _ac, String _kLog) {
        if (_ac != null)
        {
            //initialize log
            if (isLogInit == false)
            {
                //initialize log sending
                int xllog_url_rid = XlUtil.GetResourseIdByName(_ac, "string", "xllog_url");
                // A zero id means the resource is absent. Logging init is then skipped and tried
                // again on the next call, because the flag stays false.
                if (xllog_url_rid != 0) {
                    String xllogUrl = _ac.getResources().getString(xllog_url_rid);
                    XlHttpLog.Init(_ac, xllogUrl, "");
                    isLogInit = true;
                }
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)_ac.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // 1048576 bytes make one megabyte, and integer division truncates. For example,
            // 3,221,225,472 available bytes gives 3072 and 3,222,000,000 gives 3072 too.
            long availableMegs = mi.availMem / 1048576L;
            String totalMemMegs = "Only support SDK >= 16";
            // totalMem exists only from API 16, so older devices report the placeholder text
            // instead of a number.
            if (Build.VERSION.SDK_INT > 15)
                totalMemMegs = String.valueOf(mi.totalMem / 1048576L);

            Debug.MemoryInfo dmi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dmi);

            JSONObject json = new JSONObject();
            try {
                json.put("log", _kLog);
                json.put("totalMem", totalMemMegs);
                json.put("remainMem", "" + availableMegs);
                // getTotalPss returns kilobytes, so dividing by 1024 gives megabytes. For example,
                // 250,880 KB becomes 245.
                json.put("usedMem", "" + (dmi.getTotalPss() / 1024));
                json.put("threshold", "" + (mi.threshold / 1048576L));
                json.put("islowMem", "" + mi.lowMemory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The record is sent even if a put threw, carrying only the fields added before the
            // exception.
            XlHttpLog.OnEventLog(-1, json);
        }
    }

    /**
     * Only the first call, or a call after the stored activity is destroyed, has any effect.
     * Repeated calls while a live activity is stored are ignored, even if they pass a different
     * activity. The activity's content view becomes the parent view the account API draws into.
     */
    public static void Init(Activity _activity) {
        if (m_kActivity == null || m_kActivity.isDestroyed()) {
            m_kActivity = _activity;

            XlAccountAPI.m_ParentView = (ViewGroup)m_kActivity.findViewById(android.R.id.content);
            Inits();
        }
    }

    /**
     * Like the single-argument Init, but the caller supplies the parent view for the account UI
     * instead of the activity's content view.
     */
    public static void Init(Activity _activity, ViewGroup _vg) {
        if (m_kActivity == null || m_kActivity.isDestroyed()) {
            m_kActivity = _activity;

            XlAccountAPI.m_ParentView = _vg;
            Inits();
        }
    }

    /**
     * Applies the locale before initialization so resources read in Inits follow it. The language
     * is changed even when Init then ignores the call because a live activity is already stored.
     */
    public static void Init(Activity _activity, String _localCode) {
        if (_activity != null)
        {
            XlUtil.setLanguage(_activity, _localCode);
            Init(_activity);
        }
    }

    /**
     * Order matters. Native code first gets the device id; the account API is configured before
     * its listeners are attached. Logging, Facebook, AppsFlyer and Firebase come next. The IAP
     * handler is created only when Play services are usable, followed by the floating ball, the
     * Friday store and push.
     */
    static void Inits() {
        // A fresh instance replaces any earlier one, so later network-listener calls act on this
        // object's fields, which start empty.
        m_JXLSDKMgr = new JXLSDKMgr();

        Log.i(TAG, "XLSDK Init Start");

        //cpp init
        JniInit();

        m_xlAPI = new XlAccountAPI(m_kActivity);
        //Set appid
        String xlogin_appid = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity, "string", "xlogin_appid"));
        String xlogin_apiurl = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity, "string", "xlogin_url"));
        m_xlAPI.SetAppid(xlogin_appid, xlogin_apiurl);

        //set channel
        String xlChannel = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity, "string", "xlogin_channel"));
        m_xlAPI.SetChannel(xlChannel);

        //setup login callback function
        m_xlAPI.setOnLoginProcessListener(new XlAccountAPI.OnLoginProcessListener() {
            @Override
            public void onCompleted(int _nResult) {
                // Every login result, success or not, goes through OnLoginResult, which also flags
                // the next pause.
                OnLoginResult(_nResult);
            }
        });

        //setup register callback function
        m_xlAPI.setOnRegiserProcessListener(new XlAccountAPI.OnRegiserProcessListener() {
            @Override
            public void onCompleted(int _nResult) {
                // Registration results reach only analytics, through OnFirstRegisterResult; native
                // code hears nothing about them.
                OnFirstRegisterResult(_nResult);
            }
        });

        //setup Life Cycle callback function
        m_xlAPI.setOnLifeCycleListener(new XlAccountAPI.OnLifeCycleListener() {
            @Override
            public void onCompleted(int _nResult) {
                // Resume and pause from the account layer decide whether native code is notified;
                // see OnLifeCycleResult.
                OnLifeCycleResult(_nResult);
            }
        });

        // Dispatches account events by name and ignores unknown names. The receipt-check and
        // web-pay-failure branches post their work to the UI thread; the others run on whatever
        // thread raised the event.
        m_xlAPI.setOnEventListener(new XlAccountAPI.OnEventListener() {
            @Override
            public void onEventCall(String event, Object... params) {
                switch(event)
                {
                    case "firstview_finish":
                        // The payload must be a String group followed by an Integer close command.
                        // Other types throw ClassCastException inside the listener.
                        String kGroup = (String)params[0];
                        int nCloseCmd = (Integer)params[1];
                        CFirstViewFinish(kGroup, nCloseCmd);
                        break;

                    // Joins the String params into a name and only logs it; nothing reaches native
                    // code. Non-strings are skipped, so params buy, 5, ok give xplus_buy_ok.
                    case "xpay_ga_event":
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("xplus");
                        for (Object param : params) {
                            if (param instanceof String){
                                stringBuilder.append("_");
                                stringBuilder.append(param);
                            }
                        }
                        Log.i(TAG, "xpay_ga_event: " + stringBuilder.toString());
                        break;

                    // The first param is passed to native code unchanged as the data of
                    // XLSDK_EVENT_WEBPAY_CHECK_RECEIPT, on the UI thread.
                    case "webpay_check_receipt":
                        m_kActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                COtherEvents(XLSDK_EVENT_WEBPAY_CHECK_RECEIPT, (String)params[0]);
                            }
                        });
                        break;

                    case "webpay_success":
                        // The receipt must be JSON with a payload field. If parsing fails or the
                        // field is missing, getString throws: neither the success log nor
                        // CIAPPurchaseSuccess happens, and only a stack trace is printed.
                        String receiptJson = (String)params[0];

                        try {
                            JSONObject jobject = new JSONObject(receiptJson);
                            String payload = jobject.getString("payload");
                            // The success log is written before native code is told. Native code
                            // gets the whole receipt JSON plus the extracted payload.
                            EventLog_purchase_successpayment();
                            CIAPPurchaseSuccess(receiptJson,payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case "webpay_fail":
                        m_kActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The cancel log is written before parsing, so it happens even for
                                // bad JSON. A missing errmsg then skips both CIAPPurchaseFail and
                                // the dialog, whose OK button only closes it.
                                try {
                                    EventLog_purchase_cancelpayment();
                                    String msgJson = (String)params[0];
                                    JSONObject jobject = new JSONObject(msgJson);
                                    String errmsg = jobject.getString("errmsg");
                                    CIAPPurchaseFail(msgJson);
                                    XlUtil.GetDialog(m_kActivity, "IAP Info", errmsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    }).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    // Login cancel and logout are forwarded with empty data on the calling thread.
                    case "login_cancel":
                        COtherEvents(XLSDK_EVENT_LOGINCANCEL, "");
                        break;
                    case "logout_finish":
                        COtherEvents(XLSDK_EVENT_LOGOUT, "");
                        break;
                }
            }
        });

        //initialize log sending
        int xllog_url_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "xllog_url");
        if (xllog_url_rid != 0) {
            String xllogUrl = m_kActivity.getResources().getString(xllog_url_rid);
            XlHttpLog.Init(m_kActivity, xllogUrl, "");
        }

        //initialize facebook
        m_FacebookHandler = new FacebookHandler(m_kActivity);

        //initialize AppsFlyer
        int appflyer_devkey_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "appflyer_devkey");
        if (appflyer_devkey_rid != 0) {
            String devkey = m_kActivity.getResources().getString(appflyer_devkey_rid);
            AppsFlyer.Init(m_kActivity, devkey);
        }

        //initialize firebase
        Firebase.Init(m_kActivity);

        // The IAP handler exists only when Play services report SUCCESS. Otherwise m_kIAPHandler
        // stays null, IAP_OrderStart returns false and the IAP finish and retry calls do nothing.
        if (hasGooglePlayServices()) {
            //initialize iap
            m_kIAPHandler = new IAPHandler(m_kActivity);
            m_kIAPHandler.setOnEventListener(new IAPHandler.OnEventListener() {
                @Override
                public void onEventCall(int _nEvent, String... params) {
                    // params[0] carries the failure message or the receipt. On success params[1]
                    // carries the payload that CIAPPurchaseSuccess receives.
                    switch (_nEvent) {
                        case 1: //Purchase Fail
                            m_kActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A message containing -1005 counts as a user cancel: only the
                                    // cancel log is written and no dialog appears. Any other
                                    // failure shows its message in a dialog.
                                    if(params[0].contains("-1005")) {
                                        EventLog_purchase_cancelpayment();
                                    }
                                    else
                                        XlUtil.GetDialog(m_kActivity, "IAP Info", params[0]).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        }).show();
                                }
                            });
                            // Native code hears of every failure, cancel or not. This call runs on
                            // the listener's thread, so the posted UI block above may run before
                            // or after it, depending on whether the event arrived on the UI
                            // thread.
                            CIAPPurchaseFail(params[0]);

                            break;
                        case 2: //Purchase Success
                            // The success log comes first, then native code gets the receipt and
                            // payload. This is the same order as the web-pay success path.
                            EventLog_purchase_successpayment();
                            CIAPPurchaseSuccess(params[0], params[1]);
                            break;
                        // Consume results pass only the receipt string and write no purchase log.
                        case 3: //Consume Fail
                            CIAPConsumeFail(params[0]);

                            break;
                        case 4: //Consume Success
                            CIAPConsumeSuccess(params[0]);

                            break;
                        default:
                            break;
                    }
                }
            });
        }

        //floating ball listener
        XlFloatingBall.getInstance(m_kActivity).setOnEventListener(new XlFloatingBall.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                // Only the hide event reaches native code; every other floating-ball event is
                // dropped.
                switch (_nEvent) {
                    case XlFloatingBall.FLOATBALL_EVENT_HIDE:
                        CFloatBallHideCallBack();

                        break;
                    default:
                        break;
                }
            }
        });

        //Patch timestamp
        m_nPatchTimestamp = XlUtil.getTimeStampLong();

        //Friday
        m_kFridaySdk = new FridaySdk(m_kActivity);
        // The codes differ from the IAP handler's: here 1 is success and 2 is failure. A cancel
        // (3) only writes the cancel log and tells native code nothing, and a failure writes no
        // cancel log.
        m_kFridaySdk.setOnEventListener(new FridaySdk.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                switch (_nEvent) {
                    case 1: //Purchase Success
                        EventLog_purchase_successpayment();
                        CIAPPurchaseSuccess(params[0], params[1]);
                        break;
                    case 2: //Purchase Fail
                        CIAPPurchaseFail(params[0]);
                        break;
                    case 3: //Purchase Cancelled
                        EventLog_purchase_cancelpayment();
                        break;
                    default:
                        break;
                }
            }
        });


        //Init Push
        XlPushMgr.init(m_kActivity);

        Log.i(TAG, "XLSDK Init End");
    }

    /**
     * Returns false before Init, since there is no activity to query, and for any status other
     * than SUCCESS, including ones the user could resolve by updating.
     */
    public static boolean hasGooglePlayServices() {
        boolean bRet = false;
        if (m_kActivity != null) {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_kActivity);
            if (resultCode != ConnectionResult.SUCCESS) {
                Log.d(TAG, "No Google Play Service!");
            } else {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * The same id that JniInit passes to CInit.
     */
    public static String getDeviceID() {
        return XlUtil.getDeviceID();
    }

    /**
     * Every non-null handler sees every result, whatever the request code. Nothing is forwarded
     * before Init.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_kActivity != null) {
            Log.i(TAG, "onActivityResult! requestCode:" + requestCode + " resultCode:" + resultCode);
            if (m_xlAPI != null)
                m_xlAPI.onActivityResult(requestCode, resultCode, data);
            if (m_kIAPHandler != null)
                m_kIAPHandler.onActivityResult(requestCode, resultCode, data);
            if (m_FacebookHandler != null)
                m_FacebookHandler.onActivityResult(requestCode, resultCode, data);
            if (m_kFridaySdk != null)
                m_kFridaySdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only logs; no subsystem is told about start.
     */
    public static void onStart() {
        if (m_kActivity != null) {
            Log.i(TAG, "onStart");
        }
    }

    /**
     * Only logs; no subsystem is told about stop.
     */
    public static void onStop() {
        if (m_kActivity != null) {
            Log.i(TAG, "onStop");
        }
    }

    public static void onPause() {
        if (m_kActivity != null) {
            Log.i(TAG, "onPause");
        }

    }

    /**
     * Besides logging, only the IAP handler gets resume. Native code is told of resume separately,
     * through OnLifeCycleResult.
     */
    public static void onResume() {
        if (m_kActivity != null) {
            Log.i(TAG, "onResume");
            if (m_kIAPHandler != null)
                m_kIAPHandler.onResume();

        }
    }

    /**
     * Null means not registered. Only the instance created by Inits is used, through m_JXLSDKMgr.
     */
    NetworkStateReceiver m_NetTypeReceiver;
    /**
     * Registers for connectivity changes, Wi-Fi RSSI changes and cellular signal-strength changes.
     * Each one is created only when its field is null, so repeated calls do not register twice.
     * SetNetworkStateListener calls this on the UI thread.
     */
    public void onRegisterNetworkReceiver() {
        if (m_kActivity != null) {
            if (m_NetTypeReceiver == null) {
                m_NetTypeReceiver = new NetworkStateReceiver();
                IntentFilter filter=new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction("android.net.wifi.RSSI_CHANGED");
                m_kActivity.registerReceiver(m_NetTypeReceiver, filter);
            }
            if (m_PhoneStateListener == null) {
                m_PhoneStateListener = new CPhoneStateListener();
                TelephonyManager tlm= (TelephonyManager) m_kActivity.getSystemService(m_kActivity.TELEPHONY_SERVICE);
                tlm.listen(m_PhoneStateListener ,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
    }

    /**
     * Undoes each registration and nulls its field, so a later register call starts over. With
     * nothing registered it does nothing.
     */
    public void onUnregisterNetworkReceiver() {
        if (m_kActivity != null) {
            if (m_NetTypeReceiver != null) {
                m_kActivity.unregisterReceiver(m_NetTypeReceiver);
                m_NetTypeReceiver = null;
            }
            if (m_PhoneStateListener != null) {
                TelephonyManager tlm= (TelephonyManager) m_kActivity.getSystemService(m_kActivity.TELEPHONY_SERVICE);
                tlm.listen(m_PhoneStateListener ,PhoneStateListener.LISTEN_NONE);
                m_PhoneStateListener = null;
            }
        }
    }

    /**
     * Tears down the web views, logging and IAP, then unregisters the network listeners.
     * m_kActivity is not cleared; the next Init accepts a new activity because the old one reports
     * isDestroyed.
     */
    public static void onDestroy(Activity _ac) {
        if (_ac != null) {
            XlFloatWebViewActivity.onDestroy(_ac);

            XlFirstViewAPI.onDestroy(_ac);
            Log.i(TAG, "onDestroy");

            XlHttpLog.Shutdown();

            if (m_kIAPHandler != null) {
                m_kIAPHandler.onDestroy();
            }
            if (m_JXLSDKMgr != null) {
                m_JXLSDKMgr.onUnregisterNetworkReceiver();
            }
        }
    }

    /**
     * Runs first in Inits, so native code has the device id before any other callback.
     */
    public static void JniInit() {
        CInit(XlUtil.getDeviceID());
    }

    /**
     * LC_RESUME always reaches native code. LC_PAUSE does only when no login result arrived since
     * the last pause, and every pause clears the flag. Example: login result, then pause, sends no
     * CNotifyPause; a second pause does send it.
     */
    public static void OnLifeCycleResult(int _nResult) {
        switch (_nResult) {
            case XlAccountAPI.LC_RESUME:
                CNotifyResume();

                break;
            case XlAccountAPI.LC_PAUSE:
                if(m_bLoginResult == false)
                    CNotifyPause();

                m_bLoginResult = false;
                break;
        }
    }

    /**
     * The flag is set for any result, so even a failed login hides the next pause. On success
     * native code gets the user id and a JSON with token and default_server; other results send
     * nothing.
     */
    public static void OnLoginResult(int _nResult) {
        m_bLoginResult = true;
        switch (_nResult) {
            case XlAccountAPI.LOGIN_SUCCEEDED:
                JSONObject json = new JSONObject();
                try {
                    json.put("token", XlAccountAPI.GetToken());
                    json.put("default_server", XlAccountAPI.GetDefaultServer());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CGetLoginData(XlAccountAPI.GetUserID(),json.toString());

                // Logged after native code has the login data; failed logins produce no event
                // here.
                XlHttpLog.XlEvent_LoginSuccessToGame();

                break;
            default:
                break;
        }
    }

    /**
     * Turns each account-creation source into one label (create, facebook, fast, google or
     * twitter) and sends that label to Facebook app events, AppsFlyer, XlHttpLog and Firebase.
     * Unknown statuses send nothing.
     */
    public static void OnFirstRegisterResult(int _nResult) {
        switch (_nResult) {
            case XlAccountAPI.CREATE_STATUS_ACCOUNT:
                JFBAppEvent.FBEventAccountMakeOk("create");
                AppsFlyer.AppsFlyerEventAccountMakeOk("create");
                XlHttpLog.XlEvent_AccountMakeOk("create");
                Firebase.EventAccountMakeOk("create");
                break;
            case XlAccountAPI.CREATE_STATUS_FACEBOOK:
                JFBAppEvent.FBEventAccountMakeOk("facebook");
                AppsFlyer.AppsFlyerEventAccountMakeOk("facebook");
                XlHttpLog.XlEvent_AccountMakeOk("facebook");
                Firebase.EventAccountMakeOk("facebook");
                break;
            case XlAccountAPI.CREATE_STATUS_ID:
                JFBAppEvent.FBEventAccountMakeOk("fast");
                AppsFlyer.AppsFlyerEventAccountMakeOk("fast");
                XlHttpLog.XlEvent_AccountMakeOk("fast");
                Firebase.EventAccountMakeOk("fast");
                break;
            case XlAccountAPI.CREATE_STATUS_GOOGLEPLUS:
                JFBAppEvent.FBEventAccountMakeOk("google");
                AppsFlyer.AppsFlyerEventAccountMakeOk("google");
                XlHttpLog.XlEvent_AccountMakeOk("google");
                Firebase.EventAccountMakeOk("google");
                break;
            case XlAccountAPI.CREATE_STATUS_TWITTER:
                JFBAppEvent.FBEventAccountMakeOk("twitter");
                AppsFlyer.AppsFlyerEventAccountMakeOk("twitter");
                XlHttpLog.XlEvent_AccountMakeOk("twitter");
                Firebase.EventAccountMakeOk("twitter");
                break;
        }
    }

    /**
     * Builds a VIEW intent for the given base with the package name as the id query parameter. For
     * example, base base/x and package a.b give base/x?id=a.b. Needs m_kActivity to be set.
     */
    private static Intent rateIntent(String _kUrl)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", _kUrl,  m_kActivity.getPackageName() )));
        return intent;
    }

    /**
     * Returns 0 before Init. Otherwise it returns the XlUtil code, where the receiver below treats
     * 1 as Wi-Fi and 2 to 4 as mobile.
     */
    public static int GetNetworkType() {
        return m_kActivity == null ? 0 : XlUtil.GetNetworkType(m_kActivity);
    }

    /**
     * Switches the network listeners on or off through the instance from Inits, posted to the UI
     * thread; before Init it does nothing. State changes then arrive asynchronously through
     * CNetworkStateCB.
     */
    public static void SetNetworkStateListener(final boolean _bEnable) {
        if (m_kActivity != null && m_JXLSDKMgr != null) {
            m_kActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(_bEnable)
                        m_JXLSDKMgr.onRegisterNetworkReceiver();
                    else
                        m_JXLSDKMgr.onUnregisterNetworkReceiver();
                }
            });
        }
    }

    /**
     * Tries the store-app URI first and falls back to the web page only when no activity can
     * handle it. If the fallback fails too, the error is only logged.
     */
    public static void openStoreComment() {
        if (m_kActivity != null) {
            boolean bError = false;
            try { // 開啟其他支援的商店
                Intent intent = rateIntent("market://details");
                m_kActivity.startActivity(intent);
            } catch (ActivityNotFoundException ne) {
                bError = true;
                Log.e(TAG, ne.getLocalizedMessage());
            }
            if (bError) {
                try { // 沒有android market時開啟網頁
                    Intent intent = rateIntent("https://play.google.com/store/apps/details");
                    m_kActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Replaces the shared agree view's listener before every show, so only the latest one is
     * active. Only the OK event reaches native code.
     */
    public static void OnShowAgreeView() {
        if (m_kActivity != null) {
            XlAgreeView.getInstance(m_kActivity).setOnEventListener(new XlAgreeView.OnEventListener() {
                @Override
                public void onEventCall(int _nEvent, String... params) {
                    switch (_nEvent) {
                        case XlAgreeView.AGREEVIEW_EVENT_OK:
                            CAgreeViewOKCB();
                            break;
                        default:
                            break;
                    }
                }
            });
            XlAgreeView.getInstance(m_kActivity).showAgreeView();
        }
    }

    /**
     * Schedules a local notification from separate date, hour and minute strings, whose format
     * XlPushMgr defines.
     */
    public static void LocalPushAdd(int _nPushID, String _kTitle, String _kContent, String _kDate, String _kHour, String _kMin, boolean _bDaily)
    {
        if (m_kActivity != null)
            XlPushMgr.setPush(m_kActivity, _nPushID, _kTitle, _kContent, _kDate, _kHour, _kMin, _bDaily);
    }

    /**
     * The timestamp string is in seconds and is converted to milliseconds, e.g. 90 becomes 90000.
     * A non-numeric string throws NumberFormatException to the caller.
     */
    public static void LocalPushAdd(int _nPushID, String _kTitle, String _kContent, String _kTimestamp, boolean _bDaily)
    {
        if (m_kActivity != null) {
            long timestamp = Long.parseLong(_kTimestamp);
            XlPushMgr.setPush(m_kActivity, _nPushID, _kTitle, _kContent, timestamp * 1000, _bDaily);
        }
    }

    public static void LocalPushClear(int _nPushID)
    {
        if (m_kActivity != null)
            XlPushMgr.cancelPush(m_kActivity, _nPushID);
    }

    public static void LocalPushClearAll()
    {
        if (m_kActivity != null)
            XlPushMgr.cancelAllPush(m_kActivity);
    }

    /**
     * Updates both the Firebase push registration and the local switch that IsPushEnable reads
     * back.
     */
    public static void OnEnablePush()
    {
        if (m_kActivity != null)
        {
            Firebase.EnablePushAndSentToServer();
            XlPushMgr.OnPushSwitch(m_kActivity, true);
        }
    }

    public static void OnDisablePush()
    {
        if (m_kActivity != null)
        {
            Firebase.DisablePushAndSentToServer();
            XlPushMgr.OnPushSwitch(m_kActivity, false);
        }
    }

    /**
     * Returns false before Init; otherwise returns the switch last set by OnEnablePush or
     * OnDisablePush.
     */
    public static boolean IsPushEnable() {
        return m_kActivity == null ? false : XlPushMgr.getPushSwitch(m_kActivity);
    }

    public static void OnShowPayRuleView() {
        if (m_kActivity != null) {
            XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("payrule"));
        }
    }

    /**
     * Uses the static login entry; the outcome arrives later through the login listener and
     * OnLoginResult.
     */
    public static void OnLogin() {
        if (m_kActivity != null) {

            XlAccountAPI.Login();
        }
    }

    public static void OnAutoLogin() {
        if (m_kActivity != null) {
            m_xlAPI.AutoLogin();
        }
    }

    public static void OnLogout() {
        if (m_kActivity != null) {
            XlAccountAPI.Logout();
        }
    }

    /**
     * Stores character id, server id and server name on the account API. The account id is only
     * logged, never stored.
     */
    public static void OnCallGameStart(String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName) {
        if (m_kActivity != null) {
            Log.d(TAG, "OnCallGameStart! aid:" + _kAccountID + " cid:" + _kCharacterID + " sid:" + _kServerID + " sname:" + _kServerName);
            m_xlAPI.SetCharid(_kCharacterID);
            m_xlAPI.SetWorldid(_kServerID);
            m_xlAPI.SetWorldName(_kServerName);

        }
    }

    /**
     * The extra JSON is accepted but ignored; the call behaves exactly like the four-argument
     * version.
     */
    public static void OnCallGameStart(String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName, String _kOtherJson) {
        if (m_kActivity != null) {
            OnCallGameStart(_kAccountID, _kCharacterID, _kServerID, _kServerName);
        }
    }

    /**
     * Overwrites the stored character and server ids with the numeric arguments, then builds the
     * deposit URL. The sig is the MD5 of a fixed prefix, appid, user id, the literal 1, server id,
     * character id and a fixed suffix, in that order. For example, cid 7 and worldid 3 put 3
     * before 7 in the hashed text.
     */
    public static void OpenDeposit(int cid, int worldid)
    {
        if (m_kActivity != null) {

            String chid = ""+cid;
            String sid = ""+worldid;
            m_xlAPI.SetCharid(chid);
            m_xlAPI.SetWorldid(sid);

            String Url = "http://store.example/store/game_select_in.php?";
            Url += "appid="+ XlAccountAPI.GetAppid();
            Url += "&aid="+ XlAccountAPI.GetUserID()+"&sg=1";
            Url += "&sid="+ sid;
            Url += "&cid="+ chid;
            String sig = XlUtil.getMD5("m2"+ XlAccountAPI.GetAppid() + XlAccountAPI.GetUserID() +"1" + sid + chid + "gv");
            Url += "&sig="+ sig;
            m_xlAPI.OpenDeposite(Url);
        }
    }

    public static void OpenWebView(String url)
    {
        if (m_kActivity != null) {
            XlAccountAPI.OpenWebView(url);
        }
    }

    public static boolean IsFloatingBallShow() {
        return XlFloatingBall.getInstance(m_kActivity).isFloatBallShow();
    }

    /**
     * Visibility and position codes go to the floating ball unchanged.
     */
    public static void ShowFloatingBall(final int _nVisible, final int _nPos) {
        if (m_kActivity != null) {
            Log.i(TAG, "ShowFloatingBall called!");
            XlFloatingBall.getInstance(m_kActivity).setFloatBallVisible(_nVisible, _nPos);
        }
    }

    public static void SetSubmittal( int _nSubmittal ) {
        if( m_kActivity != null ) {
            m_xlAPI.SetSubmittal(_nSubmittal);
        }
    }

    /**
     * The three FirstView entry points differ only in the group string they pass: default, patched
     * or logined.
     */
    public static void FirstView() {
        if (m_kActivity != null) {
            Log.i(TAG, "FirstView called!");
            m_xlAPI.OpenFirstViewActivity("default");
        }
    }

    public static void FirstViewPatched() {
        if (m_kActivity != null) {
            Log.i(TAG, "FirstViewPatched called!");
            m_xlAPI.OpenFirstViewActivity("patched");
        }
    }

    public static void FirstViewLogined() {
        if(m_kActivity != null) {
            Log.i(TAG, "FirstViewLogined called!");
            m_xlAPI.OpenFirstViewActivity("logined");
        }
    }

    /**
     * Replaces the Facebook handler's single listener with one that passes only the FBLogin event
     * to native code. A later SendFBInvite replaces it again.
     */
    public static void FBLogin() {
        if (m_kActivity != null) {
            m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {
                @Override
                public void onEventCall(String event, Object... params) {
                    if (event.contentEquals("FBLogin")) //Facebook login
                    {
                        CGetFBLogined();
                    }
                }
            });
            m_FacebookHandler.Login();
        }
    }

    /**
     * Native code is told of the logout right after the handler call, without waiting for any
     * confirmation.
     */
    public static void FBLogout() {
        if (m_kActivity != null) {
            m_FacebookHandler.LogOut();
            CGetFBLogout();
        }
    }

    /**
     * Expects title:message. When not logged in, it starts a login instead and does not queue the
     * invite, so the caller must send again after CGetFBLogined. Data with fewer than two parts is
     * ignored, and text after a second colon is dropped: Hi:Join:now sends title Hi and message
     * Join.
     */
    public static void SendFBInvite(String _kData) {
        if (m_kActivity != null) {
            if (!IsFBLogined()) {
                FBLogin(); //if not logined then login first
            } else {
                String[] list = _kData.split(":");
                if (list.length >= 2) {
                    String title = list[0];
                    String message = list[1];
                    m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {
                        @Override
                        public void onEventCall(String event, Object... params) {
                            if (event.contentEquals("FBInviteData")) //Facebook invite success then get data
                            {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Joins the String params with no separator and skips non-strings;
                                // for example, 12 and 34 become 1234.
                                for (Object param : params) {
                                    if (param instanceof String)
                                        stringBuilder.append(param);
                                }
                                String fbIDs = stringBuilder.toString();
                                Log.i(TAG, "SendFBInvite=" + fbIDs);
                                CGetFBInviteData(fbIDs);
                            }
                        }
                    });
                    m_FacebookHandler.AppInvitesRequest(title, message);
                }
            }
        }
    }

    /**
     * Returns false before Init; otherwise asks the Facebook handler.
     */
    public static boolean IsFBLogined() {
        return m_kActivity == null ? false : m_FacebookHandler.isLogin();
    }

    /**
     * A null or empty remark becomes an empty JSON object. A remark that is not valid JSON is
     * dropped with a stack trace, and nothing is logged.
     */
    public static void printGameEventLog(int _nEventID, String _kRemark) {
        if (m_kActivity != null) {
            try {
                String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark;
                JSONObject json = new JSONObject(s);
                XlHttpLog.OnEventLog(_nEventID, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the XlHttpLog record, the colon-separated platform list picks extra targets: 1 is
     * Facebook app events, 2 is Firebase, 3 is AppsFlyer. Unknown codes are skipped and a repeated
     * code sends twice; 1:3 goes to Facebook and AppsFlyer. A null platform string throws
     * NullPointerException, which the JSONException handler does not catch.
     */
    public static void printGameEventLog(int _nEventID, String _kRemark, String _kLogPlatform) {
        if (m_kActivity != null) {
            try {
                String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark;
                JSONObject json = new JSONObject(s);
                XlHttpLog.OnEventLog(_nEventID, json);

                String[] list = _kLogPlatform.split(":");
                for (int i = 0; i < list.length; i++) {
                    switch (list[i]) {
                        case "1":
                            JFBAppEvent.FBEvent("" + _nEventID, json);
                            break;
                        case "2":
                            Firebase.logEvent("" + _nEventID, json);
                            break;
                        case "3":
                            AppsFlyer.AppsFlyerEvent("" + _nEventID, json);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the int version, but the event id is a string passed to XlHttpLog as is.
     */
    public static void printGameEventLog(String _kEventID, String _kRemark) {
        if (m_kActivity != null) {
            try {
                String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark;
                JSONObject json = new JSONObject(s);
                XlHttpLog.OnEventLog(_kEventID, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same platform routing as the int version, except the string id goes to each SDK unchanged
     * instead of being converted from a number.
     */
    public static void printGameEventLog(String _kEventID, String _kRemark, String _kLogPlatform) {
        if (m_kActivity != null) {
            try {
                String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark;
                JSONObject json = new JSONObject(s);
                XlHttpLog.OnEventLog(_kEventID, json);

                String[] list = _kLogPlatform.split(":");
                for (int i = 0; i < list.length; i++) {
                    switch (list[i]) {
                        case "1":
                            JFBAppEvent.FBEvent(_kEventID, json);
                            break;
                        case "2":
                            Firebase.logEvent(_kEventID, json);
                            break;
                        case "3":
                            AppsFlyer.AppsFlyerEvent(_kEventID, json);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed XlHttpLog ids for the entry funnel: 3 tap to start, 15 announcement, 16 server list,
     * 17 server select, 18 enter world, 19 character list, 20 create click, 21 create success, 24
     * main scene. Events without fields send null.
     */
    public static void EventLog_TapToStart() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(3, null);
        }
    }

    public static void EventLog_ShowAnnounce() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(15, null);
        }
    }

    public static void EventLog_ShowServerList() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(16, null);
        }
    }

    public static void EventLog_SelectServer() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(17, null);
        }
    }

    /**
     * The server id is recorded under serverid, as given.
     */
    public static void EventLog_ClickEnterWorld(String serverID) {
        if (m_kActivity != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("serverid", serverID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(18, json);
        }
    }

    /**
     * Besides event 19, reports a character-creation attempt to Facebook, AppsFlyer and Firebase.
     */
    public static void EventLog_GetCharacterList() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(19, null);
            JFBAppEvent.FBEventCharacterMakeTry();
            AppsFlyer.AppsFlyerEventCharacterMakeTry();
            Firebase.EventCharacterMakeTry();
        }
    }

    public static void EventLog_ClickCreateCharacter() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(20, null);
        }
    }

    /**
     * The race type goes to the three SDKs. XlHttpLog also gets the head portrait value.
     */
    public static void EventLog_CreateCharacterSucceed(String _kRacetype, String _kHeadPortrait) {
        if (m_kActivity != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("racetype", _kRacetype);
                json.put("headPortrait", _kHeadPortrait);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(21, json);
            JFBAppEvent.FBEventCharacterMakeOk(_kRacetype);
            AppsFlyer.AppsFlyerEventCharacterMakeOk(_kRacetype);
            Firebase.EventCharacterMakeOk(_kRacetype);
        }
    }

    public static void EventLog_EnterMainScene() {
        if (m_kActivity != null) {
            XlHttpLog.OnEventLog(24, null);
        }
    }

    /**
     * Does nothing beyond the activity check, and neither does its complete counterpart. Tutorial
     * reporting goes through the xlTutorial variants.
     */
    public static void EventLog_tutorial_begin(String _pcTutoID) {
        if (m_kActivity != null) {
        }
    }

    public static void EventLog_tutorial_complete(String _pcTutoID) {
        if (m_kActivity != null) {
        }
    }

    /**
     * The tutorial id goes unchanged to AppsFlyer, Facebook and Firebase.
     */
    public static void EventLog_xlTutorial_begin(String _pcTutoID) {
        if (m_kActivity != null) {
            AppsFlyer.xlAppsFlyerEventBeginTutorial(_pcTutoID);
            JFBAppEvent.FBEventBeginTutorial(_pcTutoID);
            Firebase.EventBeginTutorial(_pcTutoID);
        }
    }

    public static void EventLog_xlTutorial_complete(String _pcTutoID) {
        if (m_kActivity != null) {
            AppsFlyer.xlAppsFlyerEventCompletedTutorial(_pcTutoID);
            JFBAppEvent.FBEventCompletedTutorial(_pcTutoID);
            Firebase.EventCompletedTutorial(_pcTutoID);
        }
    }

    /**
     * The level is sent as its decimal string, e.g. 12 becomes 12.
     */
    public static void EventLog_levelup(int _nLv) {
        if (m_kActivity != null) {
            AppsFlyer.AppsFlyerEventAchievedLevel(Integer.toString(_nLv));
            JFBAppEvent.FBEventAchievedLevel(Integer.toString(_nLv));
            Firebase.EventAchievedLevel(Integer.toString(_nLv));
        }
    }

    /**
     * Data is a gem event id and an item id separated by a colon; with fewer than two parts
     * nothing is reported anywhere.
     */
    public static void EventLog_SpentCredits(int _nGem, String _kData) {
        if (m_kActivity != null) {
            String[] list = _kData.split(":");
            if (list.length >= 2) {
                String kGemEventID = list[0];
                String kItemID = list[1];
                JFBAppEvent.FBEventSpentCredits(_nGem, kGemEventID, kItemID);
                Firebase.EventSpendCredits(_nGem, kGemEventID, kItemID);
                AppsFlyer.AppsFlyerEventSpentCredits(_nGem, kGemEventID, kItemID);
            }
        }
    }

    /**
     * Reads, increments and commits the counter synchronously, then returns the new value; the
     * first call on fresh storage returns 1. Before Init it returns 0 and leaves storage alone.
     */
    public static long GetAndIncreaseTid()
    {
        long nTid = 0;
        if (m_kActivity != null) {
            SharedPreferences prefs = m_kActivity.getSharedPreferences("xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            nTid = prefs.getLong("tid", 0) + 1;
            editor.putLong("tid", nTid);
            editor.commit();
        }
        return nTid;
    }


    /**
     * Reads without changing, so the checkout, payment and result logs that follow a showlist
     * share that showlist's id.
     */
    public static long GetTid()
    {
        if (m_kActivity != null) {
            SharedPreferences prefs = m_kActivity.getSharedPreferences("xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
            return prefs.getLong("tid", 0);
        }
        return 0;
    }

    /**
     * Event 900 starts a purchase session with a new transaction id, which every later purchase
     * log carries until the next showlist. Example: stored tid 4 makes this log and store 5.
     */
    public static void EventLog_purchase_showlist(String _kFrom)
    {
        if (m_kActivity != null) {
            //HttpLog
            JSONObject json = new JSONObject();
            try {
                json.put("tid", GetAndIncreaseTid());
                json.put("from", _kFrom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(900, json);
        }
    }

    /**
     * Event 901. Data is product id and currency separated by a colon; the product id is also kept
     * for the payment-stage logs. With fewer than two parts nothing is logged and the kept product
     * stays unchanged.
     */
    public static void EventLog_purchase_checkout(float  _fPrice, String  _kData)
    {
        if (m_kActivity != null) {
            String[] list = _kData.split(":");
            if (list.length >= 2)
            {
                String kIAPID = list[0];
                String kCurrency = list[1];
                AppsFlyer.AppsFlyerEventInitiatedCheckOut( _fPrice, kIAPID, kCurrency);
                JFBAppEvent.FBEventInitiatedCheckOut( _fPrice, kIAPID, kCurrency);
                Firebase.EventInitiatedCheckOut( _fPrice, kIAPID, kCurrency);

                //XLHttpLog
                JSONObject json = new JSONObject();
                try {
                    json.put("tid", GetTid());
                    json.put("productid", kIAPID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                XlHttpLog.OnEventLog(901, json);

                m_kIapIdTemp = kIAPID;
            }
        }
    }

    /**
     * Event 902, written by each OrderStart before the purchase begins; it also notifies the three
     * analytics SDKs.
     */
    public static void EventLog_purchase_callpayment()
    {
        if (m_kActivity != null) {
            //HttpLog
            JSONObject json = new JSONObject();
            try {
                json.put("tid", GetTid());
                json.put("productid", m_kIapIdTemp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(902, json);

            //Third-Party Log
            AppsFlyer.AppsFlyerEventPaymentInfo();
            JFBAppEvent.FBEventPaymentInfo();
            Firebase.EventPaymentInfo();
        }
    }

    /**
     * Event 903, written on web-pay failure, on an IAP -1005 failure and on a Friday cancel.
     */
    public static void EventLog_purchase_cancelpayment()
    {
        if (m_kActivity != null) {
            //HttpLog
            JSONObject json = new JSONObject();
            try {
                json.put("tid", GetTid());
                json.put("productid", m_kIapIdTemp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(903, json);
        }
    }

    /**
     * Event 904, written by all three payment paths' success callbacks before native code is told.
     */
    public static void EventLog_purchase_successpayment()
    {
        if (m_kActivity != null) {
            //HttpLog
            JSONObject json = new JSONObject();
            try {
                json.put("tid", GetTid());
                json.put("productid", m_kIapIdTemp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(904, json);
        }
    }

    /**
     * Event 905. Unlike the success log, it takes the product id from its own data argument rather
     * than from the kept id.
     */
    public static void EventLog_purchase_complete(float  _fPrice, String  _kData)
    {
        if (m_kActivity != null) {
            String[] list = _kData.split(":");
            if (list.length >= 2)
            {
                String kIAPID = list[0];
                String kCurrency = list[1];
                AppsFlyer.AppsFlyerEventPayment( _fPrice, kIAPID, kCurrency);
                JFBAppEvent.FBEventPurchased( _fPrice, kIAPID, kCurrency);
                Firebase.EventPayment( _fPrice, kIAPID, kCurrency);

                JSONObject json = new JSONObject();
                try {
                    json.put("tid", GetTid());
                    json.put("productid", kIAPID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                XlHttpLog.OnEventLog(905, json);
            }
        }
    }

    /**
     * Event 101. It also restarts the patch timer that EventLog_patch_end reads; because Inits
     * sets the timer too, an end without a start measures from initialization.
     */
    public static void EventLog_patch_start(String _kPatchType)
    {
        if (m_kActivity != null)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("flow", _kPatchType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            XlHttpLog.OnEventLog(101, json);

            //set latest timestamp
            m_nPatchTimestamp = XlUtil.getTimeStampLong();
        }
    }

    /**
     * Event 102. The type, file name and error kind are recorded as given.
     */
    public static void EventLog_patch_error(String _kPatchType, String _kFileName, String _kErrorType)
    {
        if (m_kActivity != null)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("flow", _kPatchType);
                json.put("filename", _kFileName);
                json.put("type", _kErrorType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XlHttpLog.OnEventLog(102, json);
        }
    }

    /**
     * Event 109. during is the difference in XlUtil.getTimeStampLong units since the last start or
     * Init, e.g. 12000 then 15500 gives 3500. Count and size are sent as strings.
     */
    public static void EventLog_patch_end(String _kPatchType, String _kCount, String _kSize)
    {
        if (m_kActivity != null) {
            long nDuring =  XlUtil.getTimeStampLong() - m_nPatchTimestamp;
            JSONObject json = new JSONObject();
            try {
                json.put("flow", _kPatchType);
                json.put("count", _kCount);
                json.put("size", _kSize);
                json.put("during", nDuring);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            XlHttpLog.OnEventLog(109, json);
        }
    }

    /**
     * Resets the shared age view's listener and shows it. A quota event forwards its key and value
     * to native code; other events are ignored.
     */
    public static void OnShowAgeView(final String _payChannel, final String _productId, final String _Level) {
        if (m_kActivity != null) {
            XlAgeView.getInstance(m_kActivity).setOnEventListener(new XlAgeView.OnEventListener() {
                @Override
                public void onEventCall(int _nEvent, String... params) {
                    switch (_nEvent) {
                        case XlAgeView.AGEVIEW_EVENT_GETQUOTA:
                            CAgeViewQuotaCB(params[0], params[1]);
                            break;
                        default:
                            break;
                    }
                }
            });
            XlAgeView.getInstance(m_kActivity).showAgeView(_payChannel, _productId, _Level);
        }
    }

    /**
     * Returns false with no logging if Init has not run, Play services were unavailable, or the
     * IAP handler found no Google account. On true the payment-stage log comes first, and the
     * result arrives later through the IAP listener.
     */
    public static boolean IAP_OrderStart(String _kItem, String _kPayload)
    {
        if (m_kActivity != null && m_kIAPHandler != null && m_kIAPHandler.bHasGoogleAccount) {
            EventLog_purchase_callpayment();
            Log.d(TAG, String.format("IAP_OrderStart product: %s payload: %s", _kItem, _kPayload));
            m_kIAPHandler.PurchaseItem(_kItem, _kPayload);
            return true;
        }
        return false;
    }

    /**
     * Consumes the item; the outcome comes back as IAP listener event 3 or 4.
     */
    public static void IAP_OrderFinish(String _kItem, String _kPayload)
    {
        if (m_kActivity != null && m_kIAPHandler != null) {
            Log.d(TAG, String.format("IAP_OrderFinish product: %s payload: %s", _kItem, _kPayload));
            m_kIAPHandler.ConsumeItem(_kItem, _kPayload);
        }
    }

    public static void IAP_OrderRetry()
    {
        if (m_kActivity != null && m_kIAPHandler != null) {
            m_kIAPHandler.InventoryConsume();
        }
    }

    /**
     * Returns true whenever Init has run, since Inits always creates the Friday handler. The price
     * is passed through as given.
     */
    public static boolean FridayStore_OrderStart(String _kProductName, float _fPrice, String _kProductID, String _kPayload)
    {
        if (m_kActivity != null && m_kFridaySdk != null) {
            EventLog_purchase_callpayment();
            Log.d(TAG, String.format("FridayStore_OrderStart product: %s price: %f payload: %s", _kProductID, _fPrice, _kPayload));
            m_kFridaySdk.Buy(_kProductName, _fPrice, _kProductID, _kPayload);
            return true;
        }
        return false;
    }

    /**
     * Only logs; nothing is consumed or sent for Friday orders.
     */
    public static void FridayStore_OrderFinish(String _kProductID, String _kPayload)
    {
        if (m_kActivity != null && m_kFridaySdk != null) {
            Log.d(TAG, String.format("IAP_OrderFinish product: %s payload: %s", _kProductID, _kPayload));
        }
    }

    /**
     * Has no effect beyond its checks.
     */
    public static void FridayStore_OrderRetry()
    {
        if (m_kActivity != null && m_kFridaySdk != null) {
        }
    }

    /**
     * Builds the web payment URL from the payment redirect plus order key, product id, package
     * name, payload and product name. Only the payload and product name are URL-encoded. Returns
     * true whenever Init has run.
     */
    public static boolean Web_OrderStart(String _kProductName, String _kProductID, String _kPayload)
    {
        if (m_kActivity != null) {
            //HttpLog
            EventLog_purchase_callpayment();

            Log.d(TAG, String.format("Web_OrderStart Name: %s ID: %s payload: %s", _kProductName, _kProductID, _kPayload));
            String url = XlAccountAPI.getMobileRedirUrl("payment");
            url += "&order_key="+ XlWebPayData.getInst().m_xlOrderKey;
            url += "&productid=" + _kProductID;
            url += "&packagename=" + m_kActivity.getPackageName();
            // Encoding keeps & and = inside the payload from splitting the query; for example,
            // a=b&c becomes a%3Db%26c.
            url += "&payload=" + Uri.encode(_kPayload);
            url += "&productname=" + Uri.encode(_kProductName);
            m_xlAPI.OnWebPayStart(url);
            return true;
        }
        return false;
    }

    public static void Web_OrderFinish(String _kProductID, String _kPayload)
    {
        if (m_kActivity != null) {
            Log.d(TAG, String.format("Web_OrderFinish productID: %s payload: %s",  _kProductID, _kPayload));
            // Passes the finish to the account API; the product id and payload are only logged.
            m_xlAPI.OnWebPayFinish();
        }
    }

    public static void Web_OrderRetry()
    {
        if (m_kActivity != null) {
            Log.d(TAG, "Web_OrderRetry");
            m_xlAPI.OnWebPayRetry();
        }
    }

    public static void Web_OrderVerify()
    {
        if (m_kActivity != null) {
            Log.d(TAG, "Web_OrderVerify");
            m_xlAPI.OnWebPayVerify();
        }
    }

    /**
     * One shared dialog, where null means none is showing. Show, hide and message changes all
     * touch it only on the UI thread, so they do not race each other.
     */
    public static ProgressDialog m_ProgressDialog = null;
    //ShowLoadingProgress
    public static void ShowLoadingProgress(final String _msg) {
        if (m_kActivity != null) {
            m_kActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While a dialog is showing, a second show call is ignored along with its
                    // message; SetLoadingProgressMsg changes the text.
                    if (m_ProgressDialog == null) {
                        m_ProgressDialog = new ProgressDialog(m_kActivity, XlUtil.GetResourseIdByName(m_kActivity, "style", "xlRealTimeDialog"));
                        m_ProgressDialog.setMessage(_msg);

                        Window wd = m_ProgressDialog.getWindow();  // Get the dialog window
                        WindowManager.LayoutParams lp = wd.getAttributes();  // Get the parameters of the dialog window
                        // 0.8 leaves the window 80 percent opaque.
                        lp.alpha = 0.8f;  // Transparency
                        wd.setAttributes(lp);
                        // Cannot be cancelled, so only HideLoadingProgress closes it.
                        m_ProgressDialog.setCancelable(false);
                        m_ProgressDialog.show();
                    }
                }
            });
        }
    }

    public static void HideLoadingProgress() {
        if (m_kActivity != null) {
            m_kActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the field lets the next show build a new dialog.
                    if (m_ProgressDialog != null) {
                        m_ProgressDialog.dismiss();
                        m_ProgressDialog = null;
                    }
                }
            });
        }
    }

    public static void SetLoadingProgressMsg(final String _msg) {
        if (m_kActivity != null) {
            m_kActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no dialog showing this does nothing, and the text is not remembered for
                    // the next show.
                    if (m_ProgressDialog != null) {
                        m_ProgressDialog.setMessage(_msg);
                    }
                }
            });
        }
    }

    /**
     * Rereads the network type on every broadcast and ignores the intent's contents. Wi-Fi reports
     * XlUtil's Wi-Fi level. Types 2 to 4 report the cellular level cached by CPhoneStateListener,
     * which is 0 until it first fires. Any other type reports 0.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int nNetworkType = XlUtil.GetNetworkType(m_kActivity);
            switch(nNetworkType) {
                case 1: //Wifi
                    notifyNetworkState(nNetworkType, XlUtil.GetWifiSignalLevel(m_kActivity));
                    break;
                case 2:
                case 3:
                case 4:
                    //Implement at phone state listener
                    notifyNetworkState(nNetworkType, m_nMobileSignalStrength);
                    break;
                default:
                    notifyNetworkState(nNetworkType, 0);
                    break;
            }
        }
    }

    /**
     * The only path from both listeners to CNetworkStateCB.
     */
    void notifyNetworkState(int _nType, int _nSignal) {
        CNetworkStateCB(_nType, _nSignal);
    }

    /**
     * Refreshes the cached cellular level and notifies native code only on mobile types 2 to 4. On
     * Wi-Fi or with no network, the change is ignored and the cache keeps its old value.
     */
    private class CPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int nNetworkType = XlUtil.GetNetworkType(m_kActivity);
            switch(nNetworkType) {
                case 2:
                case 3:
                case 4:
                    try {
                        // getLevel is looked up by reflection as a declared method of the runtime
                        // class. If that fails, the exception is logged and the previous cached
                        // level is reported again.
                        Method method = signalStrength.getClass().getDeclaredMethod("getLevel");
                        m_nMobileSignalStrength = (Integer) method.invoke(signalStrength);
                    }catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }
                    notifyNetworkState(nNetworkType, m_nMobileSignalStrength);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Last cellular level read by CPhoneStateListener and shared with NetworkStateReceiver. It
     * starts at 0.
     */
    int m_nMobileSignalStrength = 0;
    CPhoneStateListener m_PhoneStateListener;

    /**
     * JNI entry points into the game library. Calling any of them before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    public static native void CInit(String _kDeviceID);
    public static native void CNotifyResume();
    public static native void CNotifyPause();
    public static native void CGetLoginData(String _kUserID, String _kJson);
    public static native void CFirstViewFinish(String _kGroup, int _nCloseCmd);

    public static native void CAgreeViewOKCB();

    public static native void CAgeViewQuotaCB(String _kKey, String _kValue);

    public static native void CFloatBallHideCallBack();

    /**
     * Carry receipt or message strings from the IAP, web-pay and Friday listeners unchanged.
     */
    public static native void CIAPConsumeFail(String _kReceipt);
    public static native void CIAPConsumeSuccess(String _kReceipt);
    public static native void CIAPPurchaseFail(String _kReceipt);
    public static native void CIAPPurchaseSuccess(String _kReceipt, String _kPayload);

    public static native void CGetFBInviteData(String _kFbIDs);

    public static native void CGetFBLogined();
    public static native void CGetFBLogout();

    /**
     * The type is the XlUtil network code. The signal is either the Wi-Fi level, the cached
     * cellular level, or 0 when there is no network.
     */
    public static native void CNetworkStateCB(int _nType, int _nRssi);

    /**
     * General channel for named events: login cancel and logout with empty data, and the web-pay
     * receipt check with the receipt.
     */
    public static native void COtherEvents(String _kEvent, String _kData);
}
