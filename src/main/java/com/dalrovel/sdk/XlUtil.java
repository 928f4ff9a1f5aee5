package com.dalrovel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import com.dalrovel.plugin.CrashHandlerUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

public class XlUtil {
	static final String TAG = "XlUtil";

	public static boolean DEBUG_LOG = false;

	/**
	 * Passed to requestPermissions. onRequestPermissionsResult ignores results with any other
	 * code.
	 */
	static final int PERMISSION_REQUEST_CODE = 6100;
	/**
	 * Account names and passwords are limited to 15 characters.
	 */
	static final int INPUT_MAX_LENGTH = 15;

	static String m_kDeviceID = null;
	/**
	 * The activity that made the permission request, cleared after its answer. A second request
	 * before the answer replaces it.
	 */
	static Activity m_PermissionAC = null;

	/// GetResourseIdByName
	///the id of a resource in the activity's package, 0 when absent.
	public static int GetResourseIdByName(Activity _ac, String _kType, String _kName) {
		return _ac.getResources().getIdentifier(_kName, _kType, _ac.getPackageName());
	}

	/// GetResourseIdByName
	///the id from <packageName>.R$<type> by reflection, 0 when absent.
	public static int GetResourseIdByName(String _kPackageName, String _kType, String _kName) {
		return CrashHandlerUtil.GetResourseIdByName(_kPackageName, _kType, _kName);
	}

	public static AlertDialog.Builder GetDialog(Activity _ac, String _kTitle, String _kMsg) {
		return new AlertDialog.Builder(_ac).setTitle(_kTitle).setMessage(_kMsg);
	}

	/// getDeviceID
	///no Context is at hand (JXLSDKMgr.JniInit calls it first), so the id is the MD5 of the device's
	///build data (board, brand, device, hardware, maker, model, product, serial): the same on every
	///call and every run on this device. Where the system hides the serial, devices of one model share it.
	public static String getDeviceID() {
		// Computed once and kept for the whole process.
		if (m_kDeviceID == null) {
			m_kDeviceID = getMD5(Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
					+ Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.SERIAL);
		}
		return m_kDeviceID;
	}

	/// getMD5
	///@return the lower case hex MD5 of the UTF-8 bytes.
	public static String getMD5(String _kValue) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(_kValue.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The 16 digest bytes give 32 hex characters. b & 0xff turns (byte)-1 into 255,
				// written "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Log.e(TAG, "getMD5: " + e);
			// Callers get "" when the digest cannot be made.
			return "";
		}
	}

	/// letters and digits only.
	static final InputFilter m_AlphaNumFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; ++i) {
				char c = source.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					kept.append(c);
				}
			}
			// null keeps the typed text as it is. Otherwise only the letters and digits replace
			// it, e.g. "a_b1" becomes "ab1".
			return kept.length() == end - start ? null : kept.toString();
		}
	};

	public static InputFilter[] GetAccountInputFilter() {
		// The length limit and the letters-and-digits filter both apply. The password rule is the
		// same.
		return new InputFilter[] { new InputFilter.LengthFilter(INPUT_MAX_LENGTH), m_AlphaNumFilter };
	}

	public static InputFilter[] GetPasswordInputFilter() {
		return new InputFilter[] { new InputFilter.LengthFilter(INPUT_MAX_LENGTH), m_AlphaNumFilter };
	}

	/// configBackButton
	///the view's x_back button, when it has one, closes the activity.
	public static void configBackButton(final Activity _ac, View _view) {
		View back = _view.findViewById(GetResourseIdByName(_ac, "id", "x_back"));
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_ac.finish();
				}
			});
		}
	}

	public static void configRequestedOrientation(Activity _ac) {
		_ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/// checkPermissionGranted
	///ask for those of the permissions that are not granted yet.
	public static void checkPermissionGranted(Activity _ac, String[] _kPermissions) {
		// Below API 23, permissions are granted at install time, so nothing is asked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		ArrayList<String> kAsk = new ArrayList<String>();
		for (String kPermission : _kPermissions) {
			if (_ac.checkSelfPermission(kPermission) != PackageManager.PERMISSION_GRANTED) {
				kAsk.add(kPermission);
			}
		}
		// When all are granted, no request is made and no result callback follows.
		if (kAsk.size() > 0) {
			m_PermissionAC = _ac;
			_ac.requestPermissions(kAsk.toArray(new String[kAsk.size()]), PERMISSION_REQUEST_CODE);
		}
	}

	/// onRequestPermissionsResult
	///a refusal is told to the player with x_permission_msg.
	public static void onRequestPermissionsResult(int _nRequestCode, String[] _kPermissions, int[] _nGrantResults) {
		if (_nRequestCode != PERMISSION_REQUEST_CODE || m_PermissionAC == null) {
			return;
		}
		// At most one dialog shows, however many permissions were refused. An empty result (an
		// interrupted request) shows none.
		for (int nResult : _nGrantResults) {
			if (nResult != PackageManager.PERMISSION_GRANTED) {
				// No dialog is shown on a finishing activity.
				if (!m_PermissionAC.isFinishing()) {
					String msg = m_PermissionAC.getResources().getString(GetResourseIdByName(m_PermissionAC, "string", "x_permission_msg"));
					GetDialog(m_PermissionAC, "", msg).setPositiveButton("OK", null).show();
				}
				break;
			}
		}
		m_PermissionAC = null;
	}

	/// getTimeStamp
	///seconds since the epoch (the authtime argument).
	public static String getTimeStamp() {
		return String.valueOf(getTimeStampLong());
	}

	/// getTimeStampLong
	///seconds since the epoch.
	public static long getTimeStampLong() {
		// Milliseconds divided by 1000, truncated: 1234567 ms gives 1234.
		return System.currentTimeMillis() / 1000L;
	}

	/// setLanguage
	///@param _kLocaleCode "en", "zh_TW" or "zh-TW".
	public static void setLanguage(Activity _ac, String _kLocaleCode) {
		if (_kLocaleCode == null || _kLocaleCode.isEmpty()) {
			return;
		}
		// "zh_TW" and "zh-TW" both give Locale("zh", "TW"), and "en" gives Locale("en"). Parts
		// after the second are ignored.
		String[] kParts = _kLocaleCode.split("[_-]");
		Locale locale = kParts.length > 1 ? new Locale(kParts[0], kParts[1]) : new Locale(kParts[0]);
		Locale.setDefault(locale);
		Resources res = _ac.getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/// GetNetworkType
	///@return 0 none, 1 Wi-Fi, 2 mobile 2G, 3 mobile 3G, 4 mobile 4G and later.
	public static int GetNetworkType(Activity _ac) {
		ConnectivityManager cm = (ConnectivityManager) _ac.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return 1;
			case ConnectivityManager.TYPE_MOBILE:
				// Mobile subtypes not listed here, the 2G ones among them, return 2.
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
						return 3;
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_NR:
						return 4;
					default:
						return 2;
				}
			// Other connected transports, such as Ethernet, also return 0.
			default:
				return 0;
		}
	}

	/// GetWifiSignalLevel
	///@return the Wi-Fi signal level 0-4.
	public static int GetWifiSignalLevel(Activity _ac) {
		WifiManager wm = (WifiManager) _ac.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		if (info == null) {
			return 0;
		}
		// Five levels give 0 to 4.
		return WifiManager.calculateSignalLevel(info.getRssi(), 5);
	}
}
