/*
 * Stand-in for the CropImage library's CropImageIntentBuilder (the library is not served): the
 * intent of the device's crop screen, which crops the source image to width x height and writes
 * it to the output Uri.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    private final int width;
    private final int height;
    private final Uri output;
    private Uri source;
    private int outlineColor;

    public CropImageIntentBuilder(int width, int height, Uri output) {
        this.width = width;
        this.height = height;
        this.output = output;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri source) {
        this.source = source;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outlineColor", outlineColor);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }
}
