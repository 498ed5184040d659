/*
 * Turns a Bundle of event values into a map and hands it to AppsFlyer under the application
 * context, logging each event first; the revenue overload only adds the sum to a copy of the
 * values and then takes the same path.
 */
package com.aldatia.niceplayevent;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's events, reported to AppsFlyer with their values; a value in money goes as the
 * event's revenue.
 */
public class AldaTiaEvent {

	private static final String TAG = "AldaTiaEvent";
	public static final String REVENUE = "af_revenue";

	private final Activity act;

	public AldaTiaEvent(Activity act) {
		this.act = act;
	}

	public void logEvent(String eventName) {
		logEvent(eventName, new Bundle());
	}

	public void logEvent(String eventName, Bundle values) {
		Map<String, Object> eventValues = new HashMap<String, Object>();
		// Each key is copied as is, so an empty Bundle sends an empty map.
		for (String key : values.keySet()) {
			eventValues.put(key, values.get(key));
		}
		Log.d(TAG, eventName + " " + eventValues);
		AppsFlyerLib.getInstance().trackEvent(act.getApplicationContext(), eventName, eventValues);
	}

	public void logEvent(String eventName, double valueToSum, Bundle values) {
		// Copying leaves the caller's Bundle unchanged; a REVENUE key already in it is replaced by
		// valueToSum.
		Bundle withRevenue = new Bundle(values);
		withRevenue.putDouble(REVENUE, valueToSum);
		logEvent(eventName, withRevenue);
	}
}
