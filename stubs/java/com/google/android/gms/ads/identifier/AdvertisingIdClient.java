package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id: an id made once for the device and kept in
 * the app's SharedPreferences "gms_adid", so every call answers the same id.
 */
public class AdvertisingIdClient {

    private static final String STORE_NAME = "gms_adid";
    private static final String ADID_KEY = "adid";

    public static synchronized Info getAdvertisingIdInfo(Context _context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        String kId = prefs.getString(ADID_KEY, "");
        if (kId.isEmpty()) {
            // Made once per app install; the real id is shared device-wide.
            kId = UUID.randomUUID().toString();
            prefs.edit().putString(ADID_KEY, kId).commit();
        }
        return new Info(kId);
    }

    public static final class Info {

        private final String m_kId;

        Info(String _kId) {
            m_kId = _kId;
        }

        public String getId() {
            return m_kId;
        }
    }
}
