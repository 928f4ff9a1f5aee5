package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/// XlHttpLog
///the SDK's event log. Each event is one POST to the log url (string xllog_url),
///Content-Type "application/json; charset=utf-8", body one JSON object, all values strings but remark:
///  {"event":"4",                   the event id: the number as a string, or a name
///                                  ("account_make_try", "account_make_ok", "login_success_to_game")
///   "remark":{...},                the event's JSONObject, {} when none
///   "appid":"...",                 XlAccountAPI.GetAppid()
///   "deviceid":"...",              XlUtil.getDeviceID()
///   "aid":"...",                   XlAccountAPI.GetUserID()   (account id)
///   "sid":"...",                   XlAccountAPI.GetWorldid()  (server/world id)
///   "cid":"...",                   XlAccountAPI.GetCharid()   (character id)
///   "time":"1700000000"}           seconds since the epoch when the event was logged
///The identities are read when the event is logged. Events are sent one after another, in the order
///they were logged, on one background thread; the answer is not read beyond its status.
///Nothing is sent before Init or after Shutdown (events logged before Shutdown are still sent).
public class XlHttpLog {
	static final String TAG = "XlHttpLog";
	/**
	 * Connect and read timeouts are 10 s each, so one stalled send can hold the queue for about 20
	 * s.
	 */
	static final int TIMEOUT_MS = 10000;

	static final String EVENT_ACCOUNT_MAKE_TRY = "account_make_try";
	static final String EVENT_ACCOUNT_MAKE_OK = "account_make_ok";
	static final String EVENT_LOGIN_SUCCESS_TO_GAME = "login_success_to_game";

	static String m_kUrl = "";
	static ExecutorService m_Executor = null;

	///@param _kUrl the log url.
	///@param _kUnused every caller passes "".
	public static synchronized void Init(Activity _ac, String _kUrl, String _kUnused) {
		m_kUrl = _kUrl;
		if (m_Executor == null) {
			// A single thread keeps events in logged order. A repeated Init only replaces the url.
			m_Executor = Executors.newSingleThreadExecutor();
		}
		Log.d(TAG, "Init " + m_kUrl);
	}

	public static synchronized void Shutdown() {
		if (m_Executor != null) {
			// Queued events still run, but nothing new is taken. A later Init creates a new
			// executor.
			m_Executor.shutdown();
			m_Executor = null;
		}
		Log.d(TAG, "Shutdown");
	}

	public static void OnEventLog(int _nEventID, JSONObject _remark) {
		OnEventLog(String.valueOf(_nEventID), _remark);
	}

	/**
	 * Synchronized with Init and Shutdown so the executor cannot become null between the check and
	 * execute().
	 */
	public static synchronized void OnEventLog(String _kEventID, JSONObject _remark) {
		// Events logged before Init, after Shutdown, or with no url are dropped.
		if (m_Executor == null || m_kUrl == null || m_kUrl.length() == 0) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("event", _kEventID);
			json.put("remark", _remark != null ? _remark : new JSONObject());
			json.put("appid", XlAccountAPI.GetAppid());
			json.put("deviceid", XlUtil.getDeviceID());
			json.put("aid", XlAccountAPI.GetUserID());
			json.put("sid", XlAccountAPI.GetWorldid());
			json.put("cid", XlAccountAPI.GetCharid());
			json.put("time", XlUtil.getTimeStamp());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Url and body are captured now, so a later Init or identity change leaves queued events
		// as they are.
		final String kUrl = m_kUrl;
		final String kBody = json.toString();
		m_Executor.execute(new Runnable() {
			@Override
			public void run() {
				send(kUrl, kBody);
			}
		});
	}

	public static void XlEvent_AccountMakeTry(String _kType) {
		OnEventLog(EVENT_ACCOUNT_MAKE_TRY, typeRemark(_kType));
	}

	public static void XlEvent_AccountMakeOk(String _kType) {
		OnEventLog(EVENT_ACCOUNT_MAKE_OK, typeRemark(_kType));
	}

	public static void XlEvent_LoginSuccessToGame() {
		OnEventLog(EVENT_LOGIN_SUCCESS_TO_GAME, null);
	}

	static JSONObject typeRemark(String _kType) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", _kType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	static void send(String _kUrl, String _kBody) {
		HttpURLConnection conn = null;
		try {
			// Length is counted in UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
			byte[] body = _kBody.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(_kUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The fixed length sets Content-Length and sends the body without buffering it whole.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Waits for the status only. The answer's body is never read.
			int nCode = conn.getResponseCode();
			if (XlUtil.DEBUG_LOG) Log.d(TAG, "sent " + _kBody + " -> " + nCode);
		} catch (Exception e) {
			Log.d(TAG, "send failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
