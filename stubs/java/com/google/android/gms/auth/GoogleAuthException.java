package com.google.android.gms.auth;

/**
 * Stand-in for Google's token error that cannot be fixed by the user (e.g. an unknown account).
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String _kMessage) {
        super(_kMessage);
    }
}
