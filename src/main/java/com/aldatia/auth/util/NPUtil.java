package com.aldatia.auth.util;

import android.content.Context;

/**
 * Looks up the app's resources by name; 0 when there is none.
 */
public class NPUtil {

	public static int getIDFromAnim(Context context, String name) {
		// 0 when the package has no resource of that name and type; check before use.
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	public static int getIDFromDrawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
