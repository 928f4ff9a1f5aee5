/*
 * Collects a new account name and password, checks them locally, then sends a create-account
 * request through XlWebDataAsynTask. On a status "1" answer it stores the returned id, token and
 * settings in XlAccountAPI, logs the creation event to four trackers and reports login success.
 * onCreate builds the form and its input filters, and CreateAccount reads the fields again on each
 * tap of the create button. Pause and resume are passed on to XlAccountAPI's lifecycle listener
 * when that instance exists.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.JFBAppEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlCreateAccountActivity extends Activity {
	final String TAG = "XlCreateAccountActivity";
	View mView;
	Activity mThisActivity;
	/**
	 * Set by CreateAccount before the request is sent. The completion callback reads them later to
	 * save the name and password, so they must stay fields rather than locals.
	 */
	String mCreateAccount = "";
	String mCreatePassword = "";

    /**
     * Storage permissions checked by XlUtil.checkPermissionGranted at the end of onCreate. Android
     * delivers the request results to onRequestPermissionsResult, which hands them to XlUtil.
     */
    String[] RequirePermissionList = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_create_account");
		// main view
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		mThisActivity = this;

		EditText accountEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_create_username"));
		// The filters limit what can be typed; the length rules are checked separately in
		// CreateAccount.
		accountEdit.setFilters(XlUtil.GetAccountInputFilter());
		EditText passwordEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_create_password"));
		passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());
		EditText confirmEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_password_confirm"));
		confirmEdit.setFilters(XlUtil.GetPasswordInputFilter());

		Button create_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_CreateNewBtn"));
		create_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateAccount();
			}
		});

		XlUtil.configBackButton(this, mView);

        XlUtil.configRequestedOrientation(this);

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

	/**
	 * Looks up the message by string resource name and shows it with an OK button that only closes
	 * the dialog, leaving the form as it was.
	 */
	void showErr(String _kStringName)
	{
		String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", _kStringName));
		XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	public void CreateAccount()
	{
		EditText accountEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_create_username"));
		mCreateAccount = accountEdit.getText().toString();
		EditText passwordEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_create_password"));
		mCreatePassword = passwordEdit.getText().toString();
		EditText confirmEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password_confirm"));
		String kConfirm = confirmEdit.getText().toString();

		// Lengths are counted in chars, 6 to 15 inclusive. For example, "abcde" (5) fails with
		// x_err_ac and "abcdef" (6) passes. The checks run in order and only the first failure is
		// shown.
		if (mCreateAccount.length() < 6 || mCreateAccount.length() > 15) {
			showErr("x_err_ac");
			return;
		}
		if (mCreatePassword.length() < 6 || mCreatePassword.length() > 15) {
			showErr("x_err_pw");
			return;
		}
		// Compared only after the password length has passed, so a short password reports x_err_pw
		// even when the confirmation differs.
		if (!mCreatePassword.equals(kConfirm)) {
			showErr("x_err_cpw");
			return;
		}

		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mCreateAccount); // account.
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mCreatePassword); // password.
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT, kArgments);
        if(XlUtil.DEBUG_LOG)
		    Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				// kStatus stays "-1" when the answer is null, empty or not JSON, and that value is
				// what the error dialog receives.
				String kStatus = "-1";
				boolean bResult = false;
                if(XlUtil.DEBUG_LOG)
                    Log.i(TAG, "Result: " + _Result);
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						// Only status "1" counts as success; any other status leaves bResult false
						// and goes to showAPIConnectionErrDialog. A field missing from data throws
						// and is caught below, so bResult stays false, but any value saved before
						// that field stays saved.
						if (kStatus.equals("1")) {
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(mCreateAccount);
							XlAccountAPI.SaveUserPassword(mCreatePassword);
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN); // Login and register user.

							// The same account-creation event, with type "create", is sent to each
							// tracker in turn.
							JFBAppEvent.FBEventAccountMakeTry("create");
							AppsFlyer.AppsFlyerEventAccountMakeTry("create");
							XlHttpLog.XlEvent_AccountMakeTry("create");
							Firebase.EventAccountMakeTry("create");
							// The register listener is told before the success dialog appears.
							if (XlAccountAPI.m_Inst != null)
								XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_ACCOUNT);
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Login success is reported only after the player taps OK, and only then does the
				// activity close with RESULT_OK. If XlAccountAPI.m_Inst is null at that moment,
				// the dialog closes and the activity stays open.
				if (bResult) {
					String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_create_ok"));
					XlUtil.GetDialog(mThisActivity, "", msg).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (XlAccountAPI.m_Inst != null) {
										XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
										setResult(RESULT_OK);
										finish();
									}
								}
							}).show();
				} else {
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}
		});
		// Runs the request asynchronously; the answer body later arrives in onCompleted above.
		task.execute(Url);
	}
}
