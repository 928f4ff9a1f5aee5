/*
 * Screen shown when a stored session exists. It greets the user by stored name after an account
 * login, or by stored user ID otherwise, and offers start, link and logout. Start calls the login
 * method again with the stored name or ID and the stored password. On success it refreshes the id,
 * account name, token, age list and default server, finishes with RESULT_OK and then notifies
 * login succeeded. Logout asks for confirmation, calls XlAccountAPI.Logout, opens
 * XlStartupActivity and finishes. bIsToStarup keeps onStop from sending LC_STOP in that case. The
 * back button and the back key both send "login_cancel" and close the screen.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginedActivity extends Activity {
	final String TAG = "Logined";
	View mView;
	Activity mThisActivity;
	boolean bIsAccount = false;
	/**
	 * Set by toStartUpActivity and read in onStop, which skips the LC_STOP notification once the
	 * startup screen has been launched.
	 */
	boolean bIsToStarup = false;
	/**
	 * Same view as the x_LinkBtn lookups below. It is fetched with getIdentifier and kept so its
	 * visibility can be set per login type.
	 */
	Button mLinkButton = null;

    String[] RequirePermissionList = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_logined");


		// main view
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);			
		mThisActivity = this;

		int nLinkButtonID = getResources().getIdentifier("x_LinkBtn", "id", getPackageName());
		mLinkButton = (Button) findViewById(nLinkButtonID);

		// shows the account greeting or the guest greeting
		TextView idview = (TextView)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_logined_id"));
		
		// An account login hides the link button. Guests keep it visible so they can link an
		// account.
		if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN)
		{
			Button link_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"));
			link_btn.setVisibility(View.GONE);

			int nHelloStringID = XlUtil.GetResourseIdByName(this, "string", "x_logined_msg"); 
			// The greeting resource is formatted with the stored user name as its argument.
			String kHello = getString(nHelloStringID, XlAccountAPI.GetUserName());
			idview.setText(kHello);
			
			bIsAccount = true;
            mLinkButton.setVisibility(View.GONE);

    	}
		else
		{		
			int nHelloStringID = XlUtil.GetResourseIdByName(this, "string", "x_guest_msg"); 
			// Guests are greeted with their stored user ID in place of a name.
			String kHello = getString(nHelloStringID, XlAccountAPI.GetUserID());
			idview.setText(kHello);

            mLinkButton.setVisibility(View.VISIBLE);
		}

		ClickListener();
        ImageButton x_back = (ImageButton)mView.findViewById(XlUtil.GetResourseIdByName(this,"id","x_back"));
		// The back image button is optional, so a layout without x_back still works.
		if(x_back != null) {
            x_back.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
                    finish();
                }
            });
        }
		XlUtil.configRequestedOrientation(this);
		
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
		
		Log.d(TAG, "create done");
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and returns true, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(XlAccountAPI.m_Inst != null)
            XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(XlAccountAPI.m_Inst != null)
            XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
    }

	void ClickListener()
	{
		Button start_game = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_start_game"));
		start_game.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Login();
			}
		});
		Button link_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"));
		link_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				StartLinkActivity();
			}
		});
		Button logout_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_logout"));
		logout_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The two branches differ only in the confirmation text: x_logout_confirm for
				// account logins, x_logout_id_note for others.
				if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN)
				{
					String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_logout_confirm"));
					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// toStartUpActivity sets bIsToStarup before finish, so the onStop that
							// follows does not report LC_STOP.
							XlAccountAPI.Logout();
							toStartUpActivity();
							finish();
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {;} });
					dialog.show();
				}
				else {
					String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_logout_id_note"));
					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							XlAccountAPI.Logout();
							toStartUpActivity();
							finish();
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {;} });
					dialog.show();
				}
			}});

        // Only for fast logins, an optional string resource xlhide_fast_logout is looked up by
        // name, and 0 means it is absent. Its text is parsed as an integer, and a value of 1 makes
        // the logout button INVISIBLE, which keeps its layout space. Non-numeric text makes
        // parseInt throw.
        if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_FASTLOGIN)
        {
            int nHFLid = XlUtil.GetResourseIdByName(getPackageName(), "string", "xlhide_fast_logout");
            if(nHFLid != 0) {
                nHFLid = Integer.parseInt(getResources().getString(nHFLid));
                Log.d(TAG, "xlhide_fast_logout "+nHFLid);

                //1:hide
                if (nHFLid == 1) {
                    logout_btn.setVisibility(View.INVISIBLE);
                }
            }
        }
	}
	/**
	 * The identifier depends on the login type: the stored user name under the account key, or the
	 * stored user ID under the ID key. The stored password is sent in both cases.
	 */
	public void Login()
	{
        Map<String, String> kArgments = new HashMap<String, String>();
        if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN)
        {
            XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, XlAccountAPI.GetUserName()); // Login account.
        }
        else
        {
            XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
        }
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword()); // Login password.

        String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);
        if(XlUtil.DEBUG_LOG)
		    Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener(){
			@Override
			public void onCompleted(String _Result) {
                // Stays "-1" when the reply is null, empty or unparseable, and is then passed to
                // the error dialog.
                String kStatus = "-1";
				boolean bResult = false;
                if(XlUtil.DEBUG_LOG)
                    Log.i(TAG, "Result: " + _Result);
				if (_Result != null) {
					if (_Result.length() != 0) {
						try {
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1")) {
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								XlAccountAPI.SaveUserID(subObj.getString("id"));
								// Replaces the stored name with the server's "account_name". The
								// login status and password are left unchanged.
								XlAccountAPI.SaveUserName(subObj.getString("account_name"));
								XlAccountAPI.SetToken(subObj.getString("token"));
								XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
								XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
								bResult = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (bResult == true) {
					if (XlAccountAPI.m_Inst != null) {
                        // finish only schedules the activity's end, so the notification below
                        // still runs inside this callback.
                        setResult(RESULT_OK);
                        finish();

                        XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
					}
				} else {
                    // Every failure, including a missing reply, is reported through
                    // showAPIConnectionErrDialog with the status reached.
                    XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus,true);
				}
			}});
		task.execute(Url);
	}
	public void StartLinkActivity()
	{
		Intent intent = new Intent(getApplicationContext(), XlLinkActivity.class);
		// A RESULT_OK from the link screen closes this screen through onActivityResult.
		startActivityForResult(intent, XlAccountAPI.LINK_REQUEST_CODE);
	}
	public void toStartUpActivity()
	{
		Intent intent = new Intent(mThisActivity.getApplicationContext(), XlStartupActivity.class);
		// onActivityResult does not check request codes, so any RESULT_OK from the startup screen
		// or the link screen finishes this one.
		startActivityForResult(intent, 6005);
		bIsToStarup = true;
	}	
	@Override
	protected void onStop() {
		super.onStop();
        // LC_STOP is sent only when m_Inst exists and the screen is not leaving for the startup
        // activity.
        if(XlAccountAPI.m_Inst != null && !bIsToStarup)
            XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_STOP);
	}
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		
        if(_nResultCode == Activity.RESULT_OK)
            finish();
	}
}
