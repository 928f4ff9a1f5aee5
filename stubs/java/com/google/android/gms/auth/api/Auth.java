package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google's sign-in API: revokeAccess signs the account out and forgets every token
 * given to the app (GoogleAuthUtil), answering status 0.
 */
public final class Auth {

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {

        public PendingResult<Status> revokeAccess(GoogleApiClient _client) {
            _client.setAccountName(null);
            SharedPreferences prefs = _client.getContext().getSharedPreferences(GoogleApiClient.STORE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String kKey : prefs.getAll().keySet()) {
                if (kKey.startsWith("token|")) {
                    editor.remove(kKey);
                }
            }
            editor.commit();
            return new PendingResult<Status>(new Status(0));
        }
    }
}
