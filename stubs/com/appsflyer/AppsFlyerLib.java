/*
 * Stand-in for the AppsFlyer analytics SDK (not served): it keeps what the game hands it, the
 * uninstall-tracking token and the events with their values.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String uninstallToken;

    /** every event tracked, as {name, values}, oldest first */
    public final List<Object[]> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.i("AppsFlyer", "uninstall token " + token);
    }

    /**
     * Kept here only; AppsFlyer's SDK sends events to its servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Object[] {eventName, eventValues});
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
    }

    public String getUninstallToken() {
        return uninstallToken;
    }
}
