/*
 * Wraps Facebook SDK login, game requests, app invites and link sharing for one Activity,
 * reporting results to a single registered OnEventListener. The constructor initializes the SDK
 * and JFBAppEvent, creates the CallbackManager shared by the login and dialog callbacks, and logs
 * key hashes. The hosting activity must forward onActivityResult, because that is the only way the
 * CallbackManager delivers results to those callbacks. It must also call onDestroy to stop the
 * token and profile trackers. Login either reuses a current access token or opens the login flow.
 * Both paths end in LoginProcess, which copies the token and user id into public fields and fires
 * EVENT_FB_LOGIN.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookHandler {
	static final String TAG = "FacebookHandler";
	public static final String EVENT_FB_LOGIN = "FBLogin";
	public static final String EVENT_FB_INVITE = "FBInviteData";
	
	public LoginButton m_LoginButton;
	public Button m_FBLoginBtn;
	/**
	 * Written only by LoginProcess. Both fields stay empty strings until a login completes, and
	 * LogOut leaves them unchanged.
	 */
	public String m_FBID = "";
	public String m_FBToken = "";
	public Activity m_MainAC;
	/**
	 * One manager serves the login callback and every dialog callback registered below. It only
	 * dispatches the results that onActivityResult passes to it.
	 */
	public CallbackManager m_CallbackManager;
	LoginManager m_LoginManager;
	ShareDialog m_ShareDialog;
	AccessTokenTracker m_AccessTokenTracker;
	ProfileTracker m_ProfileTracker;
	
	/**
	 * Holds at most one listener; setting a new one replaces the old. With null,
	 * notifyOnEventListener drops events silently.
	 */
	OnEventListener m_OnEventListener = null;
	// ========================================================================

	public FacebookHandler( Activity _ac ) 
	{
		// The SDK is initialized before JFBAppEvent.Init and before any other Facebook object is
		// created here.
		FacebookSdk.sdkInitialize( _ac );
		JFBAppEvent.Init( _ac );
		
		m_MainAC = _ac;
		m_CallbackManager = CallbackManager.Factory.create();
		m_LoginManager = LoginManager.getInstance();
		// The tracker's change callback is empty. The tracker is stopped in onDestroy.
		m_AccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				
			}
		};

		m_ProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			}
		};
		
		// Runs last, after m_MainAC is assigned, because it reads the package manager through that
		// activity.
		CheckKeyHash();
	}
	// ------------------------------------------------------------------------
	
	public void setOnEventListener( OnEventListener _onEventListener )
	{
		if( m_OnEventListener != null ) {
			m_OnEventListener = null;
		}
		
		m_OnEventListener = _onEventListener;
	}
	// ........................................................................
	
	void notifyOnEventListener(String event,Object...params){
		if(m_OnEventListener != null)
            m_OnEventListener.onEventCall( event,params);
	}
	// ------------------------------------------------------------------------
	
	public interface OnEventListener {
        void onEventCall(String event,Object...params);
    }
	// ========================================================================
	
	// =================
	public void LoginProcess() 
	{
		// Reads the SDK's current token rather than a LoginResult, which lets the
		// already-logged-in path and the login callback share this method. With no token it logs
		// and fires no event.
		AccessToken accesstoken = AccessToken.getCurrentAccessToken();
		if( accesstoken == null ) {
			Log.i( TAG, "LoginProcess() accesstoken = null" );
			return;
		}
		m_FBToken = accesstoken.getToken();
		m_FBID = accesstoken.getUserId();
        
        Log.i( TAG, "access token received" );
        Log.i( TAG, "user id:" + m_FBID );
        
        notifyOnEventListener( EVENT_FB_LOGIN );
	}
	
	// ------------------------------------------------------------------------
	public void Login()
	{
		if( isLogin() ) {
			Log.i( TAG, "FB Login!" );
			LoginProcess();
			return;
		}

		// A fresh callback is registered on each Login call that has no current token. onSuccess
		// relies on the SDK having already set the current token that LoginProcess reads.
		m_LoginManager.registerCallback( m_CallbackManager, new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	            Log.i( TAG, "Login Success" );
	            AccessToken accesstoken = loginResult.getAccessToken();
	            if( accesstoken != null ) {    
	            	LoginProcess();
	            } else {
	            	Log.i( TAG, "Login Success! But AccessToken = null!" );
	            }
	        }

	        @Override
	        public void onCancel() {
	            Log.i( TAG, "Login cancel" );
	        }

	        @Override
	        public void onError(FacebookException exception) {
	            Log.i( TAG, "Login error:" + exception.getLocalizedMessage() );
	        }
		});
		
		List<String> permissions = Arrays.asList("public_profile", "user_friends");
		
		// Opens the login flow with the two read permissions above. Its result arrives only after
		// onActivityResult forwards it.
		m_LoginManager.logInWithReadPermissions(m_MainAC , permissions);
		Log.i( TAG, "FB logInWithReadPermissions!" );
	}
	// ------------------------------------------------------------------------
	
	public void LogOut()
	{
		Log.i( TAG, "FB Logout!" );
		if( m_LoginManager != null )
			m_LoginManager.logOut();
	}
	// ------------------------------------------------------------------------
	
	public boolean isLogin()
	{
		return ( AccessToken.getCurrentAccessToken() != null ) ;
	}
	// ------------------------------------------------------------------------
	
	public void GetPersionData()
	{
		// Without a token no request is made. The graph request runs asynchronously, and its
		// result is only logged.
		if( AccessToken.getCurrentAccessToken() == null ) {
			return;
		}
		
		GraphRequest request = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), 
			new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted( JSONObject object, GraphResponse response ) {
				if( object == null ) {
					return;
				}
				Log.i( TAG, object.optString("name") );
				Log.i( TAG, object.optString("link") );
				Log.i( TAG, object.optString("id") ); // userid
			}
		});
		
		Bundle parameters = new Bundle();
        // Limits the /me response to these three fields. A null object in the callback, such as
        // from a failed request, is ignored.
        parameters.putString( "fields", "id,name,link" );
        request.setParameters( parameters );
        request.executeAsync();
	}
	// ==================
	
	public void AppInvitesRequest(String _Title,String _Msg)
	{
        GameRequestDialog requestDialog = new GameRequestDialog( m_MainAC );
        requestDialog.registerCallback( m_CallbackManager,
            new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
            	Log.i(TAG, "AppInvitesRequest - onSuccess!" );
            	// Android & IOS Data
            	List<String> kRequestIDs = result.getRequestRecipients();
            	// Each recipient id is followed by a colon, so ids "111" and "222" become
            	// "111:222:". No recipients gives "".
            	String data = "";
            	for( String sID : kRequestIDs ) {
            		data += sID;
            		data += ":";
            	}
            	
            	Log.i( TAG, "fbid=" + data );
            	// The joined id string is passed as the event's single parameter.
            	notifyOnEventListener( EVENT_FB_INVITE , data);
            }

            public void onCancel() {
            	Log.i(TAG, "AppInvitesRequest - onCancel!" );
            }

            public void onError(FacebookException error) {
            	Log.i(TAG, "AppInvitesRequest - onError! " + error.getLocalizedMessage() );
            }

        });

        GameRequestContent content = new GameRequestContent.Builder()
            .setTitle( _Title )
            .setMessage( _Msg )
		  	.build();

        requestDialog.show(content);
	}
	// ------------------------------------------------------------------------
	
	public void AppInvites(String _appLinkUrl ,String _previewImgUrl)
	{
		// When the invite dialog cannot be shown, nothing is displayed and only a debug message is
		// logged. Success, cancel and error are also only logged.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl( _appLinkUrl )
					.setPreviewImageUrl( _previewImgUrl )
					.build();
			
			AppInviteDialog appInviteDialog = new AppInviteDialog( m_MainAC );
			appInviteDialog.registerCallback( m_CallbackManager ,
				new FacebookCallback<AppInviteDialog.Result>() {
					@Override
					public void onSuccess( AppInviteDialog.Result result ) {
						Log.i( TAG, "InviteCallback - SUCCESS!" + result.getData() );
					}
		
					@Override
					public void onCancel() {
						Log.i( TAG, "InviteCallback - CANCEL!" );
					}
		
					@Override
					public void onError( FacebookException e ) {
						Log.e( TAG, "InviteCallback - ERROR! " + e.getMessage() );
					}
			});
			appInviteDialog.show(content);
		} else {
			Log.d( TAG, "AppInvites error! Check Facebook native app is installed or the minimum requirements are met for the webview! " );
		}
	}
	// ================
	
	public void PostShare()
	{
        // The share dialog is created on first use and then reused.
        if ( m_ShareDialog == null ) {
        	m_ShareDialog = new ShareDialog( m_MainAC );
        }

        // If link content cannot be shown, the method returns without notice. Otherwise it posts
        // fixed title, description and URLs in FEED mode.
        if ( ShareDialog.canShow( ShareLinkContent.class ) ) {
        	final String title          = "title";
        	final String description    = "description";
        	final String imageUrl       = "https://developers.facebook.com/";
        	final String contentUrl     = "https://developers.facebook.com/";

        	ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle( title )
				.setContentDescription( description )
				.setContentUrl( Uri.parse( contentUrl ) )
				.setImageUrl( Uri.parse( imageUrl ) )
				.build();

        	m_ShareDialog.show( linkContent , ShareDialog.Mode.FEED );
        }
	}
	// ================================================
	
	public void CheckKeyHash()
	{  
        // Logs one Base64 SHA digest per signing certificate; Base64.DEFAULT ends the text with a
        // line break.
        try {
            PackageInfo info = m_MainAC.getPackageManager().getPackageInfo( 
            		m_MainAC.getPackageName() , PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d( TAG, "KeyHash NameNotFoundException:" + e.getLocalizedMessage() );
        } catch (NoSuchAlgorithmException e) {
        	Log.d( TAG, "KeyHash NoSuchAlgorithmException: " + e.getLocalizedMessage() );
        }
	}
	// ================
	
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The request and result codes are logged only after the manager has dispatched them.
		if( this.m_CallbackManager == null ) {
			Log.i( TAG, "m_CallbackManager == null" );
			return;
		}
		
		m_CallbackManager.onActivityResult( requestCode, resultCode, data );
		Log.i( TAG, String.format("onActivityResult - requestCode:%d resultCode:%d",requestCode,resultCode ) );
	}
	// -----------
	
	public void onDestroy()
	{
		// Each tracker is null-checked before stopTracking is called.
		if( m_AccessTokenTracker != null ) {
			m_AccessTokenTracker.stopTracking();
		}
		
		if( m_ProfileTracker != null ) {
			m_ProfileTracker.stopTracking();
		}
	}
	// ================
}
