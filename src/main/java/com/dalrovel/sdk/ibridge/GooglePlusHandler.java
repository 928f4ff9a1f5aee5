/*
 * Handles Google+ sign-in for a host Activity through a GoogleApiClient and fetches an OAuth
 * access token once connected. The host forwards onStart, onStop, onSaveInstanceState and
 * onActivityResult so that the client connects and disconnects with the Activity and resolution
 * results come back here. GooglePlusLogin checks Play services, marks the sign-in as user-driven
 * and resolves the cached connection failure by launching the resolution intent. onConnected reads
 * the current person's id and starts GetTokenTask, whose token is stored in m_GoogleToken and
 * handed to the listener on the main thread.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.dalrovel.sdk.XlUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlusHandler implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	final static String TAG = "GooglePlusHandler";

	/**
	 * Bundle key under which onSaveInstanceState stores mServerAuthCodeRequired and restoreState
	 * reads it back.
	 */
	private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";

	private Activity mThisAc;

	private GoogleApiClient mGoogleApiClient;
	private ProgressDialog mConnectionProgressDialog;

	/**
	 * Set only by GooglePlusLogin and cleared on connect or on a non-OK resolution result;
	 * onConnectionFailed launches a resolution automatically only while it is true.
	 */
	private boolean mSignInClicked;
	/**
	 * True while a resolution activity is open, so failures reported meanwhile are ignored instead
	 * of starting a second resolution.
	 */
	private boolean mIntentInProgress;

	/**
	 * The host must pass results with these codes to onActivityResult, which treats both the same
	 * way.
	 */
	private final static int REQUEST_CODE_SIGN_IN             = 1;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	/**
	 * Latest failure that has a resolution, cached by onConnectionFailed; it stays null until the
	 * first such failure arrives.
	 */
	private ConnectionResult mConnectionResult;

	final int REQUEST_AUTHORIZATION;
	private final AtomicBoolean mServerAuthCodeRequired;

	public Button mSignInButton;
	/**
	 * Empty until onConnected finds a current person; m_GoogleToken likewise stays empty until
	 * GetTokenTask returns a non-null token.
	 */
	public String m_GoogleID = "";
	public String m_GoogleToken = "";

	public interface OnGetTokenListener {
		void onCompleted(final String _kResult);
	}
	/**
	 * Called only from GetTokenTask.onPostExecute, on the main thread, and only with a non-null
	 * token.
	 */
	OnGetTokenListener m_OnGetTokenListener;
	public void setOnGetTokenListener(OnGetTokenListener _onGetTokenListener)
	{
		m_OnGetTokenListener = _onGetTokenListener;
	}
	void notifyOnGetTokenListener(final String _kResult)
	{
		if (m_OnGetTokenListener != null) {
			m_OnGetTokenListener.onCompleted(_kResult);
		}
	}

	private void ShowConnectingDialog(){
		if ( mConnectionProgressDialog != null ) {
			mConnectionProgressDialog.show();
		}
	}

	private void DismissConnectingDialog(){
		if ( mConnectionProgressDialog != null ) {
			// A dismiss after the dialog's window is gone can throw IllegalArgumentException, so
			// it is logged rather than allowed to escape the connection callbacks.
			try {
				mConnectionProgressDialog.dismiss();
			} catch(IllegalArgumentException e) {
				Log.e(TAG,e.toString());
			}
		}
	}

	private void resolveSignInError() {
		// With no cached failure there is nothing to resolve, so it just connects; a resulting
		// failure comes back through onConnectionFailed, which calls back here if mSignInClicked
		// is set.
		if (mConnectionResult == null) {
			Log.i(TAG, "mConnectionResult = null, No connecting!");
			mGoogleApiClient.connect();
		} else if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				Log.i(TAG, "Start the resolution intent, flipping the intent-in-progress bit.");
				// The outcome returns via onActivityResult with REQUEST_CODE_SIGN_IN, which clears
				// mIntentInProgress again.
				mConnectionResult.startResolutionForResult(mThisAc, REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
				Log.i(TAG, "Error sending the resolution Intent, connect() again.");
			}
		} else  {
			Log.i(TAG, "mConnectionResult.hasResolution() = false! ");
		}
	}


	/**
	 * Returns true whenever a client exists, even when it only waits on a connection already in
	 * progress; false means no client or Play services unavailable. Calling it while connected
	 * logs out, so it acts as a toggle.
	 */
	public boolean GooglePlusLogin()
	{
		boolean bRet = false;
		if (mGoogleApiClient != null) {
			bRet = true;
			ShowConnectingDialog();
			if (mGoogleApiClient.isConnecting()) {
				// already connecting, nothing to do
			}
			else if (mGoogleApiClient.isConnected()) {
				GooglePlusLogout();
			}
			else {
				Log.i(TAG, "GooglePlusLogin!");
				int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mThisAc);
				Log.i(TAG, "isGooglePlayServicesAvailable check");
				if (errorCode != ConnectionResult.SUCCESS) {
					Log.d(TAG, "GooglePlayServices is not Available!");
					DismissConnectingDialog();
					alert("GooglePlayServices is not Available!");
					return false;
				}
				mSignInClicked = true;
				resolveSignInError();
			}
		}
		return bRet;
	}

	public void GooglePlusLogout()
	{
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				// The default account is cleared before disconnecting, so the next sign-in goes
				// through account selection again.
				mGoogleApiClient.clearDefaultAccountAndReconnect();
				mGoogleApiClient.disconnect();
				if(mSignInButton != null) {
					String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc, "string", "x_login"));
					setGooglePlusButtonText(mSignInButton, kLogoutText);
				}

				Log.i(TAG, "GooglePlus Logout !");
				DismissConnectingDialog();
			}
		}
	}

	/**
	 * Does nothing unless connected; the cleanup and optional reconnect run in the callback once
	 * revocation has finished.
	 */
	public void revokeGplusAccess(final boolean _bReConnect) {
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						Log.i(TAG, "User access revoked!");
						DismissConnectingDialog();
						mGoogleApiClient.disconnect();
						if (mSignInButton != null) {
							String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc, "string", "x_login"));
							setGooglePlusButtonText(mSignInButton, kLogoutText);
							Log.i(TAG, "GooglePlus Revoke!");
						}
						if (_bReConnect) {
							mGoogleApiClient.connect();
						}
					}
				});
		}
	}

	public GooglePlusHandler(Activity _ac) {
		REQUEST_AUTHORIZATION = 600610;
		mServerAuthCodeRequired = new AtomicBoolean(false);
		mThisAc = _ac;
	
		// Registers this object for both connection callbacks and failures, with the Plus and
		// AppIndex APIs and the Plus login and profile scopes.
		mGoogleApiClient = new GoogleApiClient.Builder(mThisAc)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API, Plus.PlusOptions.builder().build())
				.addApi(AppIndex.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.build();

		// The dialog theme is looked up by resource name at runtime.
		mConnectionProgressDialog = new ProgressDialog(new ContextThemeWrapper(_ac, XlUtil.GetResourseIdByName(_ac,"style","HoloLightDialogTheme")));
		mConnectionProgressDialog.setMessage("Signing in...");

		Log.i(TAG, "GooglePlusHandler Create!");
	}

	/**
	 * Connecting here leaves mSignInClicked false, so a failure is only cached and the resolution
	 * waits until GooglePlusLogin is called.
	 */
	public void onStart() {
		Log.i(TAG, "onStart connecting GoogleApiClient");
		if(mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
    	Log.i(TAG, "onStop disconnecting GoogleApiClient");
    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
    		mGoogleApiClient.disconnect();
    	}
	}

	public void onSaveInstanceState(Bundle outState) {
        // The saved flag is read back by restoreState, which defaults to false when the key is
        // missing.
        outState.putBoolean(KEY_NEW_CODE_REQUIRED, mServerAuthCodeRequired.get());
    }

	/**
	 * Restore the state of the authorization attribute from the given savedInstanceState Bundle.
	 *
	 * @param savedInstanceState A previously saved instance state bundle.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// With no saved state the flag falls back to isUsingOfflineAccess, which always
			// returns false.
			mServerAuthCodeRequired.set(isUsingOfflineAccess());
		} else {
			mServerAuthCodeRequired.set(savedInstanceState.getBoolean(KEY_NEW_CODE_REQUIRED, false));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", requestCode,resultCode));
		// Dismissed for every request code, including ones this handler does not otherwise act on.
		DismissConnectingDialog();
		if (requestCode == REQUEST_CODE_SIGN_IN
				|| requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
			mIntentInProgress = false;
			if (resultCode == Activity.RESULT_OK) {
				if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
					Log.i(TAG, "Previous resolution completed successfully, try connecting again");
					// A completed resolution usually means the account problem is fixed, so the
					// client is reconnected to reach onConnected.
					mGoogleApiClient.reconnect();
				}
			} else {
				// Clearing the flag means the next failure is only cached, not resolved, until the
				// user signs in again.
				mSignInClicked = false;
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(TAG, "Error during RESULT_CANCELED.");
				} else {
					Log.i(TAG, "Error during resolving recoverable error.");
				}
			}
		}

	 }

	private boolean isUsingOfflineAccess() {
	    return false;
	}

	protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
	    // Only the first TextView child gets the text; the loop returns as soon as it is set.
	    for (int i = 0; i < signInButton.getChildCount(); i++) {
			View v = signInButton.getChildAt(i);
			
			if (v instanceof TextView) {
			    TextView textView = (TextView) v;
			    textView.setText(buttonText);
			    return;
			}
	    }
	}
    
	protected void setGooglePlusButtonText(Button signInButton, String buttonText) {
	     
	}
        
	@Override
	public void onConnected(Bundle connectionHint) {
		mSignInClicked = false;
		DismissConnectingDialog();
		if(mSignInButton != null) {
			String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc,"string","x_logout"));
			setGooglePlusButtonText(mSignInButton, kLogoutText);
		}

		// When no person is available the id stays unchanged and no token fetch is started.
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (person == null) {
			String currentPersonName = "unknown_person";
			Log.i(TAG, "GoogleApiClient onConnected! " + "Person:" + currentPersonName);
		} else {
			String currentPersonName = person.getDisplayName();
			Log.i(TAG, "GoogleApiClient onConnected! " + "Person:" + person.toString());
			m_GoogleID = person.getId();
			// GoogleAuthUtil.getToken blocks on network access and must not run on the main
			// thread, so the token is fetched in an AsyncTask.
			new GetTokenTask().execute("");
		}

		if(connectionHint != null) {
			Log.i(TAG, "GoogleApiClient connectionHint: " + connectionHint.toString());
		}

	}

	/**
	 * doInBackground returns null on any of the three caught exceptions; a recoverable auth error
	 * is only logged, so no consent screen is shown.
	 */
	private class GetTokenTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... userAccount) {
			String token = null;

			try {
				// GoogleAuthUtil takes the scope as "oauth2:" followed by the scope URL.
				String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
				Log.i(TAG, scopes);
				String accountName =  Plus.AccountApi.getAccountName(mGoogleApiClient);
				Log.i(TAG, accountName);
				token = GoogleAuthUtil.getToken(mThisAc,
						accountName,
						scopes);
			} catch (UserRecoverableAuthException e) {
				// This error is recoverable, so we could fix this
				// by displaying the intent to the user.
				Log.i(TAG, "Error retrieving the token: " + e.getMessage());
				Log.i(TAG, "Trying to solve the problem...");
			} catch (IOException e) {
				Log.i(TAG, "Unrecoverable I/O exception: " + e.getMessage(), e);
			} catch (GoogleAuthException e) {
				Log.i(TAG, "Unrecoverable authentication exception: " + e.getMessage(), e);
			}

			return token;
		}

		@Override
		protected void onPostExecute(final String token) {
			if (token != null) {
				m_GoogleToken = token;
				Log.i(TAG, "We have a token!");
				notifyOnGetTokenListener(token);
			} else {
				Log.i(TAG, "Can't retrieve any token");
			}
		}
	}


	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient onConnectionSuspended");
		// Reconnects at once on suspension; the client's own state decides when that completes.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		DismissConnectingDialog();
		Log.i(TAG, String.format("GoogleApiClient onConnectionFailed, error code: %d, with resolution: %b",result.getErrorCode(),result.hasResolution()));
		// Failures without a resolution are only logged, though the progress dialog has already
		// been dismissed.
		if (result.hasResolution()) {
			if (!mIntentInProgress) {
				Log.i(TAG, "Caching the failure result");
				mConnectionResult = result;
				if (mSignInClicked) {
					resolveSignInError();
				}
			} else {
				Log.i(TAG, "Intent already in progress, ignore the new failure");
			}
		}
	}

	void alert(String message) {
    	// Nothing is shown when no Activity is attached.
    	if(mThisAc != null) {
	    	AlertDialog.Builder bld = new AlertDialog.Builder(mThisAc);
	        bld.setMessage(message);
	        bld.setNeutralButton("OK", null);
	        bld.create().show();
    	}
    }
}
