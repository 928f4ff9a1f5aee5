/*
 * First screen of the login flow, where every login path (quick, account, new account, Facebook,
 * Google, Twitter) waits behind the agreement check box read by checkAgreement. Quick and social
 * logins call the account API through XlWebDataAsynTask, save the returned account data in
 * XlAccountAPI and close with RESULT_OK through loginDone. Account login and new account run in
 * their own activities, and onActivityResult passes on their RESULT_OK. Each social handler
 * reports its sign-in through a listener; its session is then closed and its id and token go to
 * SocialLogin. Back and x_back report "login_cancel" and close the screen.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.FacebookHandler;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.GooglePlusHandler;
import com.dalrovel.sdk.ibridge.JFBAppEvent;
import com.dalrovel.sdk.ibridge.TwitterSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述: 新玩家的第一個畫面 (快速登入, 帳號登入, 建立帳號, 社交登入)
 */
public class XlStartupActivity extends Activity
{
	final String TAG = "XlStartupActivity";
	GooglePlusHandler m_GooglePlusHandler;
	FacebookHandler m_FacebookHandler;
	TwitterSDK m_Twitter;

	View mView = null;
	Activity mThisActivity = null;
	CheckedTextView mAgreeCheck = null;

	/**
	 * Passed to XlUtil.checkPermissionGranted at the end of onCreate; from Android 6 on only those
	 * not yet granted are requested, and the answer comes back through onRequestPermissionsResult
	 * below.
	 */
	String[] RequirePermissionList = {
	        "android.permission.READ_EXTERNAL_STORAGE",
	        "android.permission.WRITE_EXTERNAL_STORAGE",
	        "android.permission.GET_ACCOUNTS",
	};

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout is looked up by name at run time; the id is 0 when x_startup is missing, and
		// inflating 0 throws.
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_startup");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);

		mThisActivity = this;

		//設定按鈕方法
		ClickListener();

		// A string resource xlhide_twitter_login holding 1 hides the Twitter button; when the
		// resource is absent the id is 0 and the button stays. Its text must be an integer, since
		// parseInt throws on anything else, e.g. "yes".
		int hidetwid = XlUtil.GetResourseIdByName(getPackageName(), "string", "xlhide_twitter_login");
		if(hidetwid != 0){
			hidetwid = Integer.parseInt(getResources().getString(hidetwid));
			Log.d(TAG, "xlhide_twitter_login " +hidetwid);
			if( hidetwid == 1 ){
				Button twitterbtn = (Button)findViewById(getResources().getIdentifier("twitterlogin", "id", getPackageName()));
				twitterbtn.setVisibility(View.GONE);
			}
		}

