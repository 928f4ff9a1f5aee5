/*
 * Client-side account and web-payment layer for an Android app. It keeps the signed-in user's id,
 * account name and password in a private SharedPreferences file, builds signed GET URLs for the
 * server's "mobile.*" methods, and starts login, deposit, web-view and first-view activities for
 * result. Almost all state is static and reaches preferences only through the Activity handed to
 * the constructor, so until an instance exists the getters return "" or "0". Network replies
 * arrive through XlWebDataAsynTask callbacks and are passed on to the listener interfaces or to
 * OnEventListener under the EVENTCALL_* names. The host must forward its onActivityResult here, or
 * the login-in-progress flag stays set and first-view results are lost.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dalrovel.sdk.ibridge.Firebase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructing an instance rebinds the static Activity and m_Inst, so the most recently built
 * instance is the one whose listeners the static code and callbacks notify.
 */
public class XlAccountAPI {

	/// life cycle states.
	public static final int LC_CREATE = 1;
	public static final int LC_START = 2;
	public static final int LC_RESTART = 3;
	public static final int LC_RESUME = 4;
	public static final int LC_PAUSE = 5;
	public static final int LC_STOP = 6;
	public static final int LC_DESTROY = 7;
	
	/// login status for on login from outside.
	public static final int LOGIN_FAIL = -1;
	/**
	 * Within this class only LOGIN_SUCCEEDED is passed to the login listener; a failed AutoLogin
	 * shows an error dialog instead of calling the listener.
	 */
	public static final int LOGIN_SUCCEEDED = 0;

	/// enum of login status.
	public static final int LOGIN_STATUS_UNLOGIN = 0; ///<no login.
	/**
	 * These states are derived from which credentials are stored; see InitLoginStatus.
	 */
	public static final int LOGIN_STATUS_FASTLOGIN = 1; ///<fast login.
	public static final int LOGIN_STATUS_ACCOUNTLOGIN = 2; ///<account login.
	public static final int CREATE_STATUS_ACCOUNT = 0; ///<local account(no link to any other account).
	public static final int CREATE_STATUS_FACEBOOK = 1; ///<facebook account.
	public static final int CREATE_STATUS_ID = 2; ///<fast login account.
	public static final int CREATE_STATUS_GOOGLEPLUS = 3; ///<googleplus account.
	public static final int CREATE_STATUS_TWITTER = 4; ///<twitter account.

	/// enum of request code.
	public static final int LOGIN_REQUEST_CODE = 6001; ///<do login.
	public static final int CREATE_REQUEST_CODE = 6002; ///<do create account.
	public static final int RESULT_REQUEST_CODE = 6003; ///<do show result.
	public static final int FASTIN_REQUEST_CODE = 6004; ///<do fast login.
	public static final int LINK_REQUEST_CODE = 6005;   ///<do link any other account.
	/**
	 * LOGIN_REQUEST_CODE and LOGINED_REQUEST_CODE are the two codes whose results clear the
	 * login-in-progress flag in onActivityResult.
	 */
	public static final int LOGINED_REQUEST_CODE = 6006;   ///<do finish after login.
	public static final int DEPOSITE_REQUEST_CODE = 6007;   ///<do start deposite.
	public static final int WEBVIEW_REQUEST_CODE = 6008;    ///<do start webview
	/**
	 * The three first-view codes are chosen from the group name "default", "patched" or "logined"
	 * in OpenFirstViewActivity.
	 */
	public static final int FIRSTVIEW_REQUEST_CODE = 6009;  ///<do start firstview default
	public static final int FIRSTVIEW_PATCHED_REQUEST_CODE = 6010;  ///<do start firstview patched
	public static final int FIRSTVIEW_LOGINED_REQUEST_CODE = 6011;  ///<do start firstview logined

	/// login process listener.
	public interface OnLoginProcessListener {
		void onCompleted(int _nResult);
	}

	/// life cycle listener.
	public interface OnLifeCycleListener {
		void onCompleted(int _nResult);
	}

	/// register(create account) process listener.
	public interface OnRegiserProcessListener {
		void onCompleted(int _nResult);
	}

	//event call backs
	public final static String EVENTCALL_LOGIN_CANCEL = "login_cancel";

	/**
	 * Sent with two extra arguments, the group name and an int close command, which is 0 when
	 * nothing was shown.
	 */
	public final static String EVENTCALL_FIRSTVIEW_FINISH = "firstview_finish";
	/**
	 * Sent with no extra arguments, from ClearAccountData.
	 */
	public final static String EVENTCALL_LOGOUT_FINISH = "logout_finish";

	public interface OnEventListener {
		/**
		 * The objects array is the same varargs array given to notifyOnEventListener, so its
		 * length and order depend on the event name.
		 */
		void onEventCall(String eventtype, Object... objects);
	}

	/**
	 * Carries the raw pay_check response string, which is not parsed first.
	 */
	public final static String EVENTCALL_WEBPAY_CHECK_RECEIPT = "webpay_check_receipt";
	/**
	 * Carries the raw pay_unfinish response, sent only when XlWebPayData accepts it.
	 */
	public final static String EVENTCALL_WEBPAY_SUCCESS = "webpay_success";
	public final static String EVENTCALL_WEBPAY_FAIL = "webpay_fail";

	public final static String EVENTCALL_XPAY_GAEVENT = "xpay_ga_event";	

