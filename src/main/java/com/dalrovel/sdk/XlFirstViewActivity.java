/*
 * Steps through a list of first-view pages in one web view, with m_nIndex as the cursor into
 * m_JsonArgsList. ShowPage loads the page at the cursor and resets the skip box. ClosePage saves
 * the skip choice, moves the cursor past pages already skipped today, and either shows the next
 * page or returns the result and finishes. The activity registers itself in XlFirstViewAPI so it
 * can be closed from outside.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Shows the pages of the extra "JsonArgsList" (XlFirstViewAPI.SJsonArgs) one after the other.
 * Close (or back) records "do not show again today" when checked and goes to the next page not skipped;
 * after the last page the result holds "group" and "closecmd" (that page's nClose).
 */
public class XlFirstViewActivity extends Activity {
	final String TAG = "XlFirstViewActivity";
	View mView;
	WebView mWebView;
	CheckedTextView mSkipCheck;
	ArrayList<?> m_JsonArgsList;
	/**
	 * Index of the page on screen; it equals the list size once the last page has closed.
	 */
	int m_nIndex = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_firstview_activity");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		XlFirstViewAPI.m_FirstViewActivity = this;

		m_JsonArgsList = (ArrayList<?>)getIntent().getSerializableExtra("JsonArgsList");

		mWebView = (WebView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "xl_fv_webview"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());

		mSkipCheck = (CheckedTextView)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "xl_fv_checkedtextview"));
		mSkipCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSkipCheck.toggle();
			}
		});

		Button closeBtn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "xl_fv_closebtn"));
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClosePage();
			}
		});

		// The first page is shown without the skipped-today check that ClosePage applies to later
		// pages.
		ShowPage();
	}

	void ShowPage() {
		XlFirstViewAPI.SJsonArgs arg = (XlFirstViewAPI.SJsonArgs)m_JsonArgsList.get(m_nIndex);
		Log.d(TAG, "ShowPage: " + arg.kGroup + " " + arg.nId);
		// Reset for every page so that a choice never carries over to the next one. The box is
		// hidden when the page's nSkip is not 1.
		mSkipCheck.setChecked(false);
		mSkipCheck.setVisibility(arg.nSkip == 1 ? View.VISIBLE : View.GONE);
		mWebView.loadUrl(arg.kUrl);
	}

	void ClosePage() {
		// a second tap may come in before finish() takes effect
		if (m_nIndex >= m_JsonArgsList.size())
			return;
		XlFirstViewAPI.SJsonArgs arg = (XlFirstViewAPI.SJsonArgs)m_JsonArgsList.get(m_nIndex);
		// Stored only while the box is visible, so a page whose nSkip is not 1 is never recorded
		// as skipped.
		if (mSkipCheck.getVisibility() == View.VISIBLE && mSkipCheck.isChecked())
			XlFirstViewAPI.SetSkiped(this, arg.kGroup, arg.nId);

		// For example, when closing index 0 with index 1 skipped today and index 2 not, the loop
		// stops at 2 and shows it. If every remaining page is skipped, m_nIndex ends at the list
		// size and the result is sent.
		for (++m_nIndex; m_nIndex < m_JsonArgsList.size(); ++m_nIndex) {
			XlFirstViewAPI.SJsonArgs next = (XlFirstViewAPI.SJsonArgs)m_JsonArgsList.get(m_nIndex);
			if (XlFirstViewAPI.OnCheckSkiped(this, next.kGroup, next.nId) == false) {
				ShowPage();
				return;
			}
		}

		// arg is still the page just closed, so closecmd is that page's nClose rather than one
		// from a skipped later page.
		Intent data = new Intent();
		data.putExtra("group", arg.kGroup);
		data.putExtra("closecmd", arg.nClose);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ClosePage();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Compared first because a newer first-view activity may already have registered itself.
		if (XlFirstViewAPI.m_FirstViewActivity == this)
			XlFirstViewAPI.m_FirstViewActivity = null;
		super.onDestroy();
	}
}
