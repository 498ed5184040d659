package com.aldatia.niceplaygcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * What the push module keeps on the device: the registration id with the app version it was made
 * under, the notification history and unread count, and the local-notification alarms (their
 * count and the request code kept in each slot).
 */
public class Saveaccountandpassword {

	/**
	 * All the push data lives in this one preferences file.
	 */
	private static final String PREFS = "AldaTiaGCM";
	private static final String REG_ID = "RegID";
	private static final String APP_VERSION = "AppVersion";
	private static final String NOTIFI_MESSAGE = "NotifiMessage";
	private static final String NOTIFI_COUNT = "NotifiCount";
	private static final String ALARM_CODE = "NotifiAlarmCode";
	private static final String ALARM_INDEX = "NotifiAlarmIndex";

	private static SharedPreferences prefs(Context context) {
		// The application context ties the preferences to the app rather than to the caller's
		// lifetime.
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package reads as version 0.
			return 0;
		}
	}

	/**
	 * The kept registration id, or "" when there is none or it was made under another app
	 * version (a new version must register again).
	 */
	public static String GetRegIDString(Context context) {
		SharedPreferences prefs = prefs(context);
		// MIN_VALUE as the default means that when no version has been saved, it never matches a
		// real version code, so "" is returned.
		if (prefs.getInt(APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return prefs.getString(REG_ID, "");
	}

	public static void saveRegIDAndAppVersion(String regId, Context context) {
		// commit writes to disk synchronously and blocks the caller until the write is done.
		prefs(context).edit().putString(REG_ID, regId).putInt(APP_VERSION, getAppVersion(context)).commit();
	}

	public static String getNotifiMessage(Context context) {
		return prefs(context).getString(NOTIFI_MESSAGE, "");
	}

	public static void saveNotifiMessage(Context context, String message) {
		// The history is one string; saving replaces all of it.
		prefs(context).edit().putString(NOTIFI_MESSAGE, message).commit();
	}

	public static int getNotifiCount(Context context) {
		return prefs(context).getInt(NOTIFI_COUNT, 0);
	}

	public static void saveNotifiCount(Context context, int count) {
		prefs(context).edit().putInt(NOTIFI_COUNT, count).commit();
	}

	public static int getNotifiAlarmCode(Context context) {
		return prefs(context).getInt(ALARM_CODE, 0);
	}

	public static void saveNotifiAlarmCode(Context context, int count) {
		prefs(context).edit().putInt(ALARM_CODE, count).commit();
	}

	public static int getNotifiAlarmindex(Context context, int slot) {
		// Each slot has its own key, for example slot 3 is stored under "NotifiAlarmIndex3"; -1
		// means nothing is stored in that slot.
		return prefs(context).getInt(ALARM_INDEX + slot, -1);
	}

	public static void saveNotifiAlarmindex(Context context, int slot, int index) {
		prefs(context).edit().putInt(ALARM_INDEX + slot, index).commit();
	}
}
