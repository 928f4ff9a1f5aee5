package com.android.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Google Play purchase: its item type, the purchase JSON as the store gave it
 * ("orderId", "productId", "developerPayload", "purchaseToken") and the store's signature of it.
 * toString is the receipt handed to the game: {"itemType":..,"purchaseData":<JSON text>,"signature":..}.
 */
public class Purchase {

    private final String m_kItemType;
    private final String m_kOriginalJson;
    private final String m_kSignature;
    private final String m_kSku;
    private final String m_kDeveloperPayload;
    final String m_kToken;

    public Purchase(String _kItemType, String _kJsonPurchaseInfo, String _kSignature) throws JSONException {
        JSONObject kJson = new JSONObject(_kJsonPurchaseInfo);
        m_kItemType = _kItemType;
        m_kOriginalJson = _kJsonPurchaseInfo;
        m_kSignature = _kSignature;
        m_kSku = kJson.getString("productId");
        m_kDeveloperPayload = kJson.optString("developerPayload");
        m_kToken = kJson.optString("purchaseToken");
    }

    public String getItemType() {
        return m_kItemType;
    }

    public String getOriginalJson() {
        return m_kOriginalJson;
    }

    public String getSignature() {
        return m_kSignature;
    }

    public String getSku() {
        return m_kSku;
    }

    public String getDeveloperPayload() {
        return m_kDeveloperPayload;
    }

    @Override
    public String toString() {
        // The real toString gives "PurchaseInfo(type:<item type>):<purchase JSON>", not this
        // receipt object.
        JSONObject kReceipt = new JSONObject();
        try {
            kReceipt.put("itemType", m_kItemType);
            kReceipt.put("purchaseData", m_kOriginalJson);
            kReceipt.put("signature", m_kSignature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kReceipt.toString();
    }
}
