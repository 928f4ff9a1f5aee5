package com.dalrovel.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The first-view pages (notices shown by XlFirstViewActivity, listed by XlAccountAPI.OpenFirstViewActivity).
 * "Do not show again today" is kept in the SharedPreferences STORE_NAME: key "group_id", value the day
 * (yyyyMMdd) it was chosen; the page is skipped while that day is today.
 */
public class XlFirstViewAPI {
	static final String TAG = "XlFirstViewAPI";
	static final String STORE_NAME = "xlFirstView";

	/** One page of the fold answer. */
	public static class SJsonArgs implements Serializable {
		public String kGroup;
		public int nId;
		public String kUrl;
		public int nClose;      ///< close command handed back to the game when this page closes last
		public int nSkip;       ///< 1: the player may choose not to see the page again today
		public int nNav_pos;
		public int nNav_style;
		public int nReOpen;
	}

	/** The first-view activity showing now, or null. */
	static Activity m_FirstViewActivity = null;

	static String GetToday() {
		// Uses the local date, so "not again today" ends at local midnight.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/// true when the player asked not to see this page again today.
	static boolean OnCheckSkiped(Activity _ac, String _kGroup, int _nId) {
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
		// The key joins group and id with "_", so group "event" and id 3 give "event_3". A missing
		// key reads "", which never equals today.
		return prefs.getString(_kGroup + "_" + _nId, "").equals(GetToday());
	}

	/// records that the player asked not to see this page again today.
	static void SetSkiped(Activity _ac, String _kGroup, int _nId) {
		Log.d(TAG, "SetSkiped: " + _kGroup + " " + _nId);
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(_kGroup + "_" + _nId, GetToday());
		// commit() writes synchronously, so the choice is stored before the next page is checked.
		editor.commit();
	}

	/// closes the first-view activity if one is open.
	public static void onDestroy(Activity _ac) {
		if (m_FirstViewActivity != null) {
			m_FirstViewActivity.finish();
			// Cleared here as well as in the activity's own onDestroy.
			m_FirstViewActivity = null;
		}
	}
}
