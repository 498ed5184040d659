/*
 * Sends a form POST of the app id, package name, OS type 1 and registration id to the push server,
 * with the action (Register or Unregister) appended to the base URL. The call blocks up to the
 * timeouts, so callers must be off the main thread; the server's response code is logged and the
 * body is not read.
 */
package com.aldatia.niceplaygcm;

import android.content.Context;
import android.util.Log;

import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.NPPlayGameSDK;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the platform's push server which registration id this game's device has. Runs on a
 * background thread; a failure is logged, not thrown.
 */
public final class ServerUtilities {

	private static final String TAG = "GCM";
	private static final String SERVER_URL = "https://api-sdk.gameplatform.example/api/GCM/";

	static void register(Context context, String regId) {
		post(context, "Register", regId);
	}

	static void unregister(Context context, String regId) {
		post(context, "Unregister", regId);
	}

	private static void post(Context context, String action, String regId) {
		// "Register" gives the base URL followed by Register; without sslStatus the scheme becomes
		// http.
		String url = SERVER_URL + action;
		if (!NPPlayGameSDK.sslStatus) {
			url = url.replace("https", "http");
		}
		// before any sign-in the game's AppID is still only in the string that LaunchActivity.Init reads
		String appId = AuthHttpClient.AppID.length() > 0 ? AuthHttpClient.AppID : context.getString(
				context.getResources().getIdentifier("aldatia_app_name", "string", context.getPackageName()));
		HttpURLConnection conn = null;
		try {
			// Each value is URL-encoded as UTF-8, so an & or = inside an id cannot split the form.
			String body = "AppID=" + URLEncoder.encode(appId, "UTF-8")
					+ "&PackageName=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
					+ "&OSType=1&regId=" + URLEncoder.encode(regId, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading get ten seconds each; a timeout lands in the catch and is
			// only logged.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the answer.
			Log.i(TAG, action + " regId, server answered " + conn.getResponseCode());
		} catch (Exception e) {
			Log.e(TAG, action + " regId failed: " + e);
		} finally {
			// The connection is closed whether the post worked or not.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
