/*
 * Login screen that takes an account and password, sends them to the login method through
 * XlWebDataAsynTask, and reacts to the JSON reply. On status "1" the listener stores the returned
 * id, token, age list, default server and the typed credentials in XlAccountAPI, notifies the
 * login process listener and finishes with RESULT_OK. Any other status is mapped to a string
 * resource and shown in a dialog. For statuses -10901 and -10902 the server's own message, and for
 * -10902 a URL, are kept in fields that the listener and the dialog button share. Pause and resume
 * are forwarded to XlAccountAPI.m_Inst when it exists.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginActivity extends Activity{
	final String TAG = "LoginActivity";
	View mView;
	Activity mThisActivity;
	/**
	 * Captured when the button is clicked, so the success handler saves the same values that were
	 * sent, even if the fields change while the request runs.
	 */
	String mLoginAccount = "";
	String mLoginPassword = "";
	/**
	 * Read only when the status is -10901 or -10902, where it is assigned from the reply's
	 * "errmsg".
	 */
	String m_kSpecialErrMsg = "";
	/**
	 * Cleared at the start of every reply and set only for -10902, so the dialog's OK button opens
	 * a page only after that status.
	 */
	String m_kSpecialErrUrl = "";

    String[] RequirePermissionList = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.i(TAG, "XlLoginActivity onCreate");

		// The layout and view ids are looked up by name at runtime, not through generated R
		// constants.
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_login_account");
		// main view
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		mThisActivity = this;

		int accountEditID = getResources().getIdentifier("x_username", "id", getPackageName());
		int passwordEditID = getResources().getIdentifier("x_password", "id", getPackageName());
		EditText accountEdit = (EditText) findViewById(accountEditID);
		// Both edit fields get input filters before the user can type.
		accountEdit.setFilters(XlUtil.GetAccountInputFilter());
		EditText passwordEdit = (EditText) findViewById(passwordEditID);
		passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());

		ClickListener();

		XlUtil.configBackButton(this, mView);

        XlUtil.configRequestedOrientation(this);

        // Passes the two storage permissions in RequirePermissionList to
        // XlUtil.checkPermissionGranted.
        XlUtil.checkPermissionGranted(this, RequirePermissionList);

		Log.d(TAG, "create done");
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
		Button login_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LoginBtn"));
		login_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginAccount();
			}
		});
	}
	

	
	/**
	 * No local check is made, so empty account or password strings are sent as they are.
	 */
	public void LoginAccount()
	{
		// id edit
		EditText accountEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		mLoginAccount = accountEdit.getText().toString();
		EditText passwordEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		mLoginPassword = passwordEdit.getText().toString();
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mLoginAccount); // Login account.
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mLoginPassword); // Login password.
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);
        if(XlUtil.DEBUG_LOG)
		    Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener(){
			@Override
			public void onCompleted(String _Result) {
	            // Defaults to "-1", so a null or empty reply, or a parse failure before "status"
	            // is read, ends on the generic message x_rescode_err_1.
	            String kStatus = "-1";
				boolean bResult = false;
				m_kSpecialErrUrl = "";
                if(XlUtil.DEBUG_LOG)
                    Log.i(TAG, "Result: " + _Result);
				if (_Result != null) {
					if (_Result.length() != 0) {
						try {
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1")) {
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								// If a later key is missing, getString throws after the earlier
								// values are already saved, and bResult stays false.
								XlAccountAPI.SaveUserID(subObj.getString("id"));
								XlAccountAPI.SaveUserName(mLoginAccount);
								XlAccountAPI.SaveUserPassword(mLoginPassword);
								XlAccountAPI.SetToken(subObj.getString("token"));
								XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
								XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
								XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN); // Login and register user.
								bResult = true;
							} else if (kStatus.equals("-10901")) {
								//special error
								m_kSpecialErrMsg = jsonObj.getString("errmsg");
							} else if (kStatus.equals("-10902")) {
								//special error
								m_kSpecialErrMsg = jsonObj.getString("errmsg");
								m_kSpecialErrUrl = jsonObj.getString("errurl");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (bResult == true) {
					// When m_Inst is null a successful login does nothing visible and the screen
					// stays open.
					if (XlAccountAPI.m_Inst != null) {
                        XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);

                        setResult(RESULT_OK);

                        finish();
					}
				} else {
				    // Unlisted statuses keep this default, so "-20000" shows x_rescode_err_1,
				    // while "-11031" selects x_rescode_err_11031.
				    String errorMsgID = "x_rescode_err_1";
                    switch (kStatus)
                    {
						case "-10001":
							errorMsgID = "x_rescode_err_10001";
							break;
                        case "-10901":
                            errorMsgID = "x_rescode_err_10901";
                            break;
						case "-10902":
							errorMsgID = "x_rescode_err_10902";
							break;
                        case "-11031":
                            errorMsgID = "x_rescode_err_11031";
                            break;
                        case "-11032":
                            errorMsgID = "x_rescode_err_11032";
                            break;
                        case "-11033":
                            errorMsgID = "x_rescode_err_11033";
                            break;
                        case "-11034":
                            errorMsgID = "x_rescode_err_11034";
                            break;
                    }

                    String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", errorMsgID));

                    // For these two statuses the server's text replaces the resource message.
                    if(kStatus.equals("-10901") || kStatus.equals("-10902"))
                        msg = m_kSpecialErrMsg;

                    XlUtil.GetDialog(mThisActivity, "", msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens the server-supplied URL with a VIEW intent.
                                    if (!m_kSpecialErrUrl.isEmpty())
                                        mThisActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(m_kSpecialErrUrl)));
                                }
                            }).show();
				}
			}});
		task.execute(Url);
	}


    @Override
    protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        super.onActivityResult(_nRequestCode, _nResultCode, _kData);

        // Finishes this screen when any of the listed child activities returns RESULT_OK. Other
        // request codes and result codes leave it open.
        switch (_nRequestCode) {
            case XlAccountAPI.LOGIN_REQUEST_CODE:
            case XlAccountAPI.CREATE_REQUEST_CODE:
            case XlAccountAPI.RESULT_REQUEST_CODE:
            case XlAccountAPI.FASTIN_REQUEST_CODE:
            case XlAccountAPI.LINK_REQUEST_CODE: //back to start up page
            case XlAccountAPI.LOGINED_REQUEST_CODE:
                if(_nResultCode == Activity.RESULT_OK)
                    finish();
                break;
        }
    }
}
