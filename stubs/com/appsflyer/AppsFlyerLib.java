/*
 * Stand-in for the AppsFlyer analytics SDK (not served): it keeps what the game hands it, the
 * uninstall-tracking token.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.i("AppsFlyer", "uninstall token " + token);
    }

    public String getUninstallToken() {
        return uninstallToken;
    }
}
