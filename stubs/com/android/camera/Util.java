/*
 * Stand-in for the CropImage library's Util (the library is not served): closing a stream without
 * minding a failure.
 */
package com.android.camera;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do: the stream is done with
        }
    }
}
