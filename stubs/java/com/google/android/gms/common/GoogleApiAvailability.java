package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. These stand-ins are the Play services
 * of this build, so they are always there: the answer is {@link ConnectionResult#SUCCESS}.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability s_Inst = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return s_Inst;
    }

    /**
     * The context is ignored.
     */
    public int isGooglePlayServicesAvailable(Context _context) {
        return ConnectionResult.SUCCESS;
    }
}
