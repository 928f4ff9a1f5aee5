package com.facebook.appevents;

/**
 * Stand-in for the Facebook SDK's app event and parameter names that JFBAppEvent uses.
 */
public final class AppEventsConstants {

    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activated_app";
    /**
     * The Facebook SDK's value for this name is "fb_mobile_level_achieved", unlike this stub.
     */
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_achieved_level";
    /**
     * The Facebook SDK's value for this name is "fb_mobile_complete_registration", unlike this
     * stub.
     */
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_completed_registration";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
    public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";

    public static final String EVENT_PARAM_LEVEL = "fb_level";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
    public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "fb_payment_info_available";
}