        //Facebook init
        m_FacebookHandler = new FacebookHandler(mThisActivity);
        // The Facebook button is found by id name and stored in the handler; its click starts the
        // Facebook login only once the agreement box is checked.
        int nFBButtonID = getResources().getIdentifier("fblogin", "id", getPackageName());
        m_FacebookHandler.m_FBLoginBtn = (Button)findViewById(nFBButtonID);
        m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if (checkAgreement())
                    m_FacebookHandler.Login();
            }
        });

        m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener()
        {
            @Override
            public void onEventCall(String _kEvent, Object... _kObject)
            {
                // Only the "FBLogin" event leads on and any other event name is ignored. The
                // Facebook session is closed first, then the id and token read from the handler go
                // to the account API.
                if (_kEvent.contentEquals("FBLogin"))
                {
                	m_FacebookHandler.LogOut();
                	SocialLogin("facebook", m_FacebookHandler.m_FBID, m_FacebookHandler.m_FBToken, XlAccountAPI.CREATE_STATUS_FACEBOOK);
                }
            }
        });

        //Google init
        m_GooglePlusHandler = new GooglePlusHandler(mThisActivity);
        int nGoogleBtnID = getResources().getIdentifier("sign_in_button", "id", getPackageName());
        m_GooglePlusHandler.mSignInButton = (Button)findViewById(nGoogleBtnID);
        m_GooglePlusHandler.mSignInButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if (checkAgreement())
                    m_GooglePlusHandler.GooglePlusLogin();
            }
        });
        // The callback's own result string is not read; the id and token come from the handler's
        // fields.
        m_GooglePlusHandler.setOnGetTokenListener(new GooglePlusHandler.OnGetTokenListener()
        {
            @Override
            public void onCompleted(String _kResult)
            {
            	m_GooglePlusHandler.GooglePlusLogout();
            	SocialLogin("google", m_GooglePlusHandler.m_GoogleID, m_GooglePlusHandler.m_GoogleToken, XlAccountAPI.CREATE_STATUS_GOOGLEPLUS);
            }
        });

        //Twitter init
        m_Twitter = new TwitterSDK(mThisActivity);
        int nTwitterBtnID = getResources().getIdentifier("twitterlogin", "id", getPackageName());
        m_Twitter.m_TwitterButton = (Button)findViewById(nTwitterBtnID);
        m_Twitter.m_TwitterButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if (checkAgreement())
                    m_Twitter.Login();
            }
        });

        m_Twitter.setOnEventListener(new TwitterSDK.OnEventListener()
        {
            @Override
            public void onEventCall(String _kEvent, Object... _kObject)
            {
                // Only "TwitterLoginSuccess" leads on. Here the handler's token is passed as the
                // social id and its secret as the token.
                if (_kEvent.contentEquals("TwitterLoginSuccess"))
                {
                	m_Twitter.Logout();
                	SocialLogin("twitter", m_Twitter.m_Token, m_Twitter.m_Secret, XlAccountAPI.CREATE_STATUS_TWITTER);
                }
            }
        });

		//螢幕方向
		XlUtil.configRequestedOrientation(this);

		//檢察權限設定
		XlUtil.checkPermissionGranted(this, RequirePermissionList);

		Log.d(TAG, "create done");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the whole login: the account API's listener, when its instance exists,
		// hears "login_cancel", the screen closes, and returning true keeps the default back
		// handling from running as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (XlAccountAPI.m_Inst != null)
				XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( XlAccountAPI.m_Inst != null )
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( XlAccountAPI.m_Inst != null )
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
	}

	/******************************************************************************************************************/

	void ClickListener()
	{
		// The three main buttons are each gated by checkAgreement; account login and new account
		// open their activities for a result, handled in onActivityResult under their request
		// codes.
		Button fast_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_fast_login"));
		fast_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkAgreement())
					FastLogin();
			}
		});
		Button login_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_login"));
		login_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkAgreement())
					startActivityForResult(new Intent(getApplicationContext(), XlLoginActivity.class), XlAccountAPI.LOGIN_REQUEST_CODE);
			}
		});
		Button reg_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_reg"));
		reg_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkAgreement())
					startActivityForResult(new Intent(getApplicationContext(), XlCreateAccountActivity.class), XlAccountAPI.CREATE_REQUEST_CODE);
			}
		});

		//同意條款
		mAgreeCheck = (CheckedTextView) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_startup_checkedTextView"));
		// Each tap flips the box through toggle(); its checked state is the only thing
		// checkAgreement reads.
		mAgreeCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAgreeCheck.toggle();
			}
		});
		// The terms and license links open in a web view and are not gated by the agreement, so
		// the player can read them before agreeing.
		TextView term = (TextView) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_startup_agreement_term"));
		term.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_AGREEMENT));
			}
		});
		TextView regulation = (TextView) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_startup_agreement_regulation"));
		regulation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_LICENSE));
			}
		});

		ImageButton x_back = (ImageButton) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_back"));
		// x_back is optional in the layout; when present it cancels exactly like the back key.
		if (x_back != null) {
			x_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (XlAccountAPI.m_Inst != null)
						XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
					finish();
				}
			});
		}
	}

	/**
	 * Gate for all six login paths: true when the box is checked; otherwise a dialog shows the
	 * x_startup_agreement_tip text and false is returned, so the caller starts nothing. The OK
	 * button only closes the dialog.
	 */
	boolean checkAgreement()
	{
		if (mAgreeCheck.isChecked())
			return true;

		String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_startup_agreement_tip"));
		XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
		return false;
	}

	void loginDone()
	{
		// Only with a live account API instance does the listener hear LOGIN_SUCCEEDED and the
		// screen close with RESULT_OK; without one the screen stays open.
		if (XlAccountAPI.m_Inst != null) {
			XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
			setResult(RESULT_OK);
			finish();
		}
	}

	public void FastLogin()
	{
		// No arguments are passed (null map). The task is the default one: GET with the wait
		// dialog.
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT_QUICKLY, null);
		if (XlUtil.DEBUG_LOG) Log.i(TAG, Url);

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";

				if (XlUtil.DEBUG_LOG) Log.i(TAG, "Result:" + _Result);
				// An empty result is the task's failure value and leaves kStatus at "-1" for the
				// error dialog. Only status "1" counts as success; any other status string, e.g.
				// "0", is shown as is.
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1")) {
							// data is read as a string and parsed again. The values are saved in
							// this order; a missing key throws at that point, the values before it
							// stay saved, and the error dialog then shows status "1".
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_FASTLOGIN); // Fast login.

							// Each of the four event calls gets the tag "fast", and the register
							// listener hears CREATE_STATUS_ID.
							JFBAppEvent.FBEventAccountMakeTry("fast");
							AppsFlyer.AppsFlyerEventAccountMakeTry("fast");
							XlHttpLog.XlEvent_AccountMakeTry("fast");
							Firebase.EventAccountMakeTry("fast");
							if (XlAccountAPI.m_Inst != null)
								XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_ID);
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bResult)
					loginDone();
				else
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
			}
		});

		task.execute(Url);
	}

	/// _kProvider: facebook, google, twitter; _nRegister: register result of a first login (1, 3, 4).
	public void SocialLogin(final String _kProvider, String _kSocialID, String _kToken, final int _nRegister)
	{
		// _kProvider is both the platform argument and, on a first login, the tag for the event
		// calls.
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, _kProvider);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, _kSocialID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, _kToken);

		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		if (XlUtil.DEBUG_LOG) Log.i(TAG, Url);

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";

				if (XlUtil.DEBUG_LOG) Log.i(TAG, "Result:" + _Result);
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						// Same parsing and error path as FastLogin; this answer also carries
						// account_name, and the login status is set to account login, not fast
						// login.
						if (kStatus.equals("1")) {
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);

							// isfirst 1 marks the first login with this social account: only then
							// do the event calls fire and the register listener hear _nRegister,
							// e.g. CREATE_STATUS_TWITTER for Twitter. A missing isfirst throws
							// after all values are saved.
							if (subObj.getInt("isfirst") == 1) {
								//First time login
								JFBAppEvent.FBEventAccountMakeTry(_kProvider);
								AppsFlyer.AppsFlyerEventAccountMakeTry(_kProvider);
								XlHttpLog.XlEvent_AccountMakeTry(_kProvider);
								Firebase.EventAccountMakeTry(_kProvider);
								if (XlAccountAPI.m_Inst != null)
									XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(_nRegister);
							}
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bResult)
					loginDone();
				else
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
			}
		});

		task.execute(Url);
	}

	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData)
	{
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		Log.i(TAG, "onActivityResult RequestCode=" + Integer.toString(_nRequestCode) + " nResultCode=" + _nResultCode);

		// Every result is handed to all three social handlers first, whatever its request code.
		if(m_GooglePlusHandler != null) m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
		if(m_FacebookHandler != null) m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
		if(m_Twitter != null) m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);

		switch (_nRequestCode) {
			case XlAccountAPI.LOGIN_REQUEST_CODE:
			case XlAccountAPI.CREATE_REQUEST_CODE:
				// A successful account login or new account closes this screen with RESULT_OK as
				// well; any other result, e.g. RESULT_CANCELED, leaves it open to choose again.
				if (_nResultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}
}
