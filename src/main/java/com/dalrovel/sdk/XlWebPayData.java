package com.dalrovel.sdk;

import android.util.Log;

import org.json.JSONObject;

/// XlWebPayData
///the web payment's order, kept between pay_prepare, pay_success, pay_unfinish and pay_check.
///
///The answer of mobile.pay_unfinish (getReceiptData reads it; JXLSDKMgr/XLSDKMgr read "payload" from
///the same JSON) is one JSON object, all values strings:
///  {"status":"1",              "1": an unfinished order follows; anything else: none (fields kept)
///   "order_key":"...",         order key (as in the pay_prepare answer)
///   "payment":"...",           pay channel   (kArgKeys "payment")
///   "level":"...",             character level (kArgKeys "level")
///   "productId":"...",         product id    (kArgKeys "productId")
///   "orderId":"...",           the store's order id
///   "payload":"...",           the game's payload of the order
///   "receipt":"..."}           the receipt data (sent back as receipt-data by pay_check)
///A missing field reads as "".
public class XlWebPayData {
	static final String TAG = "XlWebPayData";

	/**
	 * One shared order. getInst is synchronized so that two threads cannot create two instances.
	 */
	static XlWebPayData m_Inst = null;

	public String m_xlOrderKey = "";
	public String m_xlPayment = "";
	public String m_xlChLevel = "";
	public String m_xlProductId = "";
	public String m_xlOrderId = "";
	public String m_xlPayload = "";
	public String m_xlReceipt = "";

	public static synchronized XlWebPayData getInst() {
		if (m_Inst == null) {
			m_Inst = new XlWebPayData();
		}
		return m_Inst;
	}

	/// getReceiptData
	///fill the order from the pay_unfinish answer.
	///@return true when the answer held an unfinished order.
	public boolean getReceiptData(String _kJson) {
		if (_kJson == null || _kJson.length() == 0) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(_kJson);
			// A missing status reads as "", which is not "1": the result is false and the kept
			// fields are unchanged.
			if (!json.optString("status").equals("1")) {
				Log.d(TAG, "no unfinished order");
				return false;
			}
			// All fields are replaced together, and only when status is "1".
			m_xlOrderKey = json.optString("order_key", "");
			m_xlPayment = json.optString("payment", "");
			m_xlChLevel = json.optString("level", "");
			m_xlProductId = json.optString("productId", "");
			m_xlOrderId = json.optString("orderId", "");
			m_xlPayload = json.optString("payload", "");
			m_xlReceipt = json.optString("receipt", "");
			return true;
		} catch (Exception e) {
			Log.d(TAG, "getReceiptData: " + e);
			// A non-JSON answer returns false and keeps the fields.
			return false;
		}
	}
}
