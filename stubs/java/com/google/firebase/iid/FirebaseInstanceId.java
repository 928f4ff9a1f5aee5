package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID (no Firebase server here). The id and the push token are
 * made once and kept in the app's SharedPreferences "firebase_iid" until deleteInstanceId forgets
 * them. The real SDK gets the application context when the app starts; here
 * FirebaseAnalytics.getInstance and FirebaseInstanceIdService hand it over through {@link #init};
 * before that getId and getToken answer null. When a new token is made, the app's service for
 * {@link #ACTION_INSTANCE_ID_EVENT} is started, so its onTokenRefresh runs, as with the real one.
 */
public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String STORE_NAME = "firebase_iid";
    private static final String ID_KEY = "id";
    private static final String TOKEN_KEY = "token";

    private static final FirebaseInstanceId s_Inst = new FirebaseInstanceId();
    private static Context s_AppContext = null;

    private FirebaseInstanceId() {
    }

    /** Keeps the application context the id and token are stored with. */
    public static void init(Context _context) {
        s_AppContext = _context.getApplicationContext();
    }

    public static FirebaseInstanceId getInstance() {
        return s_Inst;
    }

    public synchronized String getId() {
        if (s_AppContext == null) {
            return null;
        }
        SharedPreferences prefs = s_AppContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        String kId = prefs.getString(ID_KEY, "");
        if (kId.isEmpty()) {
            kId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString(ID_KEY, kId).commit();
        }
        return kId;
    }

    public synchronized String getToken() {
        if (s_AppContext == null) {
            return null;
        }
        SharedPreferences prefs = s_AppContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        String kToken = prefs.getString(TOKEN_KEY, "");
        // Made at once here; the real getToken may answer null while the token is fetched in the
        // background.
        if (kToken.isEmpty()) {
            kToken = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN_KEY, kToken).commit();
            Log.d(TAG, "new token, starting " + ACTION_INSTANCE_ID_EVENT);
            s_AppContext.startService(new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(s_AppContext.getPackageName()));
        }
        return kToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        if (s_AppContext != null) {
            // Local only here; the real call is a blocking network request.
            s_AppContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            Log.d(TAG, "instance id deleted");
        }
    }
}
