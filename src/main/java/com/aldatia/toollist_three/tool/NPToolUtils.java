package com.aldatia.toollist_three.tool;

import android.content.Context;

import com.aldatia.auth.util.NPUtil;

/**
 * Resource look-ups of the tool list.
 */
public class NPToolUtils {

    /**
     * Returns the same id that NPUtil.getIDFromDrawable gives for this context and name.
     */
    public static int getIDFromDrawable(Context context, String name) {
        return NPUtil.getIDFromDrawable(context, name);
    }
}
