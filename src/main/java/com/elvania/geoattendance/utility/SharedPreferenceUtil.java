/*
 * Reads and writes long and string values in the app's private preferences file
 * "com.elvania.geoattendance", keyed by the constants below. Failures are logged through
 * AppLoggingUtility and swallowed. A failed read then returns its default, 0 or "", and a failed
 * write is lost without the caller knowing.
 */
package com.elvania.geoattendance.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
	/**
	 * These names are the stored keys; renaming one orphans any value saved under the old name.
	 */
	public static final String PREFERENCE_KEY_GPS_STATUS = "gpsStatus";
	public static final String PREFERENCE_KEY_LAST_LOC_ACCURACY_FETCH = "lstLocAcc";
	public static final String PREFERENCE_KEY_AUDIT_SENT_TIME = "auditSendTime";
	public static final String PREFERENCE_KEY_OTP_REQUEST_COUNT = "otpRequestCount";
	public static final String PREFERENCE_KEY_LAST_UPDATE_TIME = "lstUpdateTime";
	public static final String PREFERENCE_KEY_ANNOUNCEMENT_SYNC_TIME = "anSyncTime";
	


	public static long getLong(Context context, String key) {
		long lValue = 0;
		try {
			SharedPreferences pref = context.getSharedPreferences("com.elvania.geoattendance", Context.MODE_PRIVATE);
			// A missing key yields 0, the same as a stored 0. A key holding a String makes getLong
			// throw; that is logged and 0 is returned.
			lValue = pref.getLong(key, 0);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, "Error in getLong for "+key);
		}
		return lValue;
	}

	public static void putLong(Context context, String key, long value) {
		try {
			SharedPreferences pref = context.getSharedPreferences("com.elvania.geoattendance", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putLong(key, value);
			// commit writes to disk synchronously on the calling thread; its success flag is
			// ignored.
			edit.commit();
		} catch (Exception e) {
			AppLoggingUtility.logError(context, "Error in putLong for "+key);
		}
	}

	public static String getString(Context context, String key) {
		String lValue = "";
		try {
			SharedPreferences pref = context.getSharedPreferences("com.elvania.geoattendance", Context.MODE_PRIVATE);
			// A missing key yields "", so an absent value and an empty stored string look the
			// same.
			lValue = pref.getString(key, "");
		} catch (Exception e) {
			AppLoggingUtility.logError(context, "Error in getString for "+key);
		}
		return lValue;
	}

	public static void putString(Context context, String key, String value) {
		try {
			SharedPreferences pref = context.getSharedPreferences("com.elvania.geoattendance", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, value);
			edit.commit();
		} catch (Exception e) {
			AppLoggingUtility.logError(context, "Error in putString for "+key);
		}
	}
}