	/// enum of argument keys argument key enumeration.
	public static final int METHOD_ARGMENT_KEY_ID = 0; ///< (String)user id.
	public static final int METHOD_ARGMENT_KEY_ACCOUNT = 1; ///< (String)account name.
	public static final int METHOD_ARGMENT_KEY_PASSWORD = 2; ///< (String)password.
	public static final int METHOD_ARGMENT_KEY_NEW_PASSWORD = 3; ///< (String)new password.
	public static final int METHOD_ARGMENT_KEY_SOCIAL_PLATFORM = 4; ///< (String)social platform.
	public static final int METHOD_ARGMENT_KEY_FB_ID = 5; ///< (String)social id.
	public static final int METHOD_ARGMENT_KEY_SOCIAL_TOKEN = 6; ///< (String)social token.
	public static final int METHOD_ARGMENT_KEY_AUTHTIME = 15;   ///< (timestamp)current time stamp.
	public static final int METHOD_ARGMENT_KEY_LEVEL = 14;  ///< (int)level.
	public static final int METHOD_ARGMENT_KEY_PRODUCTID = 16;  ///< (String)product id.
	public static final int METHOD_ARGMENT_KEY_PACKNAME = 17;   ///< (String)package name.
	public static final int METHOD_ARGMENT_KEY_PPV1 = 18;
	public static final int METHOD_ARGMENT_KEY_ORDERKEY = 19;   ///<(String)order key.
	public static final int METHOD_ARGMENT_KEY_PAYMENT = 13;    ///<(int)payment.
	public static final int METHOD_ARGMENT_KEY_SOCIAL_ID = 12; ///<(String)social id.
	public static final int METHOD_ARGMENT_ACCOUNTID = 9;   ///<(String)Account id.
	public static final int METHOD_ARGMENT_TOKEN = 8;   ///<(String)token.
	public static final int METHOD_ARGMENT_TARGET = 7;  ///<(String)target name of redir method.
	public static final int METHOD_ARGMENT_CHARACTERID = 11;    //character id
	public static final int METHOD_ARGMENT_SERVERID = 10;   //server id

	/// enum of the mobile api method.
	public static final int METHOD_CREATE_ACCOUNT = 0; ///<create account by id and password.
	public static final int METHOD_CREATE_ACCOUNT_QUICKLY = 1; ///<fast create account by device id.
	public static final int METHOD_MAPPING = 2; ///<create account via 3rd party account(facebook, google+...etc).
	public static final int METHOD_LOGIN = 3; ///<login by id and password.
	public static final int METHOD_SOCIAL_LOGIN = 4; ///<login by social account id and social token.
	public static final int METHOD_FOLD = 5;    ///<get the default configure.
	public static final int METHOD_REDIR = 6;   ///<get any url by target.
	public static final int METHOD_PUSHTOKEN = 7;   ///<set the push token for push service.
	public static final int METHOD_SOCIAL_MAPPING = 8;  ///<map social account.
	public static final int METHOD_PAY_PREPARE = 9; ///<prepare a pay via web.
	public static final int METHOD_PAY_SUCCESS = 10;    ///<finish a pay via web.
	public static final int METHOD_PAY_UNFINISH = 11;   ///<get unfinished pay data (retry get receipt part).
	public static final int METHOD_PAY_CHECK = 12;  ///<do a check verify for pay.

	static final String m_kMethodid = "mobile";
	/**
	 * Indexed by the METHOD_* constants, and MakeURL prefixes "mobile." to the entry; for example
	 * METHOD_LOGIN is 3 and yields "mobile.account_login". A new method must be appended here with
	 * a constant equal to its position.
	 */
	static final String[] kMethod =
		{
			"create_account",
			"create_account_quickly",
			"create_account_mapping",
			"account_login",
			"social_login",
			"fold",
			"redir",
			"push_token",
			"social_mapping",
			"pay_prepare",
			"pay_success",
			"pay_unfinish",
			"pay_check",
		};
	/**
	 * Indexed by the METHOD_ARGMENT_* constants, so each constant must equal the position of its
	 * key here; for example METHOD_ARGMENT_KEY_AUTHTIME is 15 and picks "authtime", and
	 * METHOD_ARGMENT_SERVERID is 10 and picks "sid".
	 */
	static final String[] kArgKeys =
		{
			"id",
			"mid", 				///< account
			"pwd", 				///< password
			"new_pwd",
			"provider",		///< type of social
			"fbid", 				///< id of social
			"accesstoken",	///< token of social
			"target",
			"token",
			"aid",
			"sid",
			"cid",
			"socialid",
			"payment",
			"level",
			"authtime",
			"productId",
			"packageName",
			"ppv1",
			"orderkey",
		};

	/**
	 * Values passed as the "target" argument of getMobileRedirUrl.
	 */
	public static final String METHOD_REDIR_TARGET_NEWS = "news";               ///<(target)redir news
	public static final String METHOD_REDIR_TARGET_TWITTER = "twitter";     ///<(target)redir twitter page
	public static final String METHOD_REDIR_TARGET_FB = "fb";               ///<(target)redir facebook page
	public static final String METHOD_REDIR_TARGET_LOBI = "lobi";               ///<(target)redir lobi page
	public static final String METHOD_REDIR_TARGET_LICENSE = "license";     ///<(target)redir license page
	public static final String METHOD_REDIR_TARGET_AGREEMENT = "agreement"; ///<(target)redir agreement page
	public static final String METHOD_REDIR_TARGET_CS = "cs";               ///<(target)redir cs page
	public static final String METHOD_REDIR_TARGET_REPORT = "report";       ///<redir report page
	public static final String METHOD_REDIR_TARGET_PAYMENT = "payment";     ///<redir payment page
	public static final String METHOD_REDIR_TARGET_PAYRULE = "payrule";     ///<redir payrule page
	public static final String METHOD_REDIR_TARGET_PRIZE = "prize";         ///<redir prize page
	public static final String METHOD_REDIR_TARGET_WEB = "web";             ///<(target)redir arguments page
	public static final String METHOD_REDIR_TARGET_XPAY = "xpay";           ///<(target)redir xpay page
	
