/*
 * Lets a user whose account is already identified in XlAccountAPI bind it either to a new account
 * name and password typed into the form, or to a Facebook, Google or Twitter identity. onCreate
 * inflates a layout looked up by resource name, sets input filters, and wires each social button
 * to its handler; each handler's success callback logs out of that provider and then calls the
 * matching link method. Every link method sends the current user ID and stored password plus the
 * new credentials as a URL built by XlAccountAPI.MakeURL, run on an XlWebDataAsynTask. Each
 * completion callback parses the JSON reply; on status "1" it stores the returned account fields
 * in XlAccountAPI and shows a confirmation dialog, and otherwise it shows an error dialog with the
 * status. onActivityResult passes results on to the three social handlers so their sign-in flows
 * can finish.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 描述: 綁定
 */
@SuppressWarnings("deprecation")
public class XlLinkActivity extends Activity
{
	/**
	 * Tag for every Log call in this activity.
	 */
	final String TAG = "XlLinkActivity";
	/**
	 * The three social handlers are created in onCreate; onActivityResult null-checks each one
	 * before passing results to it.
	 */
	GooglePlusHandler m_GooglePlusHandler;
	FacebookHandler m_FacebookHandler;
	TwitterSDK m_Twitter;
	
	/**
	 * Root of the inflated layout; the account, password, hello-text and link-button lookups go
	 * through it rather than through the activity.
	 */
	View mView = null;
	
    //m_Inst 統一用 XlAccountAPI.m_Inst 判斷
	
	Activity mThisActivity = null;
	/**
	 * Filled from the form each time LinkAccount runs, before validation, so they hold the last
	 * attempt even if it was rejected.
	 */
	String mLinkAccount = "";
	String mLinkPassword = "";
	
