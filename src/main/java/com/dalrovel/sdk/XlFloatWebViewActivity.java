/*
 * Shows one web page under a title bar whose text follows the page title. The back key and the
 * prev button both walk the page history, and back closes the activity once no history is left.
 * m_Inst holds the activity showing now so the static onDestroy(Activity) can close it from
 * outside. The instance onDestroy clears m_Inst only while it still points to this activity.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * The page a floating ball item opens (extra "weburl"): title bar with back (in the page history)
 * and close. onDestroy(Activity) closes the one that is open.
 */
public class XlFloatWebViewActivity extends Activity {
	final String TAG = "XlFloatWebViewActivity";
	/**
	 * Set in onCreate; a newer activity replaces it.
	 */
	static XlFloatWebViewActivity m_Inst = null;
	View mView;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_floatwebview");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		m_Inst = this;

		String kUrl = getIntent().getStringExtra("weburl");
		Log.d(TAG, "weburl: " + kUrl);

		final TextView title = (TextView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_fw_title"));

		mWebView = (WebView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_fw_webview"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		// Only the title is handled; other chrome events keep WebChromeClient's defaults.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String _kTitle) {
				title.setText(_kTitle);
			}
		});

		Button prevBtn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_fw_prev"));
		prevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing on the first page; unlike the back key, prev never closes the
				// activity.
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
		});

		Button closeBtn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_fw_close"));
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebView.loadUrl(kUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack())
				mWebView.goBack();
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A newer instance may have replaced m_Inst before this one is destroyed, so only a
		// reference to this activity is cleared.
		if (m_Inst == this)
			m_Inst = null;
		super.onDestroy();
	}

	/// closes the float web view if one is open (the game's activity is going away).
	public static void onDestroy(Activity _ac) {
		if (m_Inst != null) {
			m_Inst.finish();
			m_Inst = null;
		}
	}
}
