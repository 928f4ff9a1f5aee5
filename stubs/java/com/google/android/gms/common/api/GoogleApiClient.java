package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' API client, with the sign-in GooglePlusHandler drives.
 * Play services keep the app's signed-in (default) account; here it is kept in the app's
 * SharedPreferences {@link #STORE_NAME} (Plus and GoogleAuthUtil use the same store).
 * connect() answers on the main thread: onConnected when that account is still on the device,
 * else onConnectionFailed with SIGN_IN_REQUIRED, whose resolution starts action
 * {@link #ACTION_SIGN_IN} for result (the account picker; GooglePlusHandler uses request code 1).
 * The picker answers with a Google account of the device: a test adds one with
 * shadowOf(AccountManager.get(app)).addAccount(new Account("name@example.com", "com.google"))
 * and delivers RESULT_OK (no extras needed) with shadowOf(activity).receiveResult(...). The host's
 * onActivityResult then calls reconnect(), which signs the device's first Google account in.
 * Any other result leaves the app signed out.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stub.SIGN_IN";
    public static final String STORE_NAME = "gms_signin";
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String ACCOUNT_KEY = "default_account";

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle _kConnectionHint);

        void onConnectionSuspended(int _nCause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult _kResult);
    }

    public static class Builder {

        private final Context m_kContext;
        private ConnectionCallbacks m_Callbacks;
        private OnConnectionFailedListener m_FailedListener;

        public Builder(Context _context) {
            m_kContext = _context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks _callbacks) {
            // Keeps only the last callbacks given; the real Builder adds each one.
            m_Callbacks = _callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener _listener) {
            m_FailedListener = _listener;
            return this;
        }

        public <O> Builder addApi(Api<O> _api, O _options) {
            // The API and its options are ignored here; the real Builder records them.
            return this;
        }

        public Builder addApi(Api<?> _api) {
            return this;
        }

        public Builder addScope(Scope _scope) {
            // The scope is ignored here; the real Builder records it.
            return this;
        }

        public GoogleApiClient build() {
            // No check that an API was added, unlike Play services, which throw
            // IllegalArgumentException.
            return new GoogleApiClient(m_kContext, m_Callbacks, m_FailedListener);
        }
    }

    private final Context m_kContext;
    private final ConnectionCallbacks m_Callbacks;
    private final OnConnectionFailedListener m_FailedListener;
    private final Handler m_kHandler = new Handler(Looper.getMainLooper());
    private int m_nState = DISCONNECTED;

    GoogleApiClient(Context _context, ConnectionCallbacks _callbacks, OnConnectionFailedListener _listener) {
        m_kContext = _context.getApplicationContext();
        m_Callbacks = _callbacks;
        m_FailedListener = _listener;
    }

    public Context getContext() {
        return m_kContext;
    }

    /** The signed-in account's name, null when none (or when it left the device). */
    public String getAccountName() {
        String kName = m_kContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(ACCOUNT_KEY, null);
        if (kName != null) {
            for (Account kAccount : AccountManager.get(m_kContext).getAccountsByType(ACCOUNT_TYPE)) {
                if (kAccount.name.equals(kName)) {
                    return kName;
                }
            }
        }
        return null;
    }

    /** Sets (null: forgets) the signed-in account. */
    public void setAccountName(String _kName) {
        SharedPreferences.Editor editor = m_kContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit();
        if (_kName == null) {
            editor.remove(ACCOUNT_KEY);
        } else {
            editor.putString(ACCOUNT_KEY, _kName);
        }
        editor.commit();
    }

    public boolean isConnecting() {
        return m_nState == CONNECTING;
    }

    public boolean isConnected() {
        return m_nState == CONNECTED;
    }

    public void connect() {
        if (m_nState != DISCONNECTED) {
            return;
        }
        m_nState = CONNECTING;
        m_kHandler.post(new Runnable() {
            public void run() {
                if (m_nState != CONNECTING) {
                    return;
                }
                if (getAccountName() != null) {
                    m_nState = CONNECTED;
                    Log.d(TAG, "connected as " + getAccountName());
                    if (m_Callbacks != null) {
                        m_Callbacks.onConnected(null);
                    }
                } else {
                    m_nState = DISCONNECTED;
                    Log.d(TAG, "sign-in required");
                    if (m_FailedListener != null) {
                        m_FailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
                    }
                }
            }
        });
    }

    public void disconnect() {
        m_nState = DISCONNECTED;
    }

    /** Called by the host after the account picker answered RESULT_OK: signs its account in. */
    public void reconnect() {
        if (getAccountName() == null) {
            Account[] kAccounts = AccountManager.get(m_kContext).getAccountsByType(ACCOUNT_TYPE);
            if (kAccounts.length > 0) {
                // Picks the device's first Google account; the real reconnect only disconnects and
                // connects again.
                setAccountName(kAccounts[0].name);
            }
        }
        disconnect();
        connect();
    }

    public void clearDefaultAccountAndReconnect() {
        setAccountName(null);
        disconnect();
        connect();
    }
}
