/*
 * Static wrapper over the AppsFlyer SDK singleton that reports game analytics events. Init must
 * run first with a non-empty dev key. It stores the activity and key in static fields, configures
 * user identifiers and uninstall tracking, starts tracking, reads a debug flag from string
 * resources, re-enables device tracking and registers a conversion listener that only logs. Every
 * other method returns at once while the stored activity is still null. The event methods each
 * build a String-to-Object parameter map and pass it, with a fixed or derived event name, to
 * trackEvent.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyer {

	private static final String TAG = "AppsFlyer";
	/**
	 * Set only by Init after the dev-key check passes. While it stays null, every other method
	 * here is a no-op.
	 */
	private static Activity m_AC = null;
	private static String m_kDevKey = null;
	
	public static void Init(Activity _ac ,String _kDevKey)
	{
		// A null or empty key returns before m_AC is set, so the SDK is never started and all
		// later calls do nothing.
		if( _kDevKey == null || _kDevKey.isEmpty() ) {
			Log.d(TAG, "AppsFlyer is deactivate! DevKey is empty.");
			return;
		}
		
		m_AC = _ac;
		m_kDevKey = _kDevKey;
		
		// AppsFlyer start
        AppsFlyerLib.getInstance().setAndroidIdData(Build.SERIAL);
        AppsFlyerLib.getInstance().setCustomerUserId(XlUtil.getDeviceID());
        // The project number comes from the app's string resources and is handed to uninstall
        // tracking before tracking starts.
        int n_id = XlUtil.GetResourseIdByName( _ac, "string", "google_project_number" );
        String project_number = _ac.getResources().getString( n_id );
        AppsFlyerLib.getInstance().enableUninstallTracking( project_number );
        // Tracking is started with the Application rather than the Activity, together with the
        // stored dev key.
        AppsFlyerLib.getInstance().startTracking( m_AC.getApplication(), m_kDevKey );
        AppsFlyerLib.getInstance().sendDeepLinkData( _ac );
        // A zero id is treated as a missing resource, which leaves debug logging off. Only a value
        // that parses to 1 turns it on. For example, "1" gives true, "0" gives false, and "yes"
        // logs the NumberFormatException and stays false.
        n_id = XlUtil.GetResourseIdByName( m_AC, "string", "appflyer_debug" );
        boolean bDebug = false;
        if( n_id != 0 ) {
        	try {
				int n_value = Integer.parseInt( m_AC.getResources().getString( n_id ) );
				if( n_value == 1 ) {
					bDebug = true;
				}
			} catch (NumberFormatException e) {
				Log.d(TAG, e.getMessage());
			}
        }
        AppsFlyerLib.getInstance().setDebugLog( bDebug );
        // Runs after m_AC is assigned, so its guard passes and device tracking is explicitly
        // re-enabled on each Init.
        AppsFlyerEventEnable();
        
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID( m_AC );
        Log.i(TAG, "Initialized! UID:" + appsFlyerId );
        Log.i(TAG, "AppsFlyer sdk " + AppsFlyerLib.getInstance().getSdkVersion() );
        // The listener only logs. Install conversion data is written one attribute per line, and
        // app-open attribution data is ignored.
        AppsFlyerLib.getInstance().registerConversionListener( m_AC , new AppsFlyerConversionListener() {
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.i(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName) );
                }
            }

            public void onInstallConversionFailure( String errorMessage ) {
            	Log.e(TAG, "error getting conversion data: " + errorMessage);
            }

            public void onAppOpenAttribution( Map<String, String> conversionData ) { }

            public void onAttributionFailure( String errorMessage ) {
            	Log.e(TAG, "error onAttributionFailure : " + errorMessage);
            }
        });
	}
	
	/**
	 * Both toggles change the SDK-wide device-tracking switch and do nothing before a successful
	 * Init.
	 */
	public static void AppsFlyerEventEnable()
	{
		if( m_AC == null ) return;
		AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
	}
	
	public static void AppsFlyerEventDisable()
	{
		if( m_AC == null ) return;
		AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
	}
	public static void SetUserEmails(String... _emails)
	{
		if( m_AC == null ) return;
		// The SDK receives the addresses with the MD5 crypt type selected.
		AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5,_emails);
	}
	/**
	 * Copies each JSON key into the map as a string through getString, so {"gold":5} is sent as
	 * gold="5". A key whose getString throws is skipped after its stack trace is printed.
	 */
	public static void AppsFlyerEvent(String _kEventName ,JSONObject _kJsonData )
	{
		if( m_AC == null ) return;
		Map<String, Object> event = new HashMap<String, Object>();
		
		Iterator<String> iter = _kJsonData.keys();
		while( iter.hasNext() ){
		    try {
		    	String key = iter.next();
		        String value = _kJsonData.getString(key);
		        event.put(key, value);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		}
		// When no pair made it into the map, null is passed instead of an empty map. The log line
		// below then shows "{}".
		if( event.isEmpty() ) {
			AppsFlyerLib.getInstance().trackEvent( m_AC, _kEventName, null );
		} else {
			AppsFlyerLib.getInstance().trackEvent(m_AC, _kEventName, event);
		}
		Log.d(TAG, String.format( "AppsFlyerEvent: %s parm: %s", _kEventName , event.toString() ) );
	}
	
	public static void AppsFlyerEventAccountMakeTry(String _kRegType)
	{
		if( m_AC == null ) return;
		String event_name = "af_try_registration";
		Map<String, Object> event = new HashMap<String, Object>();
		// Both registration events carry the caller's registration type under the same RegType
		// key.
		event.put( "RegType", _kRegType );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventAccountMakeOk(String _kRegType)
	{
		if( m_AC == null ) return;
		String event_name = "af_complete_registration";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "RegType", _kRegType );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventCharacterMakeTry()
	{
		if( m_AC == null ) return;
		String event_name = "af_character_make_try";
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);
	}
	
	public static void AppsFlyerEventCharacterMakeOk( String _kRaceID )
	{
		if( m_AC == null ) return;
		String event_name = "af_character_make_ok";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "RaceID", _kRaceID );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventAchievedLevel(String _kLV)
	{
		if( m_AC == null ) return;
		// Sends two events. For _kLV "5" these are "levelup_5" with no parameters, then
		// "af_level_achieved" with af_level="5".
		String event_name = "levelup_" +_kLV;
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "af_level", _kLV );
		AppsFlyerLib.getInstance().trackEvent(m_AC, "af_level_achieved", event);
	}
	
	public static void AppsFlyerEventBeginTutorial(String _kTutoID)
	{
		if( m_AC == null ) return;
		// This pair and the xl-prefixed pair below send identical TutoID parameters. Only the
		// event names differ: tutorial_begin/tutorial_complete here,
		// af_tutorial_begin/af_tutorial_completion there.
		String event_name = "tutorial_begin";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "TutoID", _kTutoID );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventCompletedTutorial(String _kTutoID)
	{
		if( m_AC == null ) return;
		String event_name = "tutorial_complete";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "TutoID", _kTutoID );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void xlAppsFlyerEventBeginTutorial(String _kTutoID)
	{
		if( m_AC == null ) return;
		String event_name = "af_tutorial_begin";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "TutoID", _kTutoID );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void xlAppsFlyerEventCompletedTutorial(String _kTutoID)
	{
		if( m_AC == null ) return;
		String event_name = "af_tutorial_completion";
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "TutoID", _kTutoID );
		AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventInitiatedCheckOut(float _fPrice,String _kIAPID,String _kCurrency)
	{
		if( m_AC == null ) return;
		Map<String, Object> event = new HashMap<String, Object>();
		// The price is boxed as a Float. Content type is fixed to "IAP" and quantity is always 1.
		event.put( "af_price", _fPrice );
		event.put("af_content_type", "IAP");
	    event.put("af_content_id", _kIAPID );
	    event.put("af_currency", _kCurrency );
	    event.put("af_quantity", 1 );
	    AppsFlyerLib.getInstance().trackEvent(m_AC, "af_initiated_checkout", event);
	}
	
	public static void AppsFlyerEventPaymentInfo()
	{
		if( m_AC == null ) return;
		Map<String, Object> event = new HashMap<String, Object>();
		event.put( "af_success", 1 );
	    AppsFlyerLib.getInstance().trackEvent(m_AC,"af_add_payment_info",event);
	}
	
	public static void AppsFlyerEventPayment(float _fPrice,String _kIAPID,String _kCurrency)
	{
		if( m_AC == null ) return;
		String event_name = "af_purchase";
		Map<String, Object> event = new HashMap<String, Object>();
		// Same parameters as the checkout event, except the price goes under af_revenue instead of
		// af_price.
		event.put( "af_revenue", _fPrice );
		event.put("af_content_type", "IAP");
	    event.put("af_content_id", _kIAPID );
	    event.put("af_currency", _kCurrency );
	    event.put("af_quantity", 1 );
	    AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
	public static void AppsFlyerEventSpentCredits(int _nGem,String _kGemEventID,String _kItemID)
	{
		if( m_AC == null ) return;
		String event_name = "af_spent_credits";
		Map<String, Object> event = new HashMap<String, Object>();
		// The gem event id fills af_content_type, and the gem count is sent as an Integer under
		// af_price.
		event.put("af_content_type", _kGemEventID );
	    event.put("af_content_id", _kItemID );
	    event.put("af_price", _nGem );
	    AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
	}
	
}