	/**
	 * Passed to XlUtil.checkPermissionGranted at the end of onCreate; the grant results come back
	 * through onRequestPermissionsResult.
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
		// Keeps the screen from turning off while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Layout and view IDs are resolved by name at runtime through XlUtil instead of R
		// constants, so the resources must exist under these exact names.
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_link_account");
		LayoutInflater inflater = getLayoutInflater();
		mView = inflater.inflate(layout_id, null);
		setContentView(mView);

		mThisActivity = this;
		
		//顯示資訊
		TextView nowID = (TextView) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_link_id"));
		// The hello string is a format string that takes one argument, the current user ID from
		// XlAccountAPI.
		nowID.setText(this.getString(XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_hello_msg"),
				XlAccountAPI.GetUserID()));
		
		//限制帳號密碼
		EditText accountEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		// The filters only limit which characters can be typed; the 6 to 15 length rule is checked
		// separately in LinkAccount.
		accountEdit.setFilters(XlUtil.GetAccountInputFilter());
		EditText passwordEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());
		
		//設定按鈕方法
		ClickListener();
		
		
		//社交連結需要判斷顯示方式
		LinearLayout fastlayout = (LinearLayout) findViewById(getResources().getIdentifier("xlfastinlinklayout", "id", getPackageName()));
		// The fast-login block is shown by default and the social block is hidden; the optional
		// layout-type resource below can swap them.
		LinearLayout sociallayout = (LinearLayout) findViewById(getResources().getIdentifier("xlsociallinklayout", "id", getPackageName()));
		//預設快速登入
		fastlayout.setVisibility(View.VISIBLE);
		sociallayout.setVisibility(View.GONE);
		
		// A lookup result of 0 is treated as resource not defined, which keeps the default.
		// Otherwise the string must hold a decimal integer, because parseInt's
		// NumberFormatException is not caught here. A value of 1 shows the social block; any other
		// number keeps the fast block.
		int type = XlUtil.GetResourseIdByName(getPackageName(), "string", "xllogin_layout_type");
		if(type != 0){
			type = Integer.parseInt(getResources().getString(type));
			Log.d(TAG, "xllogin_layout_type " +type);
			if( type == 1 ){
				fastlayout.setVisibility(View.GONE);
				sociallayout.setVisibility(View.VISIBLE);
			}
		}
		// Same optional-flag pattern: only a value of 1 hides the Twitter button. The button still
		// gets its handler and click listener further down.
		int hidetwid = XlUtil.GetResourseIdByName(getPackageName(), "string", "xlhide_twitter_login");
		if(hidetwid != 0){
			hidetwid = Integer.parseInt(getResources().getString(hidetwid));
			Log.d(TAG, "xlhide_twitter_login " +hidetwid);
			if( hidetwid == 1 ){
				int id = getResources().getIdentifier("xltwitterlink", "id", getPackageName());
				Button twitterbtn = (Button)findViewById(id);
				twitterbtn.setVisibility(View.GONE);
			}
		}
	
		
        //Facebook init
        m_FacebookHandler = new FacebookHandler(mThisActivity);
        // The button is handed to the handler as a field, and its click starts the handler's Login
        // flow.
        int nFBButtonID = getResources().getIdentifier("xlfblink", "id", getPackageName());
        m_FacebookHandler.m_FBLoginBtn = (Button)findViewById(nFBButtonID);
        m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                m_FacebookHandler.Login();
            }
        });

        // Only the "FBLogin" event is acted on, and others are ignored. facebookLoginLink then
        // reads m_FBID and m_FBToken from the handler, so those fields must still hold the login
        // values after LogOut.
        m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener()
        {
            @Override
            public void onEventCall(String _kEvent, Object... _kObject)
            {
                if (_kEvent.contentEquals("FBLogin"))
                {
                	m_FacebookHandler.LogOut();
                	//Facebook Login
                	facebookLoginLink();
                }
            }
        });

        //Google init
        m_GooglePlusHandler = new GooglePlusHandler(mThisActivity);
        int nGoogleBtnID = getResources().getIdentifier("xlgplink", "id", getPackageName());
        m_GooglePlusHandler.mSignInButton = (Button)findViewById(nGoogleBtnID);
        m_GooglePlusHandler.mSignInButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_GooglePlusHandler.GooglePlusLogin();
            }
        });
        // The callback's _kResult is not used; GoogleLoginLink reads m_GoogleID and m_GoogleToken
        // from the handler after the Google logout call.
        m_GooglePlusHandler.setOnGetTokenListener(new GooglePlusHandler.OnGetTokenListener()
        {
            @Override
            public void onCompleted(String _kResult)
            {
            	m_GooglePlusHandler.GooglePlusLogout();
            	GoogleLoginLink();
            }
        });

        //Twitter init
        m_Twitter = new TwitterSDK(mThisActivity);
        int nTwitterBtnID = getResources().getIdentifier("xltwitterlink", "id", getPackageName());
        m_Twitter.m_TwitterButton = (Button)findViewById(nTwitterBtnID);
        m_Twitter.m_TwitterButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_Twitter.Login();
            }
        });

        // "TwitterLoginSuccess" logs out and then sends the link request using m_Token and
        // m_Secret still held by the handler; "TwitterLoginFail" and any other event do nothing.
        m_Twitter.setOnEventListener(new TwitterSDK.OnEventListener()
        {
            @Override
            public void onEventCall(String _kEvent, Object... _kObject)
            {
                if (_kEvent.contentEquals("TwitterLoginSuccess"))
                {
                	m_Twitter.Logout();
                	TwitterLoginLinkAPI();
                }
                else if (_kEvent.contentEquals("TwitterLoginFail"))
                {
                	// login failure is ignored
                }
            }
        });
        
		//Back按鈕連接
		XlUtil.configBackButton(this, mView);
		
		//螢幕方向
		XlUtil.configRequestedOrientation(this);
		
		//檢察權限設定
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
		
		// By this point the back button, screen orientation and permission check have all been set
		// up through XlUtil.
		Log.d(TAG, "create done");
	

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The permission request was made by XlUtil.checkPermissionGranted, so its results are
	    // handed straight back to XlUtil.
	    XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the named package is not installed, so
	 * bInstall stays false in that case and becomes true only when the lookup succeeds.
	 */
	boolean checkFBAppInstall() {
	    
	    boolean bInstall = false;
	    
	    try {
	        
	        getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            bInstall = true;
	        
	    } catch (PackageManager.NameNotFoundException e) {
	        
	    }
	    
	    return bInstall;
	}
	
