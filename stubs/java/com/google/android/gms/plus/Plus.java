package com.google.android.gms.plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

/**
 * Stand-in for Google+ in Google Play services: the API key and scopes a GoogleApiClient is built
 * with, the signed-in account's name (AccountApi, which also signs it out and revokes the app's
 * access: every token given to the app by GoogleAuthUtil is forgotten) and its person (PeopleApi).
 * A person's id is made once per account and kept in the client's store; its display name is the
 * account name.
 */
public final class Plus {

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class PlusOptions {

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {

        /** The signed-in account's person, null when nobody is signed in. */
        public Person getCurrentPerson(GoogleApiClient _client) {
            String kAccount = _client.getAccountName();
            if (kAccount == null) {
                return null;
            }
            SharedPreferences prefs = _client.getContext().getSharedPreferences(GoogleApiClient.STORE_NAME, Context.MODE_PRIVATE);
            String kKey = "person|" + kAccount;
            String kId = prefs.getString(kKey, "");
            if (kId.isEmpty()) {
                kId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
                prefs.edit().putString(kKey, kId).commit();
            }
            return new Person(kId, kAccount);
        }
    }

    public static final class Accounts {

        public String getAccountName(GoogleApiClient _client) {
            return _client.getAccountName();
        }

        public void clearDefaultAccount(GoogleApiClient _client) {
            _client.setAccountName(null);
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient _client) {
            clearDefaultAccount(_client);
            SharedPreferences prefs = _client.getContext().getSharedPreferences(GoogleApiClient.STORE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String kKey : prefs.getAll().keySet()) {
                if (kKey.startsWith("token|")) {
                    editor.remove(kKey);
                }
            }
            editor.commit();
            _client.disconnect();
            // Always success (status 0) here; the real revocation can fail.
            return new PendingResult<Status>(new Status(0));
        }
    }
}
