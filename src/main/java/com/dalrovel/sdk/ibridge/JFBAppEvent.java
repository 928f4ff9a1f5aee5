/*
 * Forwards game analytics events to the Facebook App Events logger through static methods. Init
 * must run first: it stores the activity, creates the shared logger, reports app activation and
 * requests deferred deep-link data, which is only written to the log. Each event method checks the
 * stored activity and does nothing until Init has set it. Once set, the method builds a Bundle of
 * standard or custom parameters and logs one named event, a valued event or a purchase.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JFBAppEvent {

    static final String TAG = "JFBAppEvent";

    /**
     * Set only by Init; its non-null state is the guard each event method tests before using
     * m_Eventlogger.
     */
    private static Activity m_kAC = null;

    /**
     * Created in Init from the stored activity and null before then, so outside code reading this
     * public field must wait until Init has run.
     */
    public static AppEventsLogger m_Eventlogger;

    public static void Init(Activity _ac) {
        m_kAC = _ac;

        m_Eventlogger = AppEventsLogger.newLogger(m_kAC);

        // activated app event
        AppEventsLogger.activateApp(_ac.getApplication());

        //Facebook deferred deep linking
        AppLinkData.fetchDeferredAppLinkData(
                m_kAC,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        //process applink data
                        if (appLinkData != null) {
                            // A null result is skipped; non-null link data is only logged here and
                            // is not acted on.
                            Log.i(TAG, "FB appLinkData: " + appLinkData.toString());
                        }
                    }
                });
    }

    /**
     * Logs the activation event by name through the shared logger, separately from the activateApp
     * call made in Init.
     */
    public static void FBEventActivatedApp() {
        if (m_kAC != null) {
            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        }
    }

    /**
     * Copies every top-level key of the JSON object into the Bundle as a string via getString, so
     * numbers and booleans arrive as text: {"gold":5} gives gold="5". A key whose value cannot be
     * read is skipped after its stack trace is printed, and the loop continues with the rest.
     * _kJsonData must be non-null.
     */
    public static void FBEvent(String _kEventName, JSONObject _kJsonData) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();

            Iterator<String> iter = _kJsonData.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    String value = _kJsonData.getString(key);
                    parameters.putString(key, value);
                } catch (JSONException e) {
                    // Something went wrong!
                    e.printStackTrace();
                }
            }

            // An empty object, or one where every key failed, logs the event name with no
            // parameter bundle.
            if (parameters.isEmpty()) {
                m_Eventlogger.logEvent(_kEventName);
            } else {
                m_Eventlogger.logEvent(_kEventName, parameters);
            }
            Log.d(TAG, String.format("FBEvent: %s parm: %s",_kEventName,parameters.toString()));
        }
    }

    /**
     * The level goes as text under the standard level parameter of the achieved-level event.
     */
    public static void FBEventAchievedLevel(String _kLV) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, _kLV);

            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
        }
    }

    /**
     * Logs a custom event name for a registration attempt; FBEventAccountMakeOk uses the standard
     * completed-registration event with the same method parameter.
     */
    public static void FBEventAccountMakeTry(String _kRegType) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, _kRegType);

            m_Eventlogger.logEvent("fb_mobile_try_registration", parameters);
        }
    }

    public static void FBEventAccountMakeOk(String _kRegType) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, _kRegType);

            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
        }
    }

    public static void FBEventCharacterMakeTry() {
        if (m_kAC != null) {
            m_Eventlogger.logEvent("fb_mobile_character_make_try");
        }
    }

    /**
     * The race ID goes under a custom "RaceID" key rather than a standard parameter.
     */
    public static void FBEventCharacterMakeOk(String _kRaceID) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString("RaceID", _kRaceID);

            m_Eventlogger.logEvent("fb_mobile_character_make_ok", parameters);
        }
    }

    /**
     * Begin and completion use custom event names but share the standard content-ID parameter, so
     * both can carry the same tutorial ID.
     */
    public static void FBEventBeginTutorial(String _kTutoID) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kTutoID);

            m_Eventlogger.logEvent("fb_mobile_tutorial_begin", parameters);
        }
    }

    public static void FBEventCompletedTutorial(String _kTutoID) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kTutoID);

            m_Eventlogger.logEvent("fb_mobile_tutorial_completion", parameters);
        }
    }

    /**
     * The price passes through Float.toString before becoming a double, so 4.99f is logged as 4.99
     * rather than the float's widened binary value 4.989999771118164. Item count and
     * payment-info-available are fixed at 1.
     */
    public static void FBEventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "IAP");
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kIAPID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _kCurrency);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1L);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, 1L);

            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, Double.parseDouble(Float.toString(_fPrice)), parameters);
        }
    }

    /**
     * Carries a fixed success flag of 1 under a custom key.
     */
    public static void FBEventPaymentInfo() {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putLong("fb_success", 1L);

            m_Eventlogger.logEvent("fb_mobile_add_payment_info", parameters);
        }
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217, such
     * as "usd " or "", and the purchase is then not logged. The price goes as the float's own text,
     * so 4.99f arrives as 4.99.
     */
    public static void FBEventPurchased(float _fPrice, String _kIAPID, String _kCurrency) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "IAP");
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kIAPID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _kCurrency);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);

            m_Eventlogger.logPurchase(new BigDecimal(Float.toString(_fPrice)), Currency.getInstance(_kCurrency), parameters);
        }
    }

    /**
     * The gem count is the event's value, widened from int to double by the logEvent overload; the
     * gem event ID fills the content-type slot and the item ID the content-ID slot.
     */
    public static void FBEventSpentCredits(int _nGem, String _kGemEventID, String _kItemID) {
        if (m_kAC != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, _kGemEventID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kItemID);

            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, _nGem, parameters);
        }
    }

}
