/*
 * Keeps at most one partial wake lock in a static field; acquire drops any lock still held before
 * taking a new one, and release clears the field.
 */
package com.aldatia.niceplaygcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the device awake while a display message is handled.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AldaTiaGCM:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Clearing the field makes a second release do nothing.
		wakeLock = null;
	}
}
