package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's OAuth token service: the token of an account of the device for a scope is
 * made once and kept in the sign-in store (GoogleApiClient.STORE_NAME) until access is revoked.
 * An account that is not on the device is an error.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context _context, String _kAccountName, String _kScope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // No main-thread check here, unlike Play services, which throw IllegalStateException
        // there.
        boolean bOnDevice = false;
        for (Account kAccount : AccountManager.get(_context).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
            if (kAccount.name.equals(_kAccountName)) {
                bOnDevice = true;
            }
        }
        if (!bOnDevice) {
            throw new GoogleAuthException("unknown account: " + _kAccountName);
        }
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(GoogleApiClient.STORE_NAME, Context.MODE_PRIVATE);
        String kKey = "token|" + _kAccountName + "|" + _kScope;
        synchronized (GoogleAuthUtil.class) {
            String kToken = prefs.getString(kKey, "");
            if (kToken.isEmpty()) {
                kToken = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(kKey, kToken).commit();
            }
            return kToken;
        }
    }
}
