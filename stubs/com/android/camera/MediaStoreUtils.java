/*
 * Stand-in for the CropImage library's MediaStoreUtils (the library is not served): the intent
 * that lets the player pick a picture from the device's images.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class MediaStoreUtils {

    public static Intent getPickImageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }
}
