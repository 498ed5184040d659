package com.aldatia.niceplaygcm;

import android.content.Context;
import android.content.Intent;

/**
 * Values shared by the push classes.
 */
public final class CommonUtilities {

	/** the version of this push module */
	public static final String version = "3.0";

	/** the action AldaTiaGCMRegister's receiver listens to */
	static final String DISPLAY_MESSAGE_ACTION = "com.aldatia.niceplaygcm.DISPLAY_MESSAGE";

	/**
	 * The extra that holds the message text.
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Broadcasts msg to the display-message receiver.
	 */
	static void displayMessage(Context context, String message) {
		// This is a plain broadcast: every receiver registered for this action gets it.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
