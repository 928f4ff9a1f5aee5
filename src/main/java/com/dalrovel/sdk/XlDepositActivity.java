package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web payment page of the extra "weburl" (XlAccountAPI.OpenDeposite).
 * The page reports the payment's outcome through the JavaScript interface "XlDeposit":
 * <ul>
 * <li>XlDeposit.onPaySuccess(receiptJson): the receipt JSON, in the form of the pay_unfinish answer
 *     ("status":"1", "order_key", "payment", "level", "productId", "orderId", "payload", "receipt");
 *     fills XlWebPayData, raises "webpay_success" with it and closes.</li>
 * <li>XlDeposit.onPayFail(msgJson): a JSON holding "errmsg"; raises "webpay_fail" with it and closes.</li>
 * <li>XlDeposit.onGaEvent(category, action, label): raises "xpay_ga_event" with the three strings.</li>
 * </ul>
 * Back closes the page.
 */
public class XlDepositActivity extends Activity {
	final String TAG = "XlDepositActivity";
	public static final String JS_INTERFACE_NAME = "XlDeposit";
	View mView;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_deposit");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);

		// This is null when the extra is missing.
		String kUrl = getIntent().getStringExtra("weburl");
		Log.d(TAG, "weburl: " + kUrl);

		mWebView = (WebView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_DepositWeb"));
		// JavaScript must be enabled for the page to reach the XlDeposit interface.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link loads inside this view instead of passing them to a
		// browser.
		mWebView.setWebViewClient(new WebViewClient());
		// The interface is exposed to the script of every page this view loads, under
		// window.XlDeposit.
		mWebView.addJavascriptInterface(new DepositJsInterface(), JS_INTERFACE_NAME);
		mWebView.loadUrl(kUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the page without raising any pay event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called by the page's script (on the web view's own thread): each call goes on to the UI thread.
	 */
	class DepositJsInterface {

		@JavascriptInterface
		public void onPaySuccess(final String receiptJson) {
			Log.d(TAG, "onPaySuccess: " + receiptJson);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// XlWebPayData is filled before the event so the listener can read it.
					XlWebPayData.getInst().getReceiptData(receiptJson);
					if (XlAccountAPI.m_Inst != null)
						XlAccountAPI.m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_WEBPAY_SUCCESS, receiptJson);
					finish();
				}
			});
		}

		@JavascriptInterface
		public void onPayFail(final String msgJson) {
			Log.d(TAG, "onPayFail: " + msgJson);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (XlAccountAPI.m_Inst != null)
						XlAccountAPI.m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_WEBPAY_FAIL, msgJson);
					finish();
				}
			});
		}

		@JavascriptInterface
		public void onGaEvent(final String category, final String action, final String label) {
			Log.d(TAG, "onGaEvent: " + category + " " + action + " " + label);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A GA event leaves the page open.
					if (XlAccountAPI.m_Inst != null)
						XlAccountAPI.m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_XPAY_GAEVENT, category, action, label);
				}
			});
		}
	}
}
