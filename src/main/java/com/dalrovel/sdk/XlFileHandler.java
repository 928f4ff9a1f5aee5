package com.dalrovel.sdk;

import android.app.Activity;
import android.content.res.AssetManager;

/// XlFileHandler
///keeps the app's asset manager, its asset path and the logged in account id.
public class XlFileHandler {
	static AssetManager m_AssetManager = null;
	static String m_kAssetPath = "";
	static String m_kLoginAccountID = "";

	/**
	 * Both values stay until set again. The AssetManager is held statically, beyond the activity's
	 * life.
	 */
	public static void setAssetManager(Activity _ac, String _kPath) {
		m_AssetManager = _ac.getAssets();
		m_kAssetPath = _kPath;
	}

	public static void setLoginAccountID(String _kAccountID) {
		m_kLoginAccountID = _kAccountID;
	}
}
