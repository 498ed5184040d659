package com.aldatia.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.NPPlayGameSDK;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import platformstub.PlatformServer;

/** The platform's server stand-in as the tests reach it, and the device's network and main looper. */
public final class TestPlatform {

    /**
     * The server and the SDK are given this same id and key pair.
     */
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "key-1";

    /** Starts the server stand-in and points the SDK at it, signed in as APP_ID with APP_KEY. */
    public static PlatformServer startPlatform() throws IOException {
        PlatformServer platform = PlatformServer.start(APP_ID, APP_KEY);
        NPPlayGameSDK.sslStatus = false;
        // Set on every start, so each test's SDK uses this pair.
        AuthHttpClient.AppID = APP_ID;
        AuthHttpClient.AppKey = APP_KEY;
        return platform;
    }

    public static void goOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the mobile network as disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the paused main looper until the background threads' answers have arrived. */
    public static void idleUntil(BooleanSupplier done) {
        // After 20 s the test fails instead of hanging on an answer that never comes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer within 20 s");
            }
            // Answers posted from background threads run only when the paused main looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short pause gives background threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