	static final String TAG = "XlAccountAPI";
	/**
	 * Name of the private preferences file holding the keys below. ClearAccountData empties the
	 * whole file, so the advertising id and the open-app flag are erased along with the
	 * credentials.
	 */
	static final String STORE_NAME = "xl_LoginSDK_Prefs";
	static final String USER_ID_KEY = "xlUserID";
	static final String USER_ACCOUNT_KEY = "xlUserAccount";
	static final String USER_PASSWORD_KEY = "xlUserPassword";
	static final String USER_OPEN_APP = "xlUserOpenApp";
	static final String USER_ADID_KEY = "xlADID";

	/**
	 * Maps the numeric key to its wire name and stores the value. An index outside 0..19 throws
	 * ArrayIndexOutOfBoundsException, and setting the same key twice keeps only the last value.
	 */
	public static void MakeArg(Map<String, String> _kArgs, int _nArgKey, String _kArgValue) {
		_kArgs.put(kArgKeys[_nArgKey], _kArgValue);
	}

	/**
	 * Static and set only by the constructor; every method that touches preferences or starts an
	 * activity checks it and does nothing, or returns a default, while it is null.
	 */
	static Activity m_Activity;
	public static ViewGroup m_ParentView = null;

	OnLoginProcessListener m_OnLoginProcessListener;
	OnLifeCycleListener m_OnLifeCycleListener;
	OnRegiserProcessListener m_OnRegiserProcessListener;
	OnEventListener m_OnEventListener = null;

	/**
	 * Lets static methods and anonymous callbacks reach the instance listeners; it is also set by
	 * the constructor.
	 */
	static XlAccountAPI m_Inst = null;
	/**
	 * Holds one of the LOGIN_STATUS_* values. It is derived from stored credentials at
	 * construction, and ClearAccountData resets it to LOGIN_STATUS_UNLOGIN.
	 */
	static int m_nLoginState;

	static String m_kAppid = "";
	static String m_kChannel = "";
	static String m_kCharid = "";
	static String m_kWorldid = "";
	static String m_kWorldName = "";
	/**
	 * Read from the "xlogin_secretkey" string resource in the constructor and appended only inside
	 * getHashKey.
	 */
	static String m_kSecretkey = "";
	static int m_nSubmittal = 0;
	static String m_Token = "";
	/**
	 * Raw string from the login response; IsShowAgeList turns it into an int.
	 */
	static String m_ShowAgeList = "";
	static String m_DefaultServer = "";
	/**
	 * Set by Login and AutoLogin to keep a second login from starting. It is cleared by the
	 * AutoLogin callback, by onActivityResult for the two login codes, and on the dialog path that
	 * finishes the Activity.
	 */
	static boolean m_bIsOnLogin = false;

	/**
	 * Replaced by SetAppid when a non-empty URL is given. OnWebPayVerify also posts to it
	 * directly.
	 */
	static String kBaseURL = "https://api.gamevendor.example/api/xl_api.php";
	static String m_kPlatform = "Android";
	/**
	 * Encoded with Uri.encode at class load, but Login re-encodes both values with URLEncoder. A
	 * model name containing a space is therefore sent with %20 before Login runs and with +
	 * afterwards.
	 */
	public static String kDeviceModel = Uri.encode(Build.MODEL);
	public static String kPlatform_ver = Uri.encode(Build.VERSION.RELEASE);

