/*
 * Runs the request in three AsyncTask steps: onPreExecute shows a wait dialog on the UI thread,
 * doInBackground does the HTTP work on a worker thread, and onPostExecute closes the dialog and
 * passes the body to the listener. The dialog field is the state shared between the first and last
 * step. The listener must be set before the task finishes, or the result is dropped; as with any
 * AsyncTask, an instance executes only once.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/// XlWebDataAsynTask
///one HTTP request to the account API: execute(url) (GET, or POST of an empty body for Java_Post),
///execute(url, body) (POST of the form body with Java_Post).
///The listener gets the answer's body on the UI thread; "" when the request failed
///(no answer, an IO error or an HTTP error status).
public class XlWebDataAsynTask extends AsyncTask<String, Void, String> {
	static final String TAG = "XlWebDataAsynTask";
	/**
	 * Applies to the connect and the read separately, so a slow server can hold the dialog for
	 * about 30 seconds.
	 */
	static final int TIMEOUT_MS = 15000;

	public enum eMethodType {
		Java_Get,
		Java_Post,
	}

	public interface OnLoginTaskListener {
		void onCompleted(String _Result);
	}

	Activity m_Activity;
	eMethodType m_eMethod;
	boolean m_bShowDialog;
	ProgressDialog m_Dialog = null;
	OnLoginTaskListener m_Listener = null;

	public XlWebDataAsynTask(Activity _ac) {
		// The one-argument form used by the login screen: GET with the wait dialog.
		this(_ac, eMethodType.Java_Get, true);
	}

	///@param _bShowDialog whether the x_connecting_msg wait dialog shows while the request runs.
	public XlWebDataAsynTask(Activity _ac, boolean _bShowDialog) {
		this(_ac, eMethodType.Java_Get, _bShowDialog);
	}

	public XlWebDataAsynTask(Activity _ac, eMethodType _eMethod, boolean _bShowDialog) {
		m_Activity = _ac;
		m_eMethod = _eMethod;
		m_bShowDialog = _bShowDialog;
	}

	public void setOnLoginTaskListener(OnLoginTaskListener _listener) {
		m_Listener = _listener;
	}

	@Override
	protected void onPreExecute() {
		// No dialog is made for an activity that is finishing; m_Dialog then stays null and
		// onPostExecute skips it.
		if (m_bShowDialog && m_Activity != null && !m_Activity.isFinishing()) {
			m_Dialog = new ProgressDialog(m_Activity);
			m_Dialog.setMessage(m_Activity.getResources().getString(XlUtil.GetResourseIdByName(m_Activity, "string", "x_connecting_msg")));
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (m_eMethod == eMethodType.Java_Post) {
				// The body is params[1] or empty; its UTF-8 byte count, not its character count,
				// fixes the length, e.g. "a=é" is 3 characters but 4 bytes.
				byte[] body = (params.length > 1 && params[1] != null ? params[1] : "").getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			} else {
				conn.setRequestMethod("GET");
			}

			int nCode = conn.getResponseCode();
			// Any status but 200, e.g. 404 or 500, gives the same "" as a network error.
			if (nCode != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "HTTP " + nCode + " from " + params[0]);
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) > 0) {
				data.write(buffer, 0, length);
			}
			is.close();
			return data.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String _Result) {
		if (m_Dialog != null) {
			// Dismissing on a destroyed activity's window is skipped; the field is cleared either
			// way.
			if (m_Dialog.isShowing() && !m_Activity.isDestroyed()) {
				m_Dialog.dismiss();
			}
			m_Dialog = null;
		}
		if (m_Listener != null) {
			m_Listener.onCompleted(_Result);
		}
	}
}
