package com.aldatia.toollist_three.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.aldatia.authclient_three.NPPlayGameSDK;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the tool list's images (icon, bookmark buttons) from their addresses and keeps them for
 * the process. Call it off the main thread.
 */
public class NPBitmapUtils {

    private static final String TAG = "NPBitmapUtils";
    /**
     * Static, so every instance shares one store for the life of the process. Entries are never
     * removed.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public NPBitmapUtils(Context context) {
    }

    /** The image at url, or null when it can't be loaded. */
    public Bitmap getBitmap(String url) {
        // Keyed by the url exactly as passed. A hit returns without opening any connection.
        synchronized (cache) {
            if (cache.containsKey(url)) {
                return cache.get(url);
            }
        }
        String target = NPPlayGameSDK.sslStatus || !url.contains("https") ? url : url.replace("https", "http");
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            // Connecting and reading each give up after 15 seconds. The failure lands in the catch
            // and the result is null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.i(TAG, "getBitmap " + url + " : " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Failed or undecodable loads are not stored, so the next call for that url goes to the
        // network again.
        if (bitmap != null) {
            synchronized (cache) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