	/// MakeURL
	///build the api url with the common arguments, hash key and the given arguments.
	public static String MakeURL(int _nMethod, Map<String, String> _kArgs) {
		// Returns "" when there is no Activity or package manager, so callers must cope with an
		// empty URL. Otherwise the order is fixed: the method part, then the hash, then device and
		// platform fields, then the caller's arguments. Nothing after the hash is covered by it.
		String kURL;
		if (m_Activity != null && m_Activity.getPackageManager() != null) {
			kURL = kBaseURL;
			kURL += "?";
			kURL += "appid=";
			kURL += m_kAppid;
			kURL += "&method=";
			kURL += m_kMethodid;
			kURL += ".";
			kURL += kMethod[_nMethod];
			kURL += "&rp_data_type=json";
			//hash key is computed over the query built so far
			kURL += "&hashkey=" + getHashKey(kURL);
			// If encoding throws, the "&deviceid=" name has already been appended and stays with
			// no value.
			try {
				kURL += "&deviceid=";
				kURL += URLEncoder.encode(XlUtil.getDeviceID(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			kURL += "&appchannel=";
			kURL += m_kChannel;
			kURL += "&submittal=";
			kURL += m_nSubmittal;
			kURL += "&platform=";
			kURL += m_kPlatform;
			kURL += "&hardware=";
			kURL += kDeviceModel;
			kURL += "&platform_ver=";
			kURL += kPlatform_ver;
			// If the package is not found, "&appver=" is likewise left with no value.
			try {
				kURL += "&appver=";
				kURL += m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Logged before the caller's arguments are appended, so the log shows only the common
			// part.
			Log.i(TAG, "MakeURL: " + kURL);

			// A null map, as passed for the fold method, sends only the common fields. Values are
			// Uri-encoded but keys are not, and they follow HashMap iteration order, not insertion
			// order.
			if (_kArgs != null) {
				for (String kKey : _kArgs.keySet()) {
					kURL += "&";
					kURL += kKey;
					kURL += "=";
					kURL += Uri.encode(_kArgs.get(kKey));
				}
			}
		} else {
			kURL = "";
		}
		return kURL;
	}

	/// getMobileRedirUrl
	///@param _pkTarget target of redir method.
	public static String getMobileRedirUrl(String _pkTarget) {
		// Values come from stored preferences and static fields, so any that were never set are
		// sent as empty values.
		Map<String, String> kArgments = new HashMap<>();
		MakeArg(kArgments, METHOD_ARGMENT_TARGET, _pkTarget);
		MakeArg(kArgments, METHOD_ARGMENT_ACCOUNTID, GetUserID());
		MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
		MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
		MakeArg(kArgments, METHOD_ARGMENT_TOKEN, GetToken());
		return MakeURL(METHOD_REDIR, kArgments);
	}

	/**
	 * Returns the MD5 of the query plus "&secret=" and the secret key. For appid "12" and
	 * METHOD_FOLD, the hashed text is the base URL followed by
	 * "?appid=12&method=mobile.fold&rp_data_type=json&secret=" and the key.
	 */
	static String getHashKey(String _qs) {
		String value = _qs;
		value += "&secret=";
		value += m_kSecretkey;
		return XlUtil.getMD5(value);
	}

	public XlAccountAPI(Activity _ac) {
		// Must come first: retrieveAdvertisingID saves through m_Activity, and InitLoginStatus
		// reads preferences through it, so it would otherwise always see empty credentials.
		m_Activity = _ac;
		m_Inst = this;

		// Runs asynchronously, so GetADID can still return its "0" default while the first
		// requests go out.
		retrieveAdvertisingID(m_Activity);

		XlFileHandler.setAssetManager(_ac, "");

		InitLoginStatus();

		int secretkeyid = XlUtil.GetResourseIdByName(_ac, "string", "xlogin_secretkey");
		// When the resource is missing, the previously held key is kept.
		if (secretkeyid != 0) {
			m_kSecretkey = _ac.getResources().getString(secretkeyid);
		}

		int debugid = XlUtil.GetResourseIdByName(_ac, "string", "xldebug");
		if (debugid != 0) {
			// Only the exact text "1" enables debug logging; nothing here sets it back to false.
			if (_ac.getResources().getString(debugid).contentEquals("1")) {
				XlUtil.DEBUG_LOG = true;
			}
		}

		Log.d(TAG, "DEBUG_LOG : " + XlUtil.DEBUG_LOG);
	}

	public void setOnLoginProcessListener(OnLoginProcessListener _onLoginProcessListener) {
		m_OnLoginProcessListener = _onLoginProcessListener;
	}
	/**
	 * Does nothing without a listener, not even recording the account id with XlFileHandler or
	 * calling Firebase.sendRegistrationToServer. Both of these happen before the listener is
	 * called.
	 */
	void notifyOnLoginProcessListener(int _nResult) {
		if (m_OnLoginProcessListener != null) {
			XlFileHandler.setLoginAccountID(GetUserID());
			
			//notify fireBase 
			Firebase.sendRegistrationToServer(GetUserID());
			m_OnLoginProcessListener.onCompleted(_nResult);
		}
	}

	public void setOnLifeCycleListener(OnLifeCycleListener _onLifeCycleListener) {
		m_OnLifeCycleListener = _onLifeCycleListener;
	}
	void notifyOnLifeCycleListener(int _nResult) {
		if (m_OnLifeCycleListener != null) {
			m_OnLifeCycleListener.onCompleted(_nResult);
		}
	}

	public void setOnRegiserProcessListener(OnRegiserProcessListener _onRegiserProcessListener) {
		m_OnRegiserProcessListener = _onRegiserProcessListener;
	}
	void notifyOnRegiserProcessListener(int _nResult) {
		if (m_OnRegiserProcessListener != null) {
			m_OnRegiserProcessListener.onCompleted(_nResult);
		}
	}

	public void setOnEventListener(OnEventListener _onEventListener) {
		this.m_OnEventListener = _onEventListener;
	}
	/**
	 * Forwards objs as the varargs array, so the listener receives the same argument list.
	 */
	void notifyOnEventListener(String eventName,Object...objs) {
		if (m_OnEventListener != null) {
			this.m_OnEventListener.onEventCall(eventName, objs);
		}
	}


	/**
	 * Priority is account name before id. A stored name and password give ACCOUNTLOGIN, an id and
	 * password without a name give FASTLOGIN, and an empty password always gives UNLOGIN.
	 */
	private void InitLoginStatus() {
		if (GetUserName().length() > 0 && GetUserPassword().length() > 0) {
			SetLoginStatus(LOGIN_STATUS_ACCOUNTLOGIN);
		} else if (GetUserID().length() > 0 && GetUserPassword().length() > 0) {
			SetLoginStatus(LOGIN_STATUS_FASTLOGIN);
		} else {
			SetLoginStatus(LOGIN_STATUS_UNLOGIN);
		}
	}

	/// SetAppid
	///set appid.
	///the appid should be INT, but now is just string.
	///@param _kAppid appid.
	///@param _kAPIUrl (optional)url for interface
	public void SetAppid(String _kAppid, String _kAPIUrl) {
		m_kAppid = _kAppid;
		// A null or empty URL leaves the current base URL in place.
		if (_kAPIUrl != null && !_kAPIUrl.isEmpty()) kBaseURL = _kAPIUrl;
	}

	public static String GetAppid() {
		return m_kAppid;
	}

	/// SetSubmittal
	///set the submittal value sent with api requests.
	///@param _nSubmittal the submittal value.
	public void SetSubmittal(int _nSubmittal) {
		m_nSubmittal = _nSubmittal;
		Log.d(TAG, "SetSubmittal " + m_nSubmittal);
	}

	/// SetChannel
	public void SetChannel(String _kChannel) {
		m_kChannel = _kChannel;
	}

	/// SetCharid
	public void SetCharid(String _kCharid) {
		m_kCharid = _kCharid;
	}

	public static String GetCharid() {
		return m_kCharid;
	}

	/// SetWorldid
	public void SetWorldid(String _kWorldid) {
		m_kWorldid = _kWorldid;
	}

	public static String GetWorldid() {
		return m_kWorldid;
	}

	public void SetWorldName(String _kWorldName) {
		m_kWorldName = _kWorldName;
	}

	public static String GetWorldName() {
		return m_kWorldName;
	}

	public static String GetToken() {
		return m_Token;
	}

	public static void SetToken(String _kToken) {
		m_Token = _kToken;
	}

	public static void SetLoginStatus(int _status) {
		m_nLoginState = _status;
	}

	public static int GetLoginStatus() {
		return m_nLoginState;
	}

	/// SetShowAgeList
	public static void SetShowAgeList(String _kShow) {
		m_ShowAgeList = _kShow;
		Log.d(TAG, "SetShowAgeList " + m_ShowAgeList);
	}

	/// IsShowAgeList
	public static int IsShowAgeList() {
		// For example "1" gives 1, while "" or any non-numeric text logs the exception and gives
		// 0.
		int nShow = 0;

		try {
			nShow = Integer.parseInt(m_ShowAgeList);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getMessage());
		}

		return nShow;
	}

	public static void SetDefaultServer(String _kData) {
		m_DefaultServer = _kData;
	}
	public static String GetDefaultServer() {
		return m_DefaultServer;
	}

	/// IsBindingAccount
	///is account name empty or not.
	///if it is empty, it still not bind to account, if not it is bind.
	///@return bool, binded is true, otherwise is false.
	public boolean IsBindingAccount() {
		// A fast-login id alone does not count; only a stored, non-empty account name does.
		return (GetUserName().length() > 0);
	}

	/// Login
	///show login ui.
	public static void Login() {
		// Silently does nothing when there is no Activity, no appid, or a login already in
		// progress. Both logged-in states open XlLoginedActivity under LOGINED_REQUEST_CODE; the
		// unlogged state opens XlStartupActivity under LOGIN_REQUEST_CODE.
		if (m_Activity != null) {
			if (m_kAppid.isEmpty()) {
				Log.d(TAG, "AppID is empty");
				return;
			}

			//login view is already showing
			if (m_bIsOnLogin == true) {
				Log.d(TAG, "login view is show!");
				return;
			}

			try {
				kDeviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
				kPlatform_ver = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "deviceModel: " + kDeviceModel);

			if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN) {
				Intent intent = new Intent(m_Activity.getApplicationContext(), XlLoginedActivity.class);
				m_Activity.startActivityForResult(intent, LOGINED_REQUEST_CODE);
			} else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN) {
				Intent intent = new Intent(m_Activity.getApplicationContext(), XlLoginedActivity.class);
				m_Activity.startActivityForResult(intent, LOGINED_REQUEST_CODE);
			} else {
				Intent intent = new Intent(m_Activity.getApplicationContext(), XlStartupActivity.class);
				m_Activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
			}

			XlHttpLog.OnEventLog(4, null);
			// Set after the activity is started; only onActivityResult for the two login codes
			// clears it, so a host that does not forward results blocks every later Login.
			m_bIsOnLogin = true;
		}
	}

	/// AutoLogin
	///auto login
	public void AutoLogin() {
		// Does nothing while a login is in progress. With no stored login state it falls back to
		// the Login UI instead of sending a request.
		if (m_bIsOnLogin == false) {
			Map<String, String> kArgments;
			if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN) {
				kArgments = new HashMap<>();
				// Account login identifies the user by account name under "mid"; fast login uses
				// the stored id under "id". Both then add the stored password under "pwd".
				MakeArg(kArgments, METHOD_ARGMENT_KEY_ACCOUNT, GetUserName());
			} else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN) {
				kArgments = new HashMap<>();
				MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
			} else {
				Login();
				return;
			}

			// Set before the request so that Login and a second AutoLogin are refused until the
			// callback clears it.
			m_bIsOnLogin = true;
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PASSWORD, GetUserPassword());
			String Url = MakeURL(METHOD_LOGIN, kArgments);
			
			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {

					m_bIsOnLogin = false;

					boolean bResult = false;
					//result is init for exception
					String kStatus = "-1";
					Log.i(TAG, "Result: " + _Result);
					// No response is treated as failure with status "-1", which shows the generic
					// error text.
					if (_Result == null || _Result.length() == 0 ) {
						bResult = false;
					} else {
						try {
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							// Only status "1" counts as success. The fields are saved in order, so
							// if a later one such as "age_list" is missing, the id, name and token
							// are already stored when the exception lands in the catch and the
							// login is reported as failed.
							if ( kStatus.equals("1") == true ) {
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								SaveUserID(subObj.getString("id"));
								SaveUserName(subObj.getString("account_name"));
								SetToken(subObj.getString("token"));
								SetShowAgeList(subObj.getString("age_list"));
								SetDefaultServer(subObj.getString("default_server"));
								bResult = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(bResult)
					{
						if (m_Inst != null) {
							m_Inst.notifyOnLoginProcessListener(LOGIN_SUCCEEDED);
						}
					}
					else
					{
						// kStatus holds the server status once it has been read. Status "1" with
						// bad data falls to the default case and shows "x_rescode_err_1".
						showAPIConnectionErrDialog(m_Activity, kStatus);
					}
				}
			});
			task.execute(Url);
		}
	}

	/// Logout
	///clear saved account data
	public static void Logout() {
		// Also resets the login status and fires EVENTCALL_LOGOUT_FINISH through ClearAccountData.
		ClearAccountData();
	}

	/// showAPIConnectionErrDialog
	/// 連接API或對方回傳時發生重大問題時，顯示錯誤
	/// 由編號來決定處理方式
	public static void showAPIConnectionErrDialog(Activity _kParentAc, String _kErrMsgID) {
		// Keeps the calling Activity open after the dialog.
		showAPIConnectionErrDialog(_kParentAc, _kErrMsgID, false);
	}

	/// showAPIConnectionErrDialog
	/// 連接API或對方回傳時發生重大問題時，顯示錯誤
	/// 由編號來決定處理方式
	public static void showAPIConnectionErrDialog(final Activity _kParentAc, final String _kErrMsgID, final boolean _bFinishActivity) {
		// Maps the status text to a string resource name looked up at run time. Any code not
		// listed falls back to "x_rescode_err_1", so each listed name must exist among the app's
		// string resources.
		if (_kParentAc != null) {
			String msg = "";
			String errorMsgID = "x_rescode_err_1";
			switch (_kErrMsgID) {
				case "-1": errorMsgID = "x_rescode_err_1"; break;
				case "-10001": errorMsgID = "x_rescode_err_10001"; break;
				case "-10901": errorMsgID = "x_rescode_err_10901"; break;
				case "-10902": errorMsgID = "x_rescode_err_10902"; break;
				case "-10999": errorMsgID = "x_rescode_err_10999"; break;
				case "-11001": errorMsgID = "x_rescode_err_11001"; break;
				case "-11002": errorMsgID = "x_rescode_err_11002"; break;
				case "-11011": errorMsgID = "x_rescode_err_11011"; break;
				case "-11012": errorMsgID = "x_rescode_err_11012"; break;
				case "-11013": errorMsgID = "x_rescode_err_11013"; break;
				case "-11021": errorMsgID = "x_rescode_err_11021"; break;
				case "-11022": errorMsgID = "x_rescode_err_11022"; break;
				case "-11023": errorMsgID = "x_rescode_err_11023"; break;
				case "-11024": errorMsgID = "x_rescode_err_11024"; break;
				case "-11031": errorMsgID = "x_rescode_err_11031"; break;
				case "-11032": errorMsgID = "x_rescode_err_11032"; break;
				case "-11033": errorMsgID = "x_rescode_err_11033"; break;
				case "-11034": errorMsgID = "x_rescode_err_11034"; break;
				case "-11035": errorMsgID = "x_rescode_err_11035"; break;
				case "-11061": errorMsgID = "x_rescode_err_11061"; break;
				case "-11062": errorMsgID = "x_rescode_err_11062"; break;
				case "-11071": errorMsgID = "x_rescode_err_11071"; break;
				case "-11072": errorMsgID = "x_rescode_err_11072"; break;
				case "-11073": errorMsgID = "x_rescode_err_11073"; break;
				case "-11074": errorMsgID = "x_rescode_err_11074"; break;
				case "-11075": errorMsgID = "x_rescode_err_11075"; break;
				case "-11076": errorMsgID = "x_rescode_err_11076"; break;
				case "-11077": errorMsgID = "x_rescode_err_11077"; break;
				case "-11078": errorMsgID = "x_rescode_err_11078"; break;
				case "-11079": errorMsgID = "x_rescode_err_11079"; break;
			}

			msg = _kParentAc.getResources().getString(XlUtil.GetResourseIdByName(_kParentAc, "string", errorMsgID));

			XlUtil.GetDialog(_kParentAc, "", msg)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only "-11035" acts on OK by logging out and reopening the login UI;
							// every other code just closes the dialog.
							switch (_kErrMsgID) {
								case "-11035":
									//Logout後重新登入
									Logout();

									if (_bFinishActivity) {
										_kParentAc.finish();
										//its result reaches onActivityResult only after Login() below
										m_bIsOnLogin = false;
									}

									//show login again
									Login();
									break;
								default:
									break;
							}
						}
					})
					.show();
		}
	}
	
	/**
	 * Opens the deposit screen on the given URL; its result is ignored in onActivityResult.
	 */
	public void OnWebPayStart(String _url) {
		OpenDeposite(_url);
	}
	
	/**
	 * Reports mobile.pay_success with the user id and the order key held by XlWebPayData. The
	 * reply is only logged, so no event reaches the listener.
	 */
	public void OnWebPayFinish() {
		if (m_Activity != null) {
			Map<String, String> kArgments = new HashMap<>();
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ORDERKEY, XlWebPayData.getInst().m_xlOrderKey);

			String Url = MakeURL(METHOD_PAY_SUCCESS, kArgments);
			Log.i(TAG, Url);

			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					Log.i(TAG, "OnWebPayFinish Result: " + _Result);
				}
			});
			task.execute(Url);
		}
	}
	
	public void OnWebPayRetry() {
		if (m_Activity != null) {
			Map<String, String> kArgments = new HashMap<>();
			// Identifies the user under "aid" and "sid", not "id" as the finish call does.
			MakeArg(kArgments, METHOD_ARGMENT_ACCOUNTID, GetUserID());
			MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());

			String Url = MakeURL(METHOD_PAY_UNFINISH, kArgments);
			Log.i(TAG, Url);

			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					Log.i(TAG, "OnWebPayRetry Result: " + _Result);
					//fill data into XlWebPayData; only an unfinished order found is a success
					if (XlWebPayData.getInst().getReceiptData(_Result)) {
						XlAccountAPI.this.notifyOnEventListener(XlAccountAPI.EVENTCALL_WEBPAY_SUCCESS, _Result);
					}
				}
			});
			task.execute(Url);
		}
	}
	
	/**
	 * Posts to the base URL with a hand-built body instead of MakeURL, so no hashkey, device or
	 * platform fields are sent. The body starts with appid and method, then the mapped arguments
	 * in HashMap order, then the order, payload and receipt fields under literal names.
	 */
	public void OnWebPayVerify() {
		if (m_Activity != null) {

			String kURL = kBaseURL;
			Log.d(TAG, "OnWebPayVerify url: " + kURL);

			String postContent = "appid";
			postContent += "=";
			postContent += m_kAppid;

			postContent += "&method=";
			postContent += m_kMethodid;
			postContent += ".";
			postContent += kMethod[METHOD_PAY_CHECK]; ///pay_check

			Map<String, String> kArgments = new HashMap<>();
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PAYMENT, XlWebPayData.getInst().m_xlPayment);
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
			MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
			MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
			MakeArg(kArgments, METHOD_ARGMENT_KEY_LEVEL, XlWebPayData.getInst().m_xlChLevel);
			MakeArg(kArgments, METHOD_ARGMENT_KEY_AUTHTIME, XlUtil.getTimeStamp());
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PRODUCTID, XlWebPayData.getInst().m_xlProductId);
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PACKNAME, m_Activity.getPackageName());


			if (kArgments != null) {
				for(String kKey : kArgments.keySet()) {
					postContent += "&";
					postContent += kKey;
					postContent += "=";
					postContent += Uri.encode(kArgments.get(kKey));
				}
			}
			postContent += "&orderId=";
			postContent += Uri.encode(XlWebPayData.getInst().m_xlOrderId);

			postContent += "&order_key=";
			postContent += Uri.encode(XlWebPayData.getInst().m_xlOrderKey);

			postContent += "&payload=";
			postContent += Uri.encode(XlWebPayData.getInst().m_xlPayload);

			postContent += "&receipt-data=";
			postContent += Uri.encode(XlWebPayData.getInst().m_xlReceipt);

			Log.d(TAG, "OnWebPayVerify postContent: " + postContent);

			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity, XlWebDataAsynTask.eMethodType.Java_Post, true);  ///post method
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					Log.i(TAG, "OnWebPayVerify Result: " + _Result);
					// Forwards the raw response, including null or empty, without checking it.
					XlAccountAPI.this.notifyOnEventListener(XlAccountAPI.EVENTCALL_WEBPAY_CHECK_RECEIPT,_Result);
				}
			});
			// The URL is passed first and the POST body second.
			task.execute(kURL, postContent);
		}
	}

	public void OpenDeposite(String _url){

		if (m_Activity != null) {
			Intent intent = new Intent(m_Activity.getApplicationContext(), XlDepositActivity.class);
			intent.putExtra("weburl", _url);
			m_Activity.startActivityForResult(intent, DEPOSITE_REQUEST_CODE);
		}
	}

	/**
	 * Results under WEBVIEW_REQUEST_CODE are ignored in onActivityResult.
	 */
	public static void OpenWebView(String _url) {
		if (m_Activity != null) {
			Intent intent = new Intent(m_Activity.getApplicationContext(), XlWebViewActivity.class);
			intent.putExtra("weburl", _url);
			m_Activity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
		}
	}

	/**
	 * Fetches mobile.fold, reads the array under the group name, and opens XlFirstViewActivity
	 * with the remaining entries. When nothing is left to show, it sends
	 * EVENTCALL_FIRSTVIEW_FINISH with the group and 0.
	 */
	public void OpenFirstViewActivity(final String _kGroup) {
		if (m_Activity != null) {
			Log.i(TAG, "OpenFirstViewActivity called! " + _kGroup);

			String Url = MakeURL(METHOD_FOLD, null);
			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity,false);
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					Log.i(TAG, "method fold result: " + _Result);
					ArrayList<Object> JsonArgsList = new ArrayList<>();
					// Texts shorter than three characters, such as "{}", and the literal "null"
					// count as no data.
					if (_Result != null && _Result.length() > 2 && _Result.contentEquals("null") == false) {

						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(_Result);
							JSONArray jArray = jsonObj.getJSONArray(_kGroup);
							for (int i = 0; i < jArray.length(); ++i) {
								JSONObject item = jArray.getJSONObject(i);
								if (item.length() > 0) {
									XlFirstViewAPI.SJsonArgs arg = new XlFirstViewAPI.SJsonArgs();
									arg.kGroup = _kGroup;
									arg.nId = Integer.parseInt(item.getString("idx"));
									arg.kUrl = item.getString("url");
									// Appended with "&", so each server URL is expected to already
									// carry a query string.
									arg.kUrl += "&platform=";
									arg.kUrl += m_kPlatform;
									arg.kUrl += "&channel=";
									arg.kUrl += m_kChannel;
									arg.kUrl += "&account_id=";
									arg.kUrl += GetUserID();
									try {
										arg.kUrl += "&deviceid=";
										arg.kUrl += URLEncoder.encode(XlUtil.getDeviceID(), "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}

									arg.nClose = Integer.parseInt(item.getString("close"));
									arg.nSkip = Integer.parseInt(item.getString("skip"));
									arg.nNav_pos = Integer.parseInt(item.getString("nav_pos"));
									arg.nNav_style = Integer.parseInt(item.getString("nav_style"));
									arg.nReOpen = Integer.parseInt(item.getString("reopen"));
									JsonArgsList.add(arg);
								}
							}
						} catch (JSONException e) {
							// A missing group key or field ends parsing here; entries already
							// built are kept.
							Log.d(TAG, "No Fold data: " + _kGroup);
						}

						// Only leading skipped entries are dropped. If entries 1 and 3 are skipped
						// but 2 is not, only 1 is removed and the list still holds 2 and 3.
						while (JsonArgsList.size() > 0) {
							XlFirstViewAPI.SJsonArgs arg = (XlFirstViewAPI.SJsonArgs)JsonArgsList.get(0);
							if (XlFirstViewAPI.OnCheckSkiped(m_Activity, arg.kGroup, arg.nId) == true) {
								Log.d(TAG, "skiped: " + arg.kGroup + " " + arg.nId);
								JsonArgsList.remove(arg);
							} else {
								break;
							}
						}

						Log.d(TAG, "JsonArgsList size: " + JsonArgsList.size());
						if (JsonArgsList.size() > 0) {
							// Any other group name keeps request code 0, which onActivityResult
							// does not handle, so no finish event follows from that result.
							int requestCode = 0;
							if (_kGroup.contentEquals("default")) {
								requestCode = FIRSTVIEW_REQUEST_CODE;
							} else if (_kGroup.contentEquals("patched")) {
								requestCode = FIRSTVIEW_PATCHED_REQUEST_CODE;
							} else if (_kGroup.contentEquals("logined")) {
								requestCode = FIRSTVIEW_LOGINED_REQUEST_CODE;
							}
							Intent intent = new Intent(m_Activity.getApplicationContext(), XlFirstViewActivity.class);
							// The list goes as a Serializable extra.
							intent.putExtra("JsonArgsList", JsonArgsList);
							m_Activity.startActivityForResult(intent, requestCode);
							Log.d(TAG, "Start XlFirstViewActivity! JsonArgsList size: " + JsonArgsList.size());
						} else {
							if (m_Inst != null) {
								m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_FIRSTVIEW_FINISH,_kGroup,0);
							}

						}
					} else {
						if (m_Inst != null) {
							Log.d(TAG, "JsonArgsList size: " + JsonArgsList.size());
							m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_FIRSTVIEW_FINISH,_kGroup,0);
						}

					}
				}
			});
			task.execute(Url);
		}
	}
	
	/**
	 * Clears the login flag whatever the resultCode. For first-view results it sends the finish
	 * event with the returned "group" (or "" when missing) and "closecmd" (default 0). A null data
	 * Intent sends no event.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult! requestCode:" + requestCode + " resultCode:" + resultCode);
		switch (requestCode) {

			case LOGIN_REQUEST_CODE:  /* 6001 */
			case LOGINED_REQUEST_CODE:
				m_bIsOnLogin = false;
				break;
			case FIRSTVIEW_REQUEST_CODE:
			case FIRSTVIEW_PATCHED_REQUEST_CODE:
			case FIRSTVIEW_LOGINED_REQUEST_CODE:
				if (data != null) {
					String kGroup = data.getStringExtra("group");
					if (kGroup == null) kGroup = "";
					int nCloseCmd = data.getIntExtra("closecmd", 0);
					if (m_Inst != null) {
						m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_FIRSTVIEW_FINISH,kGroup,nCloseCmd);
					}

				}
				break;

			case CREATE_REQUEST_CODE: /* 6002 */
				break;
			case RESULT_REQUEST_CODE: /* 6003 */
				break;
			case FASTIN_REQUEST_CODE: /* 6004 */
				break;

			case LINK_REQUEST_CODE:   /* 6005 */
				break;

			case DEPOSITE_REQUEST_CODE:
				break;

			case WEBVIEW_REQUEST_CODE:
				break;

		}
	}

	static void ClearAccountData() {
		if (m_Activity != null) {
			// commit writes synchronously, so the cleared state is on disk before the logout event
			// fires.
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
			SetLoginStatus(LOGIN_STATUS_UNLOGIN);

			// Uses m_Inst directly, unlike the other call sites, which check it for null.
			m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_LOGOUT_FINISH);
		}
	}

	/**
	 * Does nothing without an Activity; the value is visible to GetUserID immediately after
	 * commit.
	 */
	public static void SaveUserID(String _Value) {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USER_ID_KEY, _Value);
			editor.commit();
		}
	}

	public static void SaveUserName(String _Value) {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USER_ACCOUNT_KEY, _Value);
			editor.commit();
		}
	}

	public static void SaveUserPassword(String _Value) {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USER_PASSWORD_KEY, _Value);
			editor.commit();
		}
	}

	/**
	 * Only ever writes 1; the flag returns to 0 only when ClearAccountData empties the file.
	 */
	public static void SaveUserOpenApp() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(USER_OPEN_APP, 1);
			editor.commit();
		}
	}

	public static int GetUserOpenApp() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			return prefs.getInt(USER_OPEN_APP, 0);
		}
		return 0;
	}

	/**
	 * Returns "" when there is no Activity or no saved id; InitLoginStatus and MakeArg callers
	 * rely on that instead of null.
	 */
	public static String GetUserID() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			return prefs.getString(USER_ID_KEY, "");
		}
		return "";
	}

	public static String GetUserName() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			return prefs.getString(USER_ACCOUNT_KEY, "");
		}
		return "";
	}

	public static String GetUserPassword() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			return prefs.getString(USER_PASSWORD_KEY, "");
		}
		return "";
	}

	/// SaveADID
	///@param _kADID advertising id
	public static void SaveADID(String _kADID) {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USER_ADID_KEY, _kADID);
			editor.commit();
		}
	}

	public static String GetADID() {
		if (m_Activity != null) {
			SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
			// The "0" default matches what retrieveAdvertisingID saves when no id can be read.
			return prefs.getString(USER_ADID_KEY, "0");
		}
		return "0";
	}

	/// retrieveAdvertisingID
	///get the advertising id in background and save it.
	public static void retrieveAdvertisingID(final Activity _ac)
	{
		// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
		// doInBackground. The result is saved in onPostExecute on the main thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_ac);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If the lookup failed, idInfo is null, the getId call throws and is caught, and
				// "0" is saved instead.
				String advertId = "0";
				try {
					advertId = idInfo.getId();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return advertId;
			}

			@Override
			protected void onPostExecute(String _kAdvertId) {
				SaveADID(_kAdvertId);
			}
		};
		task.execute();
	}
}
