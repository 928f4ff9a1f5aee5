package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point: sdkInitialize keeps the application context, where
 * the stand-ins keep the current access token (see AccessToken).
 */
public final class FacebookSdk {

    private static Context s_AppContext = null;

    public static synchronized void sdkInitialize(Context _context) {
        s_AppContext = _context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return s_AppContext;
    }
}
