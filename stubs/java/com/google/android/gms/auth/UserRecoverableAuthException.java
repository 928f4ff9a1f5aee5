package com.google.android.gms.auth;

/**
 * Stand-in for Google's token error the user can fix. GoogleAuthUtil here never needs the user's
 * consent, so it is declared but not thrown.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String _kMessage) {
        super(_kMessage);
    }
}
