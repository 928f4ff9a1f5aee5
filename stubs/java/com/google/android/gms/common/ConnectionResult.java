package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection outcome: an error code and, when the user can
 * fix it, the activity that does (for SIGN_IN_REQUIRED: the sign-in account picker, see
 * GoogleApiClient). startResolutionForResult starts it for result from the given Activity.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int m_nErrorCode;
    private final Intent m_kResolution;

    public ConnectionResult(int _nErrorCode, Intent _kResolution) {
        m_nErrorCode = _nErrorCode;
        m_kResolution = _kResolution;
    }

    public int getErrorCode() {
        return m_nErrorCode;
    }

    public boolean hasResolution() {
        return m_kResolution != null;
    }

    public void startResolutionForResult(Activity _activity, int _nRequestCode) throws IntentSender.SendIntentException {
        if (m_kResolution == null) {
            throw new IntentSender.SendIntentException("no resolution for error " + m_nErrorCode);
        }
        // Plain startActivityForResult here; Play services send a PendingIntent with
        // startIntentSenderForResult.
        _activity.startActivityForResult(new Intent(m_kResolution), _nRequestCode);
    }
}
