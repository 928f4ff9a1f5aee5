package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Google Play's in-app billing helper (the store itself is outside). Google Play keeps
 * what the user owns; here the owned, unconsumed purchases are kept in the app's
 * SharedPreferences "iab_stub", one per sku. Nothing is owned until a purchase comes back from the
 * purchase activity, so by default the inventory is empty and nothing is paid.
 * <p>
 * launchPurchaseFlow starts, from the given Activity, action {@link #ACTION_PURCHASE} (String extras
 * "sku", "item_type", "developer_payload") for result with the caller's request code (IAPHandler:
 * 668868); the host hands the result to handleActivityResult:
 * RESULT_OK with String extras "purchase_data" (the purchase JSON: "orderId", "productId",
 * "developerPayload", "purchaseToken") and "signature" is a purchase, owned from then on. It is
 * reported as success only when the signature verifies against the app's public key (SHA1withRSA
 * over the JSON); else, and always with an empty key, it fails with -1003. The inventory holds only
 * the owned purchases that verify, and its query fails with -1003 when one does not.
 * RESULT_OK without purchase data fails with -1002, RESULT_CANCELED with -1005 (user cancelled),
 * any other code with -1006.
 * <p>
 * Setup always succeeds (the billing service is there); setup, inventory and consume answers come
 * on the main thread. One asynchronous operation runs at a time, as with the real helper.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    public static final String ACTION_PURCHASE = "com.android.vending.stub.PURCHASE";
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final String STORE_NAME = "iab_stub";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_ITEM_NOT_OWNED = -1010;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult _result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult _result, Inventory _inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult _result, Purchase _purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase _purchase, IabResult _result);
    }

    private final Context m_kContext;
    private final String m_kSignatureBase64;
    private final Handler m_kHandler = new Handler(Looper.getMainLooper());
    private boolean m_bDebugLog = false;
    private boolean m_bDisposed = false;
    private boolean m_bAsyncInProgress = false;
    private String m_kAsyncOperation = "";

    private int m_nPurchaseRequestCode;
    private OnIabPurchaseFinishedListener m_PurchaseListener = null;

    public IabHelper(Context _context, String _kBase64PublicKey) {
        m_kContext = _context.getApplicationContext();
        m_kSignatureBase64 = _kBase64PublicKey;
    }

    public void enableDebugLogging(boolean _bEnable) {
        m_bDebugLog = _bEnable;
    }

    private void logDebug(String _kMsg) {
        if (m_bDebugLog) {
            Log.d(TAG, _kMsg);
        }
    }

    /**
     * No check that setup already ran or that the helper is disposed, unlike the Play sample
     * helper, which throws IllegalStateException in either case.
     */
    public void startSetup(final OnIabSetupFinishedListener _listener) {
        m_kHandler.post(new Runnable() {
            public void run() {
                if (!m_bDisposed) {
                    logDebug("setup successful");
                    _listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void dispose() {
        logDebug("disposing");
        m_bDisposed = true;
        m_PurchaseListener = null;
    }

    void flagStartAsync(String _kOperation) {
        if (m_bAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + _kOperation + ") because another async operation (" + m_kAsyncOperation + ") is in progress.");
        }
        m_kAsyncOperation = _kOperation;
        m_bAsyncInProgress = true;
    }

    public void flagEndAsync() {
        m_kAsyncOperation = "";
        m_bAsyncInProgress = false;
    }

    /**
     * The Play sample helper also requires setup first and runs the query on a new background
     * thread; here it is posted to the main looper, so a caller on the main thread gets the answer
     * only after returning to its loop.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener _listener) {
        flagStartAsync("refresh inventory");
        m_kHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (m_bDisposed) {
                    return;
                }
                List<Purchase> kOwned = new ArrayList<Purchase>();
                IabResult kResult = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                for (Object kValue : store().getAll().values()) {
                    try {
                        JSONArray kSaved = new JSONArray((String) kValue);
                        if (verify(kSaved.getString(1), kSaved.getString(2))) {
                            kOwned.add(new Purchase(kSaved.getString(0), kSaved.getString(1), kSaved.getString(2)));
                        } else {
                            kResult = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                logDebug("inventory: " + kOwned.size() + " verified");
                _listener.onQueryInventoryFinished(kResult, new Inventory(kOwned));
            }
        });
    }

    public void launchPurchaseFlow(Activity _activity, String _kSku, int _nRequestCode, OnIabPurchaseFinishedListener _listener, String _kExtraData) {
        flagStartAsync("launchPurchaseFlow");
        m_nPurchaseRequestCode = _nRequestCode;
        m_PurchaseListener = _listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("sku", _kSku);
        intent.putExtra("item_type", ITEM_TYPE_INAPP);
        intent.putExtra("developer_payload", _kExtraData);
        logDebug("launching purchase flow for " + _kSku);
        _activity.startActivityForResult(intent, _nRequestCode);
    }

    public boolean handleActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        if (_nRequestCode != m_nPurchaseRequestCode || m_PurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_PurchaseListener;
        m_PurchaseListener = null;
        flagEndAsync();
        if (_nResultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (_nResultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response " + _nResultCode + "."), null);
            return true;
        }
        String kPurchaseData = _kData == null ? null : _kData.getStringExtra("purchase_data");
        String kSignature = _kData == null ? null : _kData.getStringExtra("signature");
        Purchase kPurchase = null;
        try {
            if (kPurchaseData != null) {
                kPurchase = new Purchase(ITEM_TYPE_INAPP, kPurchaseData, kSignature);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (kPurchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result."), null);
            return true;
        }
        JSONArray kSaved = new JSONArray();
        kSaved.put(ITEM_TYPE_INAPP).put(kPurchaseData).put(kSignature == null ? "" : kSignature);
        // The purchase is saved before the signature check, so one that fails to verify is still
        // owned and makes every later inventory query fail with -1003 until it is consumed.
        store().edit().putString(kPurchase.getSku(), kSaved.toString()).commit();
        if (!verify(kPurchaseData, kSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + kPurchase.getSku() + "."), kPurchase);
            return true;
        }
        logDebug("purchase successful: " + kPurchase.getSku());
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), kPurchase);
        return true;
    }

    public void launchConsumeFlow(final Purchase _kPurchase, final OnConsumeFinishedListener _listener) {
        flagStartAsync("consume");
        m_kHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (m_bDisposed) {
                    return;
                }
                IabResult kResult;
                String kSaved = store().getString(_kPurchase.getSku(), null);
                Purchase kOwned = null;
                try {
                    if (kSaved != null) {
                        kOwned = new Purchase(ITEM_TYPE_INAPP, new JSONArray(kSaved).getString(1), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Consuming needs the saved purchase's token to equal the given one; with no saved
                // purchase, unreadable saved JSON or another token, it fails with -1010 and
                // nothing is removed.
                if (kOwned != null && kOwned.m_kToken.equals(_kPurchase.m_kToken)) {
                    store().edit().remove(_kPurchase.getSku()).commit();
                    kResult = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + _kPurchase.getSku());
                } else {
                    kResult = new IabResult(IABHELPER_ITEM_NOT_OWNED, "Item not owned: " + _kPurchase.getSku());
                }
                logDebug("consume: " + kResult);
                _listener.onConsumeFinished(_kPurchase, kResult);
            }
        });
    }

    private SharedPreferences store() {
        return m_kContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    private boolean verify(String _kSignedData, String _kSignature) {
        if (m_kSignatureBase64.isEmpty() || _kSignature == null || _kSignature.isEmpty()) {
            return false;
        }
        try {
            PublicKey kKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_kSignatureBase64, Base64.DEFAULT)));
            Signature kSig = Signature.getInstance("SHA1withRSA");
            kSig.initVerify(kKey);
            kSig.update(_kSignedData.getBytes("UTF-8"));
            return kSig.verify(Base64.decode(_kSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "signature verification error: " + e);
            return false;
        }
    }
}
