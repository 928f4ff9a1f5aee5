/*
 * Bridges a host game activity to account, billing, web pay, FridaySdk, Facebook, push and
 * analytics helpers, and funnels their results into one game-supplied onCallBack. Init stores the
 * activity. Inits then builds the helpers, reads their settings from string resources by name, and
 * registers listeners that turn each helper's events into onCallBack calls. Nearly every public
 * method does nothing until an activity is held, so an Init overload or Inits must run first.
 * Purchase analytics share state across calls: a persisted transaction counter and the product id
 * recorded at the last checkout.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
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

import org.json.JSONException;
import org.json.JSONObject;

public class XLSDKMgr
{
	private static final String	TAG						= "XLSDKMgr";

	/**
	 * Host activity. Each public entry point checks it for null first, and the Init overloads
	 * replace it only when it is absent or destroyed.
	 */
	private Activity			m_kActivity				= null;
	/**
	 * Account API instance created in Inits. The login, web pay, first view, game start and
	 * deposit methods call it directly, so they rely on Inits having run.
	 */
	private XlAccountAPI				m_xlAPI					= null;

	/**
	 * Game callback target. It may be null because the Init overloads pass null through Inits, so
	 * every dispatch site checks it before calling.
	 */
	private onCallBack			m_onCallBack;
	/**
	 * Play billing helper. Its event listener is attached only when Google Play services are
	 * available at Inits time.
	 */
	private IAPHandler			m_kIAPHandler;
	private FacebookHandler		m_FacebookHandler;
	private FridaySdk			m_kFridaySdk;

	/**
	 * Product id recorded by EventLog_purchase_checkout and reused by the call, cancel and success
	 * payment logs. It stays empty until a checkout is logged with a well-formed id:currency
	 * string.
	 */
	private String				m_kIapIdTemp			= "";

	/** 紀錄資源更新時間戳記 */
	private long				m_nPatchTimestamp;
	
	/**
	 * Lets xlDebugLog initialise XlHttpLog at most once per instance. It becomes true only after
	 * the xllog_url resource has been found.
	 */
	private boolean             isLogInit = false;
	
	/**
	 * Loading dialog shared by the show, hide and message methods. It is only touched inside
	 * runOnUiThread runnables, and null means no dialog is showing.
	 */
	public ProgressDialog 			m_ProgressDialog   = null;
	

	public XLSDKMgr ()
	{
	}

	/**
	 * Sends the given text to XlHttpLog under event id -1, together with a snapshot of device and
	 * process memory. The logger is initialised lazily from the xllog_url resource on the first
	 * call that finds it.
	 */
	public void xlDebugLog(Activity _ac,String _kLog)
	{
		if (_ac != null)
		{
			if(isLogInit == false)
			{
				
				// A zero resource id is treated as absent: the flag stays false, so the next call
				// tries the lookup again.
				int xllog_url_rid = XlUtil.GetResourseIdByName(_ac, "string", "xllog_url");
					
				if (xllog_url_rid != 0) {
					String xllogUrl = _ac.getResources().getString(xllog_url_rid);
					XlHttpLog.Init(_ac, xllogUrl, "");
					isLogInit = true;
				}				
			}
			
			 

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Converts bytes to whole megabytes by integer division by 1048576 (1024*1024). For
			// example, 1610612736 bytes of free memory gives 1536.
			long availableMegs = mi.availMem / 1048576L;
			
			String totalMemMegs;
			// totalMem exists only from API level 16, so older devices report a fixed text instead
			// of a number.
			if (Build.VERSION.SDK_INT > 15) {
				totalMemMegs = String.valueOf(mi.totalMem / 1048576L);
			} else {
				totalMemMegs = "Only support SDK >= 16";
			}



		     // Debug.MemoryInfo describes this process only. getTotalPss is in kilobytes, so
		     // dividing by 1024 gives megabytes, e.g. 204800 becomes 200.
		     Debug.MemoryInfo dmi = new Debug.MemoryInfo();
		     Debug.getMemoryInfo(dmi);
		     
		     JSONObject json = new JSONObject();

				// Every numeric value is stored as a string. If a put throws, the remaining puts
				// are skipped and the partly filled object is still sent.
				try {
					json.put( "log", _kLog );
					json.put( "totalMem", totalMemMegs );
					json.put("remainMem", "" + availableMegs);
					json.put( "usedMem", "" + (dmi.getTotalPss()/1024));
					json.put( "threshold", "" + (mi.threshold/1048576L));
					json.put( "islowMem", "" + mi.lowMemory );
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			
			 XlHttpLog.OnEventLog(-1, json);
			
		}
	}
	
	/**
	 * Uses the activity's content view as the parent for XL views and then runs Inits. This
	 * happens only when no live activity is held, so a repeat call while the first activity is
	 * alive is ignored.
	 */
	public void Init (Activity _activity)
	{
		if(m_kActivity == null || m_kActivity.isDestroyed())
        {
			m_kActivity = _activity;
			XlAccountAPI.m_ParentView = (ViewGroup)_activity.findViewById(android.R.id.content);
			this.Inits( _activity, null);
		}
	}
	
	/**
	 * Same as the single-argument Init, except the caller chooses which ViewGroup XL views attach
	 * to.
	 */
	public void Init (Activity _activity, ViewGroup _vg)
	{
		if(m_kActivity == null || m_kActivity.isDestroyed())
        {
			m_kActivity = _activity;
			XlAccountAPI.m_ParentView = _vg;
			this.Inits( _activity, null);
		}
	}
	
	/**
	 * Applies the locale code through XlUtil.setLanguage before delegating. The language is set
	 * even when the delegated Init then skips because a live activity is already held.
	 */
	public void Init (Activity _activity, java.lang.String _localCode)
	{
		if( _activity != null)
        {
            XlUtil.setLanguage( _activity, _localCode);
			Init( _activity);
		}
	}
	

	/**
	 * Builds every helper and wires every listener. Unlike Init it has no guard, so each call
	 * creates fresh helpers and replaces the stored callback.
	 */
	public void Inits (Activity _activity, onCallBack _onCallBack)
	{


		Log.i( TAG, "XLSDK Init Start");

		m_kActivity 	= _activity;
		m_onCallBack 	= _onCallBack;
		
		// AccountAPI
		m_xlAPI 		= new XlAccountAPI( m_kActivity);
		m_kIAPHandler 	= new IAPHandler( m_kActivity);
		m_kFridaySdk	= new FridaySdk(m_kActivity);
		m_FacebookHandler = new FacebookHandler(m_kActivity);

		
		//XL API配置
		String xlogin_appid = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName( m_kActivity, "string", "xlogin_appid"));
		String xlogin_apiurl = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName( m_kActivity, "string", "xlogin_url"));
		m_xlAPI.SetAppid( xlogin_appid, xlogin_apiurl);

		String xlChannel = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName( m_kActivity, "string", "xlogin_channel"));		
		m_xlAPI.SetChannel( xlChannel);

		// Log Sets
		{	
			// XlHttpLog and AppsFlyer are initialised only when their resources exist. Firebase
			// and the push manager are initialised on every Inits call.
			int xllog_url_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "xllog_url");
			
			if (xllog_url_rid != 0) {
				String xllogUrl = m_kActivity.getResources().getString(xllog_url_rid);
				XlHttpLog.Init(m_kActivity, xllogUrl, "");
			}						
			int appflyer_devkey_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "appflyer_devkey");
			
			if (appflyer_devkey_rid != 0) {
				String devkey = m_kActivity.getResources().getString(appflyer_devkey_rid);
				AppsFlyer.Init(m_kActivity, devkey);
			}
			
			//Firebase Sets			
			Firebase.Init( m_kActivity);
			
			//Sets PushData Ready
			XlPushMgr.init(m_kActivity);
		}

		// AccountAPI Set listener
		m_xlAPI.setOnLoginProcessListener( new XlAccountAPI.OnLoginProcessListener()
		{
			@Override
			public void onCompleted (int _nResult)
			{
				// OnLoginResult forwards only the succeeded case to the game.
				OnLoginResult( _nResult);
			}
		});

		// 首次註冊結果
		m_xlAPI.setOnRegiserProcessListener( new XlAccountAPI.OnRegiserProcessListener()
		{
			@Override
			public void onCompleted (int _nResult)
			{
				OnFirstRegisterResult( _nResult);
			}
		});

		// 遊戲生命週期
		m_xlAPI.setOnLifeCycleListener( new XlAccountAPI.OnLifeCycleListener()
		{
			@Override
			public void onCompleted (int _nResult)
			{
				OnLifeCycleResult( _nResult);
			}
		});

		// XL API事件Callback,ex:webPay or firstView.....
		m_xlAPI.setOnEventListener( new XlAccountAPI.OnEventListener()
		{
			@Override
			public void onEventCall (String event, final Object... params )
			{
				// Account events arrive as a name plus untyped params. Each case casts params by
				// position, so senders must supply them in the order read here.
				switch( event  )
				{
				// login_cancel and logout_finish are matched and do nothing.
				case "login_cancel":
					break;
				case "logout_finish":
					break;
				case "firstview_finish":
					// firstview_finish expects a String group in params[0] and an Integer close
					// command in params[1].
					String kGroup = (String) params[0];
					int nCloseCmd = (Integer) params[1];
					if (m_onCallBack != null)
						m_onCallBack.FirstViewFinishCB( kGroup, nCloseCmd);
					break;
				case "xpay_ga_event":
					// Joins the string params after the prefix with underscores and skips
					// non-strings. For example, params ("a", 3, "b") build xplus_a_b.
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("xplus");
					for ( Object param : params ) {
						if ( param instanceof String ) {
							stringBuilder.append("_");
							stringBuilder.append(param);
						}
					}
					break;
				case "webpay_check_receipt":
					// The receipt check reaches the game through runOnUiThread, not on the thread
					// that raised the event.
					m_kActivity.runOnUiThread( new Runnable()
						{
							public void run ()
							{
								String result = (String) params[0];
								if (m_onCallBack != null)
									m_onCallBack.IAPPurchaseChcekReceiptCB( result);
							}
						});
					break;
				case "webpay_success":
					// params[0] is the receipt JSON, and its payload field is passed to the game
					// along with the whole receipt. If parsing fails or the field is missing,
					// neither the success log nor the callback runs.
					String receiptJson = (String) params[0];
					try {
						JSONObject json = new JSONObject(receiptJson);
						String payload = json.getString("payload");
						EventLog_purchase_successpayment();
						if (m_onCallBack != null)
							m_onCallBack.IAPPurchaseSuccessCB( receiptJson, payload );
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
					break;
				case "webpay_fail":
					// On the UI thread, logs a cancel first and then reads errmsg from the JSON in
					// params[0]. It then notifies the game with the raw JSON and shows the message
					// in an OK dialog. A parse failure stops after the cancel log.
					m_kActivity.runOnUiThread( new Runnable()
					{
						public void run ()
						{
							try {
								EventLog_purchase_cancelpayment();
								String msgJson = (String) params[0];
								JSONObject json = new JSONObject(msgJson);
								String errmsg = json.getString("errmsg");
								if (m_onCallBack != null)
									m_onCallBack.IAPPurchaseFailCB( msgJson );
								XlUtil.GetDialog( m_kActivity, "IAP Info", errmsg)
								.setPositiveButton( "OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick (DialogInterface dialog, int id)
									{
									}
								}).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
					break;
				}
			}
		});

		//AgreeView Callback
		XlAgreeView.getInstance( m_kActivity).setOnEventListener( new XlAgreeView.OnEventListener()
		{
			@Override
			public void onEventCall (int _nEvent, String... params)
			{
				switch( _nEvent)
				{
					case XlAgreeView.AGREEVIEW_EVENT_OK:
					{
						if (m_onCallBack != null)
							m_onCallBack.AgreeViewOKCB();
						break;
					}
				}
			}
		});

		// AgeView Callback
		XlAgeView.getInstance( m_kActivity).setOnEventListener( new XlAgeView.OnEventListener()
		{
			@Override
			public void onEventCall (int _nEvent, String... params)
			{
				switch( _nEvent)
				{
					// Quota events forward params[0] and params[1] as quota type and quota value,
					// in that order.
					case XlAgeView.AGEVIEW_EVENT_GETQUOTA:
					{
						if (m_onCallBack != null)
							m_onCallBack.AgeViewQuotaCB( params[0], params[1]);
						break;
					}
				}
			}
		});

		// FloatingBall Callback
		XlFloatingBall.getInstance( m_kActivity).setOnEventListener( new XlFloatingBall.OnEventListener()
		{
			@Override
			public void onEventCall (int _nEvent, String... params)
			{
				switch( _nEvent)
				{
					// Only the hide event reaches the game; other floating-ball events are
					// dropped.
					case XlFloatingBall.FLOATBALL_EVENT_HIDE:
					{
						if (m_onCallBack != null)
							m_onCallBack.FloatBallHideCB();
						break;
					}
				}
			}
		});

		//Has Google Play Service Callback Sets
		if( hasGooglePlayServices())
		{
			m_kIAPHandler.setOnEventListener( new IAPHandler.OnEventListener()
			{
				@Override
				public void onEventCall (int _nEvent, String... params)
				{
					switch( _nEvent)
					{
					// Event 1 is a purchase failure. An error text containing -1005 is logged as a
					// cancelled payment, and any other text is shown in a dialog. In both cases
					// the game's fail callback runs afterwards, outside the UI runnable.
					case 1: // IAP購物失敗
						{
							m_kActivity.runOnUiThread( new Runnable()
							{
								public void run ()
								{
									
									if((params[0].contains("-1005")))
									{
										EventLog_purchase_cancelpayment();
									}else
									{
										XlUtil.GetDialog( m_kActivity, "IAP Info", params[0])
										.setPositiveButton( "OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick (DialogInterface dialog, int id)
											{
											}
										}).show();
									}
								}
							});

							Log.d( TAG, "IAPPurchaseFailCB" + params[0]);
							if (m_onCallBack != null)
								m_onCallBack.IAPPurchaseFailCB( params[0]);
							break;
						}
					// Event 2 passes params[0] and params[1] to IAPPurchaseSuccessCB, which names
					// them receipt and payload.
					case 2: // IAP購物成功
						{
							EventLog_purchase_successpayment();
							String kGroup = params[0];
							String nCloseCmd = params[1];
							if (m_onCallBack != null)
								m_onCallBack.IAPPurchaseSuccessCB( kGroup, nCloseCmd);
							break;
						}
					// Events 3 and 4 carry the consume outcome for IAP_OrderFinish; each forwards
					// params[0] only.
					case 3: // IAP Consume失敗
						{
							Log.d( TAG, "IAPConsumeFailCB" + params[0]);
							if (m_onCallBack != null)
								m_onCallBack.IAPConsumeFailCB( params[0]);
							break;
						}
					case 4: // IAP Consume成功
						{
							Log.d( TAG, "IAPConsumeSuccessCB" + params[0]);
							if (m_onCallBack != null)
								m_onCallBack.IAPConsumeSuccessCB( params[0]);
							break;
						}
					}
				}
			});
		}

		//FridaySdk 事件回呼
		m_kFridaySdk.setOnEventListener( new FridaySdk.OnEventListener()
		{
			@Override
			public void onEventCall (int _nEvent, String... params)
			{
				switch( _nEvent)
				{
					case 1: // IAP購物成功
					{
						EventLog_purchase_successpayment();
						if (m_onCallBack != null)
							m_onCallBack.IAPPurchaseSuccessCB( params[0], params[1]);
						break;
					}
					case 2: // IAP購物失敗
					{
						if (m_onCallBack != null)
							m_onCallBack.IAPPurchaseFailCB( params[0]);
						break;
					}
					case 3: // IAP購物取消
					{
						EventLog_purchase_cancelpayment();
						break;
					}
					default:
						break;
				}
			}
		});

		// Facebook
		m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {

			@Override
			public void onEventCall(String event, Object... params) {
				// FBLogin forwards the event name itself. FBInviteData concatenates all string
				// params with no separator, e.g. "12" and "34" arrive as "1234".
				if(event.contentEquals("FBLogin")){
					if (m_onCallBack != null)
						m_onCallBack.GetFBLoginedCB(event);
				}
				if(event.contentEquals("FBInviteData")){

					StringBuilder stringBuilder = new StringBuilder();
					for (Object param : params ) {
						if ( param instanceof String ) {
							stringBuilder.append(param);
						}
					}
					String fbIDs = stringBuilder.toString();

					Log.i(TAG,"SendFBInvite="+fbIDs);
					if (m_onCallBack != null)
						m_onCallBack.GetFBInviteDataCB(fbIDs);
					return;

				}

			}



		});



		Log.i( TAG, "XLSDK Init End");
	}
	

	/**
	 * Passes each activity result to every helper that exists, in a fixed order, with no filtering
	 * on the request code here.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "onActivityResult! requestCode:" + requestCode + " resultCode:" + resultCode);

			if( m_xlAPI != null)
			{
				m_xlAPI.onActivityResult( requestCode, resultCode, data);
			}
			if( m_kIAPHandler != null)
			{
				Log.i( TAG, "m_kIAPHandler! onActivityResult:" + requestCode + " resultCode:" + resultCode);
				m_kIAPHandler.onActivityResult( requestCode, resultCode, data);
			}
			if(m_FacebookHandler != null)
			{
				m_FacebookHandler.onActivityResult(requestCode, resultCode, data);
			}
			if(m_kFridaySdk != null)
			{
				m_kFridaySdk.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * onStart, onStop and onPause only log; onResume also lets the billing helper resume.
	 */
	public void onStart ()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "onStart");
		}
	}

	public void onStop ()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "onStop");
		}
	}

	public void onPause ()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "onPause");
		}
	}

	public void onResume ()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "onResume");

			if( m_kIAPHandler != null)
	        {
	        	m_kIAPHandler.onResume();
	        }
		}
	}

	/**
	 * Closes the web view and first view activities, shuts XlHttpLog down and destroys the billing
	 * helper. It checks only the passed activity, and it leaves the stored activity and the
	 * helpers in place.
	 */
	public void onDestroy (Activity _ac)
	{
		if(_ac != null)
		{
			XlFloatWebViewActivity.onDestroy(_ac);
			XlFirstViewAPI.onDestroy(_ac);
			Log.i( TAG, "onDestroy");

			XlHttpLog.Shutdown();

			if( m_kIAPHandler != null)
	        {
	        	m_kIAPHandler.onDestroy();
	        }
		}
	}

	private Intent rateIntent (String _kUrl)
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( String.format( "%s?id=%s", _kUrl, m_kActivity.getPackageName())));
		return intent;
	}

	/**
	 * Tries the market scheme first and falls back to the web store page only when nothing handles
	 * it. If the fallback also finds no handler, the failure is only logged.
	 */
	public void openStoreComment ()
	{
		if( m_kActivity != null)
        {
			boolean bError = false;
			try
			{
				Intent intent = rateIntent( "market://details");
				m_kActivity.startActivity( intent);
			} catch( ActivityNotFoundException ne)
			{
				bError = true;
				Log.e( TAG, ne.getLocalizedMessage());
			}
			
			if( bError)
			{
				try
				{
					Intent intent = rateIntent( "https://play.google.com/store/apps/details");
					m_kActivity.startActivity( intent);
				} catch( ActivityNotFoundException e)
				{
					Log.e( TAG, e.getLocalizedMessage());
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	公共
	//-------------------------------------------------------------------------------------------
	public String getDeviceID ()
	{
		return XlUtil.getDeviceID();
	}
	
	public int getNetworkType ()
	{
		return XlUtil.GetNetworkType( m_kActivity);
	}

	public int getWifiNetworkSignalLevel ()
	{
		return XlUtil.GetWifiSignalLevel( m_kActivity);
	}

	/**
	 * Maps the account API's resume and pause codes to the game's notify callbacks; any other code
	 * is ignored.
	 */
	public void OnLifeCycleResult( int _nResult)
	{
		switch(_nResult)
		{
			case XlAccountAPI.LC_RESUME:
				if (m_onCallBack != null)
					m_onCallBack.NotifyResumeCB();
				break;
			case XlAccountAPI.LC_PAUSE:
				if (m_onCallBack != null)
					m_onCallBack.NotifyPauseCB();
				break;
		}

	}
	
	//遊戲登錄結果
	public void OnLoginResult( int _nResult)
	{
		// Only LOGIN_SUCCEEDED is handled. The token and default server go to the game as JSON
		// alongside the user id, and then the login-success event is logged.
		switch( _nResult)
		{
			case XlAccountAPI.LOGIN_SUCCEEDED:
			{
				JSONObject json = new JSONObject();
				try {
					json.put( "token", XlAccountAPI.GetToken());
					json.put( "default_server", XlAccountAPI.GetDefaultServer());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If a put failed, the JSON may lack fields, but the callback still runs.
				if (m_onCallBack != null)
					m_onCallBack.GetLoginDataCB( XlAccountAPI.GetUserID(), json.toString());

				XlHttpLog.XlEvent_LoginSuccessToGame();
				break;
			}
		}
	}
	
	//遊戲登錄
	public void OnLogin ()
	{
		if( m_kActivity != null)
        {
			// Login and Logout are static on the account API, whereas AutoLogin needs the instance
			// built in Inits.
			XlAccountAPI.Login();
		}
	}

	public void OnAutoLogin ()
	{
		if( m_kActivity != null)
        {
			m_xlAPI.AutoLogin();
		}
	}
	

	public void OnLogout ()
	{
		if( m_kActivity != null)
        {
			XlAccountAPI.Logout();
		}
	}
	
	/**
	 * Static, so it uses no instance state. Each create status sends one tag to the Facebook,
	 * AppsFlyer, XL and Firebase trackers, and an unknown status sends nothing.
	 */
	public static void OnFirstRegisterResult( int _nResult)
	{
		switch( _nResult)
		{
			case XlAccountAPI.CREATE_STATUS_ACCOUNT:
			{
				JFBAppEvent.FBEventAccountMakeOk( "create");
				AppsFlyer.AppsFlyerEventAccountMakeOk( "create");
				XlHttpLog.XlEvent_AccountMakeOk( "create");
				Firebase.EventAccountMakeOk( "create");
				break;
			}
			case XlAccountAPI.CREATE_STATUS_FACEBOOK:
			{
				JFBAppEvent.FBEventAccountMakeOk( "facebook");
				AppsFlyer.AppsFlyerEventAccountMakeOk( "facebook");
				XlHttpLog.XlEvent_AccountMakeOk( "facebook");
				Firebase.EventAccountMakeOk( "facebook");
				break;
			}
			case XlAccountAPI.CREATE_STATUS_ID:
			{
				JFBAppEvent.FBEventAccountMakeOk( "fast");
				AppsFlyer.AppsFlyerEventAccountMakeOk( "fast");
				XlHttpLog.XlEvent_AccountMakeOk( "fast");
				Firebase.EventAccountMakeOk( "fast");
				break;
			}
			case XlAccountAPI.CREATE_STATUS_GOOGLEPLUS:
			{
				JFBAppEvent.FBEventAccountMakeOk( "google");
				AppsFlyer.AppsFlyerEventAccountMakeOk( "google");
				XlHttpLog.XlEvent_AccountMakeOk( "google");
				Firebase.EventAccountMakeOk( "google");
				break;
			}
			case XlAccountAPI.CREATE_STATUS_TWITTER:
			{
				JFBAppEvent.FBEventAccountMakeOk( "twitter");
				AppsFlyer.AppsFlyerEventAccountMakeOk( "twitter");
				XlHttpLog.XlEvent_AccountMakeOk( "twitter");
				Firebase.EventAccountMakeOk( "twitter");
				break;
			}
		}
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	Privacy
	//-------------------------------------------------------------------------------------------
	public void OnShowAgreeView ()
	{
		if( m_kActivity != null)
        {
			XlAgreeView.getInstance( m_kActivity).showAgreeView();
		}
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	PUSH
	//-------------------------------------------------------------------------------------------
	/**
	 * 設置一個 本機推播 (顯示日期:年月日/時/分).
	 * @param _nPushID 推播 id 如果重複, 會進行覆蓋
	 * @param _kTitle 推播時 顯示的標題
	 * @param _kContent 推播時 顯示的內文
	 * @param _kDate 帶入推播日期。 EX:"2016/08/20"
	 * @param _kHour 帶入推播小時。使用24小時制EX:"14"
	 * @param _kMin 帶入推播分鐘。EX:"55"
	 * @param _bDaily 是否每日提醒
	 * */
	public void LocalPushAdd(int _nPushID,String _kTitle,String _kContent,String _kDate,String _kHour,String _kMin,boolean _bDaily)
	{
		if( m_kActivity != null)
        {
			// Date, hour and minute strings are forwarded to XlPushMgr unparsed. The daily flag
			// selects a repeating reminder.
			XlPushMgr.setPush(m_kActivity,_nPushID,_kTitle,_kContent,_kDate,_kHour,_kMin,_bDaily);
		}
	}
	
	
	/**
	 * 設置一個 本機推播 (顯示日期:TimeStamp). 	
	 * @param _nPushID 推播 id 如果重複, 會進行覆蓋
	 * @param _kTitle 推播時 顯示的標題
	 * @param _kContent 推播時 顯示的內文
	 * @param _kTimestamp 帶入推播時間戳記(秒)。 EX:"1453432107"
	 * @param _bDaily 是否每日提醒
	 * */		
	public void LocalPushAdd(int _nPushID,String _kTitle,String _kContent,String _kTimestamp,boolean _bDaily)
	{
		if(m_kActivity != null)
		{
			// The timestamp is in seconds and is converted to milliseconds, so "1453432107"
			// becomes 1453432107000. A non-numeric string makes parseLong throw
			// NumberFormatException out of this method.
			long timestamp = Long.parseLong(_kTimestamp);
			
			XlPushMgr.setPush(m_kActivity,_nPushID,_kTitle,_kContent,timestamp*1000,_bDaily);
		}
	}
	

	
	/**
	 * 查詢目前的推播資訊 
	 * 
	 * */
	public void ShowPushData()
	{
		if( m_kActivity != null)
		{
			XlPushMgr.showAllSavePushData( m_kActivity);
		}
	}
	
	/**
	 * 清除一筆推播資訊 
	 * @param _nPushID 推播 id 
	 * */	
	public void LocalPushClear(int _nPushID)
	{
		if( m_kActivity != null)
        {
			XlPushMgr.cancelPush( m_kActivity,_nPushID);
		}
	}
	
	/**
	 *	清除全部推播資訊
	 * */
	public void LocalPushClearAll()
	{
		if( m_kActivity != null)
        {
			XlPushMgr.cancelAllPush( m_kActivity);
		}
	}

	public void OnEnablePush ()
	{
		if( m_kActivity != null)
        {
			// Turns push on at Firebase and records the switch in XlPushMgr, which IsPushEnable
			// reads back.
			Firebase.EnablePushAndSentToServer();
			XlPushMgr.OnPushSwitch(m_kActivity,true);
		}
	}

	
	public void OnDisablePush ()
	{
		if( m_kActivity != null)
        {
			Firebase.DisablePushAndSentToServer();
			XlPushMgr.OnPushSwitch(m_kActivity,false);
		}
	}

	
	public boolean IsPushEnable ()
	{
		// Reports false before an activity is held.
		if( m_kActivity == null)
		{
			return false;
		}else
		{
			return XlPushMgr.getPushSwitch(m_kActivity);			
		}
			
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	GAME 遊戲
	//-------------------------------------------------------------------------------------------
	public void OnShowPayRuleView ()
	{
		if( m_kActivity != null)
        {
			XlAccountAPI.OpenWebView( XlAccountAPI.getMobileRedirUrl( "payrule"));
		}
	}



	/**
	 * 遊戲開始時呼叫函式
	 * @param _kAccountID 帳號id
	 * @param _kCharacterID 角色id
	 * @param _kServerID 伺服器id
	 * @param _kServerName 伺服器名稱
	 * */
	public void OnCallGameStart (String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName)
	{
		if( m_kActivity != null)
        {
			// Stores the character id, world id and world name on the account API, then echoes all
			// four values to GetGameStartCB. The account id is only logged and passed through.
			Log.d( TAG, "OnCallGameStart! aid:" + _kAccountID + " cid:" + _kCharacterID + " sid:" + _kServerID + " sname:" + _kServerName);
			m_xlAPI.SetCharid( _kCharacterID);
			m_xlAPI.SetWorldid( _kServerID);
			m_xlAPI.SetWorldName( _kServerName);
			
			if (m_onCallBack != null)
				m_onCallBack.GetGameStartCB(_kAccountID,_kCharacterID,_kServerID,_kServerName);

		}
	}
	
	/**
	* _kOtherJson 目前未使用
	* */
	public void OnCallGameStart (String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName, String _kOtherJson)
	{
		if( m_kActivity != null)
        {
        	// The extra JSON argument is accepted but not read.
        	OnCallGameStart( _kAccountID, _kCharacterID, _kServerID, _kServerName);
        }
	}

	/**
	 * 開啟儲值的頁面. <br>
	 * 需要帶入角色id 世界伺服器id. Ex: cid:10001 sid:1
	 * */
	public void OpenDeposit(int cid,int worldid)
	{
		// Signs the deposit URL with an MD5 of m2, appid, user id, the fixed sg "1", sid, cid and
		// gv, concatenated in that order. For example, cid 10001 and worldid 1 hash m2 + appid +
		// aid + "1" + "1" + "10001" + "gv".
		if( m_kActivity != null)
		{

			// The ids become decimal strings, and they are also stored on the account API before
			// the page opens.
			String chid = ""+cid;
			String sid = ""+worldid;
			
			m_xlAPI.SetCharid( chid);
			m_xlAPI.SetWorldid( sid);

			String Url = "http://store.example/store/game_select_in.php?";
			
			//appid
			Url += "appid="+XlAccountAPI.GetAppid();
			//aid
			Url += "&aid="+XlAccountAPI.GetUserID();
			//sg
			Url += "&sg="+"1";
			//sid
			Url += "&sid="+sid;
			//cid
			Url += "&cid="+chid;

			//sig
			String sig = XlUtil.getMD5(		// (m2+appid+aid+sg+sid+cid+gv)
					"m2"+XlAccountAPI.GetAppid()+XlAccountAPI.GetUserID()
					+"1"
					+sid
					+chid
					+"gv");
			
			Url += "&sig="+sig;
			
			m_xlAPI.OpenDeposite(Url);
		}
		
	}
	
	
	public void OpenWebView(String url)
	{
		if( m_kActivity != null)
	    {
			XlAccountAPI.OpenWebView(url);
	    }
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	Xl FloatingBall 用
	//-------------------------------------------------------------------------------------------
	public boolean IsFloatingBallShow ()
	{
		return XlFloatingBall.getInstance( m_kActivity).isFloatBallShow();
	}

	public void ShowFloatingBall (int _nVisible, int _nPos)
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "ShowFloatingBall called!");
			XlFloatingBall.getInstance( m_kActivity).setFloatBallVisible( _nVisible, _nPos);
		}
	}
	
	
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	Xl First View 用
	//-------------------------------------------------------------------------------------------
	// 設定 XlSDK 玩法/知識
	public void SetSubmittal( int _nSubmittal)
	{
		if( m_kActivity != null)
        {
			m_xlAPI.SetSubmittal( _nSubmittal);
		}
	}
	
	//開啟 FirstView, 依呼叫的函式帶入 default / patched / logined
	public void FirstView()
	{
		// The three FirstView methods differ only in the group string they pass: default, patched
		// or logined.
		if( m_kActivity != null)
        {
			Log.i( TAG, "FirstView called!");
			m_xlAPI.OpenFirstViewActivity( "default");
		}
	}
	
	public void FirstViewPatched()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "FirstViewPatched called!");
			m_xlAPI.OpenFirstViewActivity( "patched");
		}
	}
	
	public void FirstViewLogined()
	{
		if( m_kActivity != null)
        {
			Log.i( TAG, "FirstViewLogined called!");
			m_xlAPI.OpenFirstViewActivity( "logined");
		}
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	Xl Age 用
	//-------------------------------------------------------------------------------------------
	public void OnShowAgeView (String _payChannel, String _productId, String _Level)
	{
		if( m_kActivity != null)
        {
			XlAgeView.getInstance( m_kActivity).showAgeView( _payChannel, _productId, _Level);
			return;
		}
	}
	//-------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------
	//	IAP
	//-------------------------------------------------------------------------------------------
	public boolean hasGooglePlayServices ()
	{
		if( m_kActivity != null)
        {
			// Any result other than SUCCESS counts as unavailable, including cases where services
			// are present but need an update or are disabled.
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_kActivity);
			if (resultCode != ConnectionResult.SUCCESS)
			{
				Log.d( TAG, "No Google Play Service!");
				return false;
			}
			return true;
		}

		return false;

	}

	//開始交易
	public boolean IAP_OrderStart (String _kItem, String _kPayload)
	{
		// Starts only when the billing helper reports a Google account. The call-payment log goes
		// out before the purchase starts, and a false return means nothing was launched.
		if (m_kActivity != null && m_kIAPHandler != null && m_kIAPHandler.bHasGoogleAccount) {
			EventLog_purchase_callpayment();
			Log.d( TAG, String.format( "IAP_OrderStart product: %s payload: %s", _kItem, _kPayload));
			m_kIAPHandler.PurchaseItem( _kItem, _kPayload);
			return true;
		}
		return false;
	}

	public void IAP_OrderFinish (String _kItem, String _kPayload) {

		if (m_kActivity != null && m_kIAPHandler != null) {
			Log.d( TAG, String.format( "IAP_OrderFinish product: %s payload: %s", _kItem, _kPayload));
			// Consumes the purchased item. The outcome arrives through the billing listener's
			// consume cases, 3 or 4.
			m_kIAPHandler.ConsumeItem( _kItem, _kPayload);
		}
	}

	public void IAP_OrderRetry() {
		if (m_kActivity != null && m_kIAPHandler != null) {
			m_kIAPHandler.InventoryConsume();
		}
	}
	
	public boolean Web_OrderStart (String _kProductName, String _kProductID, String _kPayload)
	{
		if( m_kActivity != null)
        {
			Log.d( TAG, String.format( "Web_OrderStart Name: %s ID: %s payload: %s", _kProductName, _kProductID, _kPayload));
			
			// The parameters start with an ampersand, so the redirect URL is used as one that
			// already carries a query. The order key comes from the XlWebPayData singleton.
			String url = XlAccountAPI.getMobileRedirUrl( "payment");
			url += "&order_key=" + XlWebPayData.getInst().m_xlOrderKey;
			url += "&productid=" + _kProductID;
			url += "&packagename=" + m_kActivity.getPackageName();
			// Only the payload and product name are URL-encoded; the ids and package name are
			// appended as given.
			url += "&payload=" + Uri.encode(_kPayload);
			url += "&productname=" + Uri.encode(_kProductName);
	
			m_xlAPI.OnWebPayStart( url);
			return true;
        }
        
        return false;
	}
	
	public void Web_OrderFinish (String _kProductID, String _kPayload)
	{
		if( m_kActivity != null)
        {
			Log.d( TAG, String.format( "Web_OrderFinish productID: %s payload: %s", _kProductID, _kPayload));
			// Product id and payload are only logged, because OnWebPayFinish takes no arguments.
			m_xlAPI.OnWebPayFinish();
		}
	}
	
	public void Web_OrderRetry ()
	{
		if( m_kActivity != null)
        {
			Log.d( TAG, "Web_OrderRetry");
			m_xlAPI.OnWebPayRetry();
		}
	}

	public void Web_OrderVerify ()
	{
		if( m_kActivity != null)
        {
			Log.d( TAG, "Web_OrderVerify");
			m_xlAPI.OnWebPayVerify();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////// FRIDAY

	public boolean FridayStore_OrderStart(String _kProductName, float _fPrice, String _kProductID, String _kPayload) {
		// Logs the call-payment event, then hands name, price, id and payload to FridaySdk.
		// Outcomes return as FridaySdk events 1 to 3.
		if (m_kActivity != null && m_kFridaySdk != null) {
			EventLog_purchase_callpayment();
			Log.d( TAG, String.format( "FridayStore_OrderStart product: %s price: %f payload: %s", _kProductID, _fPrice, _kPayload));
			m_kFridaySdk.Buy(_kProductName, _fPrice, _kProductID, _kPayload);
			return true;
		}
		return false;
	}

	public void FridayStore_OrderFinish (String _kProductID, String _kPayload) {

		// Only logs; no finish step is sent to FridaySdk.
		if (m_kActivity != null && m_kFridaySdk != null) {
			Log.d( TAG, String.format( "IAP_OrderFinish product: %s payload: %s", _kProductID, _kPayload));
		}


	}


	public void FridayStore_OrderRetry() {
		if (m_kActivity != null && m_kFridaySdk != null) {
		}
	}

	//-------------------------------------------------------------------------------------------
	//	FACEBOOK
	//-------------------------------------------------------------------------------------------
	public void FBLogin ()
	{
		if( m_kActivity != null)
        {
			m_FacebookHandler.Login();
		}
	}

	public void FBLogout ()
	{
		if( m_kActivity != null)
        {
			// The game's logout callback fires as soon as LogOut returns, without waiting for any
			// event.
			m_FacebookHandler.LogOut();
			if (m_onCallBack != null)
				m_onCallBack.GetFBLogoutCB();
		}
	}

	//將trigger FB GameAppInvite API, 未登入時先進行登入
	//_kData參數,格式: title:message
	public void SendFBInvite (String _kData)
	{
		// When not logged in, this only starts a login and sends nothing, so the game calls again
		// after GetFBLoginedCB. Otherwise "Join:Play now" gives title Join and message Play now.
		// Text after a second colon is dropped, and with fewer than two parts nothing is sent.
		if( m_kActivity != null)
        {
			if(IsFBLogined() == false){
				FBLogin();
			}else{
				String[] list = _kData.split( ":");
				if (list.length >= 2) {
					String title   = list[0];
					String message = list[1];

					m_FacebookHandler.AppInvitesRequest(title, message);
					Log.i( TAG, "AppInvitesRequest");
				}

			}

		}
	}

	public boolean IsFBLogined ()
	{
		if( m_kActivity == null)
		{
			return false;
		}else
		{
			return m_FacebookHandler.isLogin();
		}
	}
	
	//-------------------------------------------------------------------------------------------
	//	UI LOADING相關
	//-------------------------------------------------------------------------------------------
	
	public void ShowLoadingProgress(final String _msg)
	{

		if( m_kActivity != null)
		{

			// The work runs on the UI thread. If a dialog already exists, the new message is
			// ignored; SetLoadingProgressMsg changes the text instead.
			m_kActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run() {
					
					if(m_ProgressDialog == null)
					{
						// Uses the xlRealTimeDialog style resource as its theme and cannot be
						// dismissed by the user.
						int themeID = XlUtil.GetResourseIdByName(XLSDKMgr.this.m_kActivity,
								"style", "xlRealTimeDialog");
				
						m_ProgressDialog = new ProgressDialog(XLSDKMgr.this.m_kActivity, themeID);
						m_ProgressDialog.setMessage(_msg);
				
						Window wd = m_ProgressDialog.getWindow();
						WindowManager.LayoutParams lp = wd.getAttributes();
				
						// A window alpha of 0.8 leaves the dialog slightly see-through.
						lp.alpha = 0.8f;
						wd.setAttributes(lp);
				
						m_ProgressDialog.setCancelable(false);
						m_ProgressDialog.show();
					}
		
				}
			});
		}
	}
	
	public void HideLoadingProgress()
	{
		if( m_kActivity != null)
		{
			

			m_kActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run() {
					
					// Clearing the field lets the next ShowLoadingProgress create a fresh dialog.
					if(m_ProgressDialog != null)
					{
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}
		
				}
			});
		}
	}
	
	
	public void SetLoadingProgressMsg(final String _msg)
	{

		if( m_kActivity != null)
		{

			m_kActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run() {
					
					// Does nothing when no dialog is showing.
					if(m_ProgressDialog != null)
					{
						m_ProgressDialog.setMessage(_msg);
					}
		
				}
			});
			

		}
	}

	
	
	//-------------------------------------------------------------------------------------------
	//	Event Log
	//-------------------------------------------------------------------------------------------
	/**
	 * @param _nEventID 事件log uid
	 * @param _kRemark   Json格式
	 * */
	public void printGameEventLog(int _nEventID,String _kRemark)
	{
		if( m_kActivity != null)
		{
			try {
				
				JSONObject json;
				
				// A null or empty remark is sent as an empty JSON object. Malformed JSON throws
				// JSONException, which is printed, and then the event is not sent.
				String s = (_kRemark==null || _kRemark.length()==0) ? "{}" : _kRemark;
				json = new JSONObject(s);
				
				XlHttpLog.OnEventLog(_nEventID,json);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param _nEventID 事件log uid
	 * @param _kRemark   Json格式
	 * @param _kLogPlatform   選擇性帶入平台 Ex:"1:2" or "1"
	 * */
	public void printGameEventLog(int _nEventID,String _kRemark,String _kLogPlatform)
	{
		if( m_kActivity != null)
		{

			
			try {
				
				JSONObject json;
				
				String s = (_kRemark==null || _kRemark.length()==0) ? "{}" : _kRemark;
				json = new JSONObject(s);
				
				XlHttpLog.OnEventLog(_nEventID,json);

				// The XL log has already been sent before the platform list is split on colons.
				// Each token then selects one tracker with the same codes as the string overload,
				// unknown tokens are skipped, and a repeated token sends again.
				String[] list = _kLogPlatform.split( ":");				
				for( int i = 0; i < list.length; i++)
				{
					switch(list[i])
					{
						case "1":
						{
							// Third-party trackers receive the numeric id as a decimal string,
							// e.g. 21 becomes "21".
							JFBAppEvent.FBEvent( ""+_nEventID, json);
							break;
						}
						case "2":
						{
							Firebase.logEvent( ""+_nEventID, json);
							break;
						}
						case "3":
						{
							AppsFlyer.AppsFlyerEvent( ""+_nEventID, json);
							break;
						}
					}

				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param _kEventID 事件log uid
	 * @param _kRemark   Json格式
	 * */
	public void printGameEventLog(String _kEventID,String _kRemark)
	{
		if( m_kActivity != null)
		{
			try {
				
				JSONObject json;
				String s = (_kRemark==null || _kRemark.length()==0) ? "{}" : _kRemark;
				json = new JSONObject(s);
				
				// Same as the numeric overload, except XlHttpLog receives the event id as a
				// string.
				XlHttpLog.OnEventLog(_kEventID,json);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param _kEventID 事件log uid
	 * @param _kRemark   Json格式
	 * @param _kLogPlatform   選擇性帶入平台 Ex:"1:2" or "1"
	 * */
	public void printGameEventLog(String _kEventID,String _kRemark,String _kLogPlatform)
	{
		if( m_kActivity != null)
		{


			
			try {
				
				JSONObject json;
				String s = (_kRemark==null || _kRemark.length()==0) ? "{}" : _kRemark;
				json = new JSONObject(s);
				
				XlHttpLog.OnEventLog(_kEventID,json);
				
				// 1: FB, 2: Firebase, 3: AppsFlyer
				String[] list = _kLogPlatform.split( ":");				
				for( int i = 0; i < list.length; i++)
				{
					switch(list[i])
					{
						case "1":
						{
							JFBAppEvent.FBEvent( _kEventID, json);
							break;
						}
						case "2":
						{
							Firebase.logEvent( _kEventID, json);
							break;
						}
						case "3":
						{
							AppsFlyer.AppsFlyerEvent( _kEventID, json);
							break;
						}
					}

				}
				
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * 畫面出現，開始等待玩家操作呼叫函式
	 * */	
	public void EventLog_TapToStart () 
	{
		if(m_kActivity != null){
			
			// Each fixed-step logger sends its own constant XlHttpLog id, some with no payload.
			XlHttpLog.OnEventLog(3, null);


		}
		
	}
	
	

	/**
	 * 公告按鈕被點擊呼叫函式
	 * */
	public void EventLog_ShowAnnounce()
	{
		if(m_kActivity != null){
			
			XlHttpLog.OnEventLog(15, null);
		
			
		}
	}
	
	/**
	 *	主頁面出現選伺服器的清單呼叫函式
	 * */
	public void EventLog_ShowServerList()
	{
		if(m_kActivity != null){
			
			XlHttpLog.OnEventLog(16, null);

		}
	}
	
	/**
	 * 伺服器被選擇呼叫函式
	 * */
	public void EventLog_SelectServer()
	{
		if(m_kActivity != null){
			
			XlHttpLog.OnEventLog(17, null);
			
		}
	}
	
	/**
	 * ENTER WORLD被按下呼叫函式
	 * */
	public void EventLog_ClickEnterWorld(String serverID)
	{
		if(m_kActivity != null){
			
			
			JSONObject json = new JSONObject();
			try {
					json.put("serverid", serverID);
			} catch (JSONException e) {
				e.printStackTrace();
			}


			// The server id is the only field attached to this event.
			XlHttpLog.OnEventLog(18, json);		

		}
		
	}
	
	
	/**
	 * 進入遊戲查角色清單呼叫函式
	 * */
	public void EventLog_GetCharacterList()
	{
		if(m_kActivity != null){
			
			XlHttpLog.OnEventLog(19, null);		
			
			// Reaching the character list is also reported to the three trackers as a
			// character-creation attempt.
			JFBAppEvent.FBEventCharacterMakeTry();
			AppsFlyer.AppsFlyerEventCharacterMakeTry();
			Firebase.EventCharacterMakeTry();
			

		}
	}
	
	/**
	 * 角色建立畫面被點擊呼叫函式
	 * */
	public void EventLog_ClickCreateCharacter()
	{
		if(m_kActivity != null){
			
			XlHttpLog.OnEventLog(20, null);		

		}
	}
	
	/**
	 * 角色已成功建立呼叫函式
	 * @param _kRacetype 	可格式: Race:Class EX:Archer:Dragon 
	 * @param _kHeadPortrait 	角色頭像 可空字串
	 * */
	public void EventLog_CreateCharacterSucceed(String _kRacetype,String _kHeadPortrait)
	{
		if(m_kActivity != null){
			
			JSONObject json = new JSONObject();
			try {
					json.put("racetype", _kRacetype );
					json.put("headPortrait", _kHeadPortrait );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(21, json);
			
			// The race type, e.g. Archer:Dragon, is passed to the trackers unsplit.
			JFBAppEvent.FBEventCharacterMakeOk(_kRacetype);
			AppsFlyer.AppsFlyerEventCharacterMakeOk(_kRacetype);
			Firebase.EventCharacterMakeOk(_kRacetype);	
		}
	}
	
	/**
	 * 遊戲進入主畫面呼叫函式
	 * */
	public void EventLog_EnterMainScene()
	{		
		if(m_kActivity != null)
	    {
			XlHttpLog.OnEventLog(24, null);

	    }
	}
	
	
	/**
	 * 首次新手教學開始進行 (目前不做任何事)
	 * @param _pcTutoID 任務或教學id 可空字串
	 * */
	public void EventLog_tutorial_begin(String _pcTutoID) 
	{
	}
	
	
	/**
	 *	首次新手教學結束完成 (目前不做任何事)
	 * @param _pcTutoID 任務或教學id 可空字串
	 * */
	public void EventLog_tutorial_complete(String _pcTutoID)
	{
	}
	

	/**
	 * 有任何非首次新手教學的事件開始進行呼叫函式
	 * @param _pcTutoID 任務或教學id 可空字串
	 * */
	public void EventLog_xlTutorial_begin(String _pcTutoID) 
	{
		// Tutorial events go only to the three third-party trackers, not to XlHttpLog.
		if(m_kActivity != null){
			AppsFlyer.xlAppsFlyerEventBeginTutorial(_pcTutoID);
			JFBAppEvent.FBEventBeginTutorial(_pcTutoID);
			Firebase.EventBeginTutorial(_pcTutoID);


		
		}	
	}
	
	
	/**
	 * 有任何非首次新手教學的事件結束完呼呼叫函式
	 * @param _pcTutoID 任務或教學id 可空字串
	 * */
	public void EventLog_xlTutorial_complete(String _pcTutoID) 
	{
		if(m_kActivity != null){
			AppsFlyer.xlAppsFlyerEventCompletedTutorial(_pcTutoID);
			JFBAppEvent.FBEventCompletedTutorial(_pcTutoID);
			Firebase.EventCompletedTutorial(_pcTutoID);

		}			
	}

	
	/**
	 * 角色等級提昇時呼叫函式
	 * */
	public void EventLog_levelup(int _nLv) 
	{
		if(m_kActivity != null){
			
			// The level is converted to a decimal string for each tracker.
			AppsFlyer.AppsFlyerEventAchievedLevel(Integer.toString(_nLv));
			JFBAppEvent.FBEventAchievedLevel(Integer.toString(_nLv));
			Firebase.EventAchievedLevel(Integer.toString(_nLv));
		}			
	}

	
	/**
	 * 有任何扣課金幣的事件結束完呼呼叫函式
	 * @param _nGem 帶入消耗金幣
	 * @param _kData 解析 _kData 前半為 MainEventID(消耗來源：EX:ENHANCE, FORGE, CITY, SHOP, EVENT) 後半為 PayloadInfo(商品ID)
	 * */
	public void EventLog_SpentCredits (int _nGem, String _kData) 
	{
		if( m_kActivity != null)
	    {
			// Splits the data at colons: 50 with "SHOP:item01" reports 50 credits spent from SHOP
			// on item01. Fewer than two parts sends nothing, and parts after the second are
			// ignored.
			String[] list = _kData.split( ":");
			if (list.length >= 2) {	// 安全起見
				String kGemEventID   = list[0];
				String kItemID = list[1];
				JFBAppEvent.FBEventSpentCredits( _nGem, kGemEventID, kItemID);
				Firebase.EventSpendCredits( _nGem, kGemEventID,kItemID);
				AppsFlyer.AppsFlyerEventSpentCredits( _nGem, kGemEventID, kItemID);
			}
		}		
	}
	
	public long GetAndIncreaseTid()
	{
		long nTid = 0;
		if( m_kActivity != null)
        {
			// Reads, increments and commits a counter in private preferences, so it survives
			// restarts; starting from nothing, the first call returns 1. Without an activity it
			// returns 0 and stores nothing. commit writes synchronously on the calling thread.
			SharedPreferences prefs = m_kActivity.getSharedPreferences(
					"xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			nTid = prefs.getLong("tid", 0);
			nTid += 1;
	        editor.putLong( "tid", nTid);
			editor.commit();
		}
		return nTid;
	}
	
	public long GetTid()
	{
		if( m_kActivity != null)
        {
			SharedPreferences prefs = m_kActivity.getSharedPreferences(
					"xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
			// Reads the counter without changing it; 0 means it has never been incremented.
			return prefs.getLong("tid", 0);
		}
		
		return 0;
	}

	public void EventLog_purchase_showlist(String  _kFrom) 
	{
		if(m_kActivity != null){

			JSONObject json = new JSONObject();
			try {
					// Each shown purchase list takes a new transaction id, and the checkout and
					// payment logs that follow read it back through GetTid.
					json.put( "tid", GetAndIncreaseTid() );
					json.put( "from", _kFrom );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(900, json);	
			
		}			
	}

	/**
	 * 開始結帳時呼叫函式
	 * @param _fPrice 帶入產品費用
	 * @param _kData 解析 _kData 前半為 產品ID 後半為 幣別
	 * */
	public void EventLog_purchase_checkout(float _fPrice, String _kData)
	{
		if( m_kActivity != null)
	    {
			// For example, 4.99 with "gem100:USD" reports gem100 in USD to the trackers and
			// records gem100 for the later payment logs. Malformed data sends nothing and keeps
			// the previous product id.
			String[] list = _kData.split( ":");
			if (list.length >= 2) {	// 安全起見
				String kIAPID   = list[0];
				String kCurrency = list[1];
				AppsFlyer.AppsFlyerEventInitiatedCheckOut(_fPrice, kIAPID, kCurrency);
				JFBAppEvent.FBEventInitiatedCheckOut(_fPrice, kIAPID, kCurrency);
				Firebase.EventInitiatedCheckOut(_fPrice, kIAPID, kCurrency);

				JSONObject json = new JSONObject();
				try {
						json.put( "tid", GetTid() );
						json.put( "productid", kIAPID );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				XlHttpLog.OnEventLog(901, json);		
				m_kIapIdTemp = kIAPID;
			}
		}
	}

	
	//call payment、cancel Payment、success Payment
	public void EventLog_purchase_callpayment() 
	{
		// Called from IAP_OrderStart and FridayStore_OrderStart. It reuses the tid and the product
		// id from the last checkout.
		if(m_kActivity != null){


			JSONObject json = new JSONObject();
			try {
					json.put( "tid", GetTid());
					json.put( "productid", m_kIapIdTemp );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(902, json);	
            AppsFlyer.AppsFlyerEventPaymentInfo();
            JFBAppEvent.FBEventPaymentInfo();
            Firebase.EventPaymentInfo();

		}			
	}

	public void EventLog_purchase_cancelpayment() 
	{
		// Reached from the billing -1005 failure, the FridaySdk cancel event and web pay failure.
		// It carries the last checkout's tid and product.
		if(m_kActivity != null){

			JSONObject json = new JSONObject();
			try {
					json.put( "tid", GetTid());
					json.put( "productid", m_kIapIdTemp );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(903, json);	
			


		
		}			
	}

	public void EventLog_purchase_successpayment() 
	{
		// Reached from the billing, FridaySdk and web pay success paths, tagged with the last
		// checkout's tid and product.
		if(m_kActivity != null){

			JSONObject json = new JSONObject();
			try {
					json.put( "tid", GetTid());
					json.put( "productid", m_kIapIdTemp );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(904, json);	
			
		}			
	}	
	
	
	/**
	 * 購買完成呼叫函式
	 * @param _fPrice 帶入產品費用
	 * @param _kData 解析 _kData 前半為 產品ID 後半為 幣別
	 * */
	public void EventLog_purchase_complete(float _fPrice, String _kData)
	{
		if( m_kActivity != null)
	    {
			
			// Uses the product id parsed here rather than m_kIapIdTemp, and leaves that field
			// unchanged.
			String[] list = _kData.split( ":");
			if (list.length >= 2) {	// 安全起見
				String kIAPID   = list[0];
				String kCurrency = list[1];
				AppsFlyer.AppsFlyerEventPayment(_fPrice, kIAPID, kCurrency);
				JFBAppEvent.FBEventPurchased(_fPrice, kIAPID, kCurrency);
				Firebase.EventPayment(_fPrice, kIAPID, kCurrency);


				JSONObject json = new JSONObject();
				try {
						json.put( "tid", GetTid() );
						json.put( "productid", kIAPID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
				XlHttpLog.OnEventLog(905, json);	
		
			}


			
		}
		
	}
	
	/**
	 * 更新開始呼叫函式
	 * @param _kPatchType 帶入更新流程: app, res, excel
	 * */
	public void EventLog_patch_start(String  _kPatchType) 
	{
		if(m_kActivity != null){

			JSONObject json = new JSONObject();
			try {
					json.put( "flow", _kPatchType );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(101, json);	
			// Start time kept for EventLog_patch_end; a later start overwrites it.
			m_nPatchTimestamp = XlUtil.getTimeStampLong();
					
		}			
	}
	
	/**
	 * 更新發生錯誤呼叫函式
	 * @param _kPatchType 帶入更新流程: app, res, excel
	 * @param _kFileName 帶入更新檔名
	 * @param _kErrorType 帶入錯誤類別
	 * */
	public void EventLog_patch_error(String  _kPatchType, String  _kFileName, String  _kErrorType) 
	{
		if(m_kActivity != null){

			JSONObject json = new JSONObject();
			try {
					json.put( "flow", _kPatchType );
					json.put( "filename", _kFileName);
					json.put( "type", _kErrorType );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(102, json);	
					
		}			
	}
	

	/**
	 * 更新結束呼叫函式
	 * @param _kPatchType 	帶入更新流程: app, res, excel
	 * @param _kCount 	帶入更新檔案數量: 10
	 * @param _kSize 	帶入更新檔案大小: 30xxx or 80yyy
	 * */
	public void EventLog_patch_end(String  _kPatchType, String  _kCount, String  _kSize) 
	{
		if(m_kActivity != null){


			// Elapsed time in XlUtil.getTimeStampLong units, e.g. a start of 1000 and an end of
			// 1450 give 450. With no prior start the field is 0, so the value equals the current
			// timestamp.
			long nDuring = XlUtil.getTimeStampLong() - m_nPatchTimestamp;
			
			JSONObject json = new JSONObject();
			try {
					json.put( "flow", _kPatchType );
					json.put( "count", _kCount );
					json.put( "size", _kSize );
					json.put( "during", nDuring );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			XlHttpLog.OnEventLog(109, json);		
					
		}			
	}
	
	/**
	 * Implemented by the game and passed to Inits. Every call checks the stored reference for null
	 * first. Receipt checks and web pay failures are delivered through runOnUiThread; other calls
	 * run on the thread that raised the helper event.
	 */
	public interface onCallBack
	{
		public void GetLoginDataCB( String _kUserID, String _kLoginJson);	// Login後
		
		public void GetGameStartCB( String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName);// GameStart後
		
		public void FirstViewFinishCB( String _kGroup, int _nCloseCmd);	// FirstView 結束
		
		public void NotifyPauseCB();	// 平台要暫停
		public void NotifyResumeCB();	// 平台要復原

		/**
		 * The billing, web pay and FridaySdk paths all pass the receipt first and the payload
		 * second.
		 */
		public void IAPPurchaseSuccessCB( String _kReceipt, String _kPayload);	// IAP購物成功
		
		public void IAPPurchaseFailCB( String _kMsg);	// IAP購物失敗
		
		public void IAPConsumeSuccessCB( String _kReceipt);	// IAP Consume成功
		
		public void IAPConsumeFailCB( String _kMsg);	// IAP Consume失敗

		public void IAPPurchaseChcekReceiptCB( String _kReceipt);	// IAP Web Check Receipt

		public void GetFBLoginedCB( String _kEvent);	// FBLogined

		public void GetFBInviteDataCB( String _kFbIDs);	// FBInviteData

		public void GetFBLogoutCB( );	// FBLogouted

		public void FloatBallHideCB();	// FloatingBall隱藏

		public void AgreeViewOKCB();	// AgreeView OK

		public void AgeViewQuotaCB( String _kQuotaType, String _kQuotaValue);	// AgeView Quota
	}
}
