/*
 * Stores each refreshed FCM token in preferences through Firebase, then reports it with the
 * current user ID to the account server.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalrovel.sdk.XlAccountAPI;

public class FirebaseTokenReceiver extends FirebaseInstanceIdService
{

	private static final String TAG = "FirebaseTokenReceiver";

	//This method is invoked whenever the token refreshes
	@Override
	public void onTokenRefresh()
	{
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);

		//儲存token並送出XEvent_notification接口資料
		Firebase.saveTokenToPrefs(refreshedToken);
		// Must follow the save: sendRegistrationToServer reads the token from preferences, not
		// from this method. Both calls do nothing before Firebase.Init.
		Firebase.sendRegistrationToServer(XlAccountAPI.GetUserID());
	}

}
