package com.aldatia.auth.util;

import android.util.Log;

/**
 * Debug log lines of the SDK's network clients.
 */
public class NPGameLog {

	/**
	 * Both levels go straight to android.util.Log under the caller's tag.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
