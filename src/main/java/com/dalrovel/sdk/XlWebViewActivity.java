package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra "weburl" (XlAccountAPI.OpenWebView).
 * Back goes back in the page history, and closes the activity on the first page.
 */
public class XlWebViewActivity extends Activity {
	final String TAG = "XlWebViewActivity";
	View mView;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_webview");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);

		// null when the extra is missing.
		String kUrl = getIntent().getStringExtra("weburl");
		Log.d(TAG, "weburl: " + kUrl);

		mWebView = (WebView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_WebView"));
		// JavaScript is enabled for every page loaded here.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// links open in this web view, not in the browser
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(kUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through the page history, and closes the activity only on the first page.
			if (mWebView.canGoBack())
				mWebView.goBack();
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