	/**
	 * Builds a one-button tip dialog styled with the TipDialog resource. Pressing OK dismisses it
	 * and then starts the Facebook login flow.
	 */
	void showFBAppInstallMsgDialog() {
	    
	    // This is tip dialog to avoid FB login failed.
	    final int styles_id = XlUtil.GetResourseIdByName(getPackageName(), "style", "TipDialog");
	    final Dialog dg = new Dialog(mThisActivity, styles_id);
	    
	    // Touches outside the dialog do not close it, so it is normally closed through the OK
	    // button.
	    dg.setCanceledOnTouchOutside(false);
	    
	    final int layout_id = XlUtil.GetResourseIdByName(getPackageName(), "layout", "x_dialog");
	    final View view = getLayoutInflater().inflate(layout_id, null);
	    
	    dg.setContentView(view);
	    
	    final TextView title = (TextView) dg.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_dialog_title"));
	    title.setText(getResources().getString(XlUtil.GetResourseIdByName(getPackageName(), "string", "x_fblogin_tip_title")));
	    
	    final TextView msg = (TextView) dg.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_dialog_msg"));
	    msg.setText(getResources().getString(XlUtil.GetResourseIdByName(getPackageName(), "string", "x_fblogin_tip_msg")));
	    
	    final Button btn = (Button) dg.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_dialog_okbtn"));
	    btn.setText(getResources().getString(XlUtil.GetResourseIdByName(getPackageName(), "string", "x_ok")));
	    btn.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        
        	    dg.dismiss();
        	    
        	    m_FacebookHandler.Login();
	        }
	    });
	    
	    dg.show();
	}
	
	/**
	 * Sends the current account's ID and stored password together with platform "google" and the
	 * Google ID and token held by m_GooglePlusHandler to METHOD_SOCIAL_MAPPING.
	 */
	public void GoogleLoginLink()
	{
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Google ID=" + m_GooglePlusHandler.m_GoogleID);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Google Token=" + m_GooglePlusHandler.m_GoogleToken);

		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "google");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_GooglePlusHandler.m_GoogleID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_GooglePlusHandler.m_GoogleToken);

		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, Url);

		// The request runs through the task; everything after this point happens in onCompleted
		// once the task reports a result.
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result)
			{
				// kStatus stays "-1" when the reply is null, empty, not JSON, or has no "status"
				// field. bResult becomes true only after every data field below has been read
				// without an exception.
				boolean bResult = false;
				String kStatus = "-1";

				if(XlUtil.DEBUG_LOG) Log.i(TAG, "Result:" + _Result);
				if (_Result != null)
				{
					if (_Result.length() != 0)
					{
						try
						{
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1"))
							{
								// The "data" value is read as text and parsed a second time into
								// its own JSON object.
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								// The values are saved one at a time. If a later key such as
								// "token" is missing, getString throws after the earlier saves are
								// done; kStatus is already "1" and bResult stays false, so the
								// error dialog is shown with status "1" while those earlier values
								// stay saved.
								XlAccountAPI.SaveUserID(subObj.getString("id"));
								XlAccountAPI.SaveUserName(subObj.getString("account_name"));
								XlAccountAPI.SaveUserPassword(subObj.getString("password"));
								XlAccountAPI.SetToken(subObj.getString("token"));
								XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
								XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
								// The login status is set only after all six returned fields have
								// been stored.
								XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);

								// isfirst equal to 1 marks a newly created account. It is reported
								// to the four tracking calls under the platform name, and the
								// register listener is notified with the Google create status. A
								// missing isfirst throws and is handled like any other parse
								// failure.
								if (subObj.getInt("isfirst") == 1)
								{
									//First time login
                                    JFBAppEvent.FBEventAccountMakeTry("google");
                                    AppsFlyer.AppsFlyerEventAccountMakeTry("google");
                                    XlHttpLog.XlEvent_AccountMakeTry("google");
                                    Firebase.EventAccountMakeTry("google");
									if( XlAccountAPI.m_Inst != null )
									{
										XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_GOOGLEPLUS);	//First time register Google
									}
									
								}
								
			            		bResult = true;
								
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

		        // Success example: {"status":"1","data":{...,"isfirst":0}} stores the fields,
		        // skips the first-time reporting, and shows the x_link_account_ok message.
		        if( bResult )
		        {

    	            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok"));
			        XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
	                        new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int id)
	                            {
	                            	// setResult and finish run only inside this check, so when
	                            	// XlAccountAPI.m_Inst is null, pressing OK only closes the
	                            	// dialog and the activity stays open.
	                            	if( XlAccountAPI.m_Inst != null )
	                            	{
	                            		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);	//LINK
				                		setResult(RESULT_OK);
										finish();
	                            	}
	                            }
	                        }).show();
		        	
		        }
		        else
		        {
	            	// Failure example: a reply of {"status":"0"} leaves bResult false and passes
	            	// "0"; a null or empty reply passes "-1".
	            	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);	
		        }
			}
		});

		// The URL built above, with the credentials as arguments, is the only input to the task.
		task.execute(Url);
	}
	
	/**
	 * Same flow as GoogleLoginLink, but with platform "facebook", the Facebook ID and token from
	 * m_FacebookHandler, and the Facebook create status for first-time accounts.
	 */
	public void facebookLoginLink() {
		
		
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "FBID=" + m_FacebookHandler.m_FBID);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "FBToken=" + m_FacebookHandler.m_FBToken);

		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "facebook");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_FacebookHandler.m_FBID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_FacebookHandler.m_FBToken);

		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);		
		if(XlUtil.DEBUG_LOG) Log.i(TAG, Url);

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result)
			{
				boolean bResult = false;
				String kStatus = "-1";
	            
				// String.valueOf turns a null reply into the text "null" for the debug log.
				if(XlUtil.DEBUG_LOG) Log.i(TAG, String.valueOf(_Result));
				if (_Result != null)
				{
					if (_Result.length() != 0)
					{
						try
						{
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1"))
							{
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								
	                                XlAccountAPI.SaveUserID(subObj.getString("id"));
                                	XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                                	XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                                	XlAccountAPI.SetToken(subObj.getString("token"));
                                	XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                                    XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                                    XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);

                                    if (subObj.getInt("isfirst") == 1)
                                    {
	                                    // 	First time login
                                        JFBAppEvent.FBEventAccountMakeTry("facebook");
                                        AppsFlyer.AppsFlyerEventAccountMakeTry("facebook");
                                        XlHttpLog.XlEvent_AccountMakeTry("facebook");
                                        Firebase.EventAccountMakeTry("facebook");
										if( XlAccountAPI.m_Inst != null )
										{
											XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_FACEBOOK);
										}

										
									}
                                                    
                            		bResult = true;
								
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
		        if( bResult )
		        {

    	            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok"));
			        XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
	                        new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int id)
	                            {
	                            	if( XlAccountAPI.m_Inst != null )
	                            	{
	                            		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
				                		setResult(RESULT_OK);
										finish();
	                            	}
	                            }
	                        }).show();
		        	
		        }
		        else
		        {
	            	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);	
		        }
			}
		});

		task.execute(Url);
		
	}
	
	/**
	 * Same flow as the other social links with platform "twitter"; the social-ID argument carries
	 * m_Twitter.m_Token and the social-token argument carries m_Twitter.m_Secret.
	 */
	public void TwitterLoginLinkAPI() {
		
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Twitter Token = " + m_Twitter.m_Token);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Twitter Secret = " + m_Twitter.m_Secret);
	
	    Map<String, String> kArgments = new HashMap<String, String>();
	    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
	    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());
	    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "twitter");
	    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_Twitter.m_Token);
	    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_Twitter.m_Secret);

	    String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);
	    if(XlUtil.DEBUG_LOG) Log.i(TAG, Url);

	    XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result)
			{
				boolean bResult = false;
				String kStatus = "-1";
	            
				// String.valueOf keeps a null reply loggable here.
				if(XlUtil.DEBUG_LOG) Log.i(TAG, String.valueOf(_Result));
				if (_Result != null)
				{
					if (_Result.length() != 0)
					{
						try
						{
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1"))
							{
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								
	                                XlAccountAPI.SaveUserID(subObj.getString("id"));
                                	XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                                	XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                                	XlAccountAPI.SetToken(subObj.getString("token"));
                                	XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                                    XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                                    XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);

                                    // A first-time Twitter account is reported under "twitter" and
                                    // notified with CREATE_STATUS_TWITTER.
                                    if (subObj.getInt("isfirst") == 1)
                                    {
	                                    // 	First time login
                                        JFBAppEvent.FBEventAccountMakeTry("twitter");
                                        AppsFlyer.AppsFlyerEventAccountMakeTry("twitter");
                                        XlHttpLog.XlEvent_AccountMakeTry("twitter");
                                        Firebase.EventAccountMakeTry("twitter");
										if( XlAccountAPI.m_Inst != null )
										{
											XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_TWITTER);
										}

										
									}
                                                    
                            		bResult = true;
								
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
		        if( bResult )
		        {

    	            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok"));
			        XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
	                        new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int id)
	                            {
	                            	if( XlAccountAPI.m_Inst != null )
	                            	{
	                            		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
				                		setResult(RESULT_OK);
										finish();
	                            	}
	                            }
	                        }).show();
		        	
		        }
		        else
		        {
	            	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);	
		        }
			}
		});

		task.execute(Url);
	}
	
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData)
	{
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		// Every result is logged with its request and result codes before any routing takes place.
		Log.i(TAG, "onActivityResult RequestCode=" + Integer.toString(_nRequestCode) + " nResultCode=" + _nResultCode);
		{
            // Each existing social handler receives every result, whatever the request code,
            // before the switch below runs.
            if(m_GooglePlusHandler != null) m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
            if(m_FacebookHandler != null) m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
            if(m_Twitter != null) m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);

			// When a child activity started with one of these request codes returns RESULT_OK,
			// this activity finishes too. For example, XlLoginedActivity started under
			// LOGINED_REQUEST_CODE returning RESULT_OK closes this screen. Other codes and non-OK
			// results are only passed on to the handlers.
			switch(_nRequestCode)
			{
	            case XlAccountAPI.LOGIN_REQUEST_CODE:
	            case XlAccountAPI.CREATE_REQUEST_CODE:
	            case XlAccountAPI.RESULT_REQUEST_CODE:
	            case XlAccountAPI.FASTIN_REQUEST_CODE:
	            case XlAccountAPI.LINK_REQUEST_CODE:
	            case XlAccountAPI.LOGINED_REQUEST_CODE:
	            {
		        	if( _nResultCode == RESULT_OK )
		        	{
		        		finish();
		        	}
	            }break;
	            
			}
			
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// Lifecycle changes are reported to the shared XlAccountAPI instance and skipped when it
		// is null.
		if( XlAccountAPI.m_Inst != null )
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( XlAccountAPI.m_Inst != null )
		{
			// Paired with the LC_PAUSE report in onPause, so the listener sees each pause and
			// resume of this screen.
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		} 

	}
	
	/******************************************************************************************************************/
	
	void ClickListener()
	{
		//綁定按鈕
		Button link_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"));
		// The link button starts the account-and-password binding; the social buttons are wired
		// separately in onCreate.
		link_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinkAccount();
			}
		});
		
	}
	
	/**
	 * Reads the typed account name and password, checks that each is 6 to 15 characters, then asks
	 * METHOD_MAPPING to attach them to the current account. Handling of the reply matches the
	 * social link methods, without the first-time account reporting.
	 */
	public void LinkAccount()
	{
		//確認帳號資料
		EditText accountEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		mLinkAccount = accountEdit.getText().toString();
		EditText passwordEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		mLinkPassword = passwordEdit.getText().toString();
		
		// The bounds are inclusive. A 5-character name such as "abcde" or a 16-character one shows
		// x_err_ac and returns before any request is sent. The account is checked before the
		// password, so only the first error is shown.
		if (mLinkAccount.length() < 6 || mLinkAccount.length() > 15)
		{
            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_ac"));
            XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    }).show();

			return;
		}
		// The same 6 to 15 inclusive rule applies to the password, with the x_err_pw message.
		if (mLinkPassword.length() < 6 || mLinkPassword.length() > 15)
		{
            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_pw"));
            XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    }).show();

			return;
		}
		
		Map<String, String> kArgments = new HashMap<String, String>();
		// The current ID and stored password identify the account to extend; the typed values are
		// sent as the new account name and new password.
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mLinkAccount);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_NEW_PASSWORD, mLinkPassword);

		// Uses METHOD_MAPPING rather than METHOD_SOCIAL_MAPPING, which all three social links use.
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_MAPPING, kArgments);

		if (XlUtil.DEBUG_LOG) {
			Log.i(TAG, Url);
		}

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {

			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";

				if (XlUtil.DEBUG_LOG) {
					Log.i(TAG, _Result);
				}
				if (_Result != null) {
					if (_Result.length() != 0) {
						try {
							JSONObject jsonObj = new JSONObject(_Result);
							// A reply without "status" throws here, leaving kStatus at "-1" for
							// the error dialog.
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1")) {
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								
								XlAccountAPI.SaveUserID(subObj.getString("id"));
								XlAccountAPI.SaveUserName(subObj.getString("account_name"));
								XlAccountAPI.SaveUserPassword(subObj.getString("password"));
								XlAccountAPI.SetToken(subObj.getString("token"));
								XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
								XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
								XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
								// Success here depends only on status "1" and the six data fields;
								// no isfirst value is read on this path.
								bResult = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (bResult) {

					String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok"));
					XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if( XlAccountAPI.m_Inst != null )
									{
										// As in the social flows, the result is set and the
										// activity finished only when XlAccountAPI.m_Inst exists.
										XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
										setResult(RESULT_OK);
										finish();
									}
								}
							}).show();
					
				} else {
					// The same error dialog used by the social links, given whichever status was
					// reached: "-1" when nothing parsed, or the server's own value.
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,
							kStatus);
				}
			}
		});

		task.execute(Url);
	}

	/**
	 * Opens XlLoginedActivity under LOGINED_REQUEST_CODE, then immediately sets RESULT_OK for this
	 * activity's own caller and finishes.
	 */
	public void StartLoginedActivity() {
		Intent intent = new Intent(this.getApplicationContext(), XlLoginedActivity.class);
		startActivityForResult(intent, XlAccountAPI.LOGINED_REQUEST_CODE);
		setResult(RESULT_OK);
    	finish();
	}
	
}
