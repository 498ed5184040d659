/*
 * Exercises MainActivity, the screen Unity opens through TakePhoto to pick a picture or take a
 * photo, under Robolectric with native graphics so that Bitmap encoding and decoding produce real
 * pixels and files. photoScreen calls TakePhoto on a plain activity, points packageSaveAddress at
 * a temporary folder, and builds MainActivity from the intent TakePhoto started. The tests then
 * answer the gallery or camera request that screen opens, and read both what it sent through
 * UnityPlayer's messages list and what it wrote as temp.png. A last test checks the static helpers
 * for EXIF rotation, shrinking and turning.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // messages is static and shared, so it is emptied here so that indexes 0 and 1 mean this
        // test's first and second messages.
        UnityPlayer.messages.clear();
    }

    private File picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 with a real encoder makes a decodable JPEG or PNG of width by height
            // pixels.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    /** TakePhoto as Unity calls it; answers the photo screen it opens. */
    private MainActivity photoScreen(String kind) {
        MainActivity.TakePhoto(game, kind, "12", "34");
        // Assigned after TakePhoto and before the screen is built. The second test reassigns it
        // after photoScreen returns and still sees the effect, so the folder is read when a result
        // arrives.
        MainActivity.packageSaveAddress = folder.getRoot().getPath();
        // getNextStartedActivity takes the intent TakePhoto started from game, and setup() runs
        // the screen through create, start and resume, during which it starts its gallery or
        // camera request.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aPickedPictureIsSavedAsPngForUnityAndACancelSendsFail() throws Exception {
        MainActivity photo = photoScreen("takeImage");
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        // The takeImage kind is expected to open the gallery with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = picture("picked.jpg", 30, 20, Bitmap.CompressFormat.JPEG);
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Index 2 is the message text: the file name, the two numbers TakePhoto was given (12 and
        // 34), then the kind.
        assertEquals("temp.png,12,34,takeImage", UnityPlayer.messages.get(0)[2]);
        byte[] png = java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "temp.png").toPath());
        // A PNG file always starts with 0x89 'P' 'N' 'G', so the 30 by 20 JPEG was re-encoded as
        // PNG, and its width of 30 is kept.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(30, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        MainActivity cameraScreen = photoScreen("takePhoto");
        ShadowActivity.IntentForResult camera = shadowOf(cameraScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled camera with no data intent is expected to send fail as the second message.
        shadowOf(cameraScreen).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail", UnityPlayer.messages.get(1)[2]);
    }

    @Test
    public void aPhotoWithoutAUriIsSavedFromTheCamerasPictureAndAFailedSaveSendsFail() throws Exception {
        MainActivity cameraScreen = photoScreen("takePhoto");
        ShadowActivity.IntentForResult camera = shadowOf(cameraScreen).getNextStartedActivityForResult();
        // No Uri is set; the photo travels as the Bitmap extra named data, and it is expected to
        // be saved at its width of 16.
        shadowOf(cameraScreen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
        // The kind in the message is expected to be takeImage even though this screen was opened
        // as takePhoto.
        assertEquals("temp.png,12,34,takeImage", UnityPlayer.messages.get(0)[2]);
        assertEquals(16, BitmapFactory.decodeFile(new File(folder.getRoot(), "temp.png").getPath()).getWidth());

        MainActivity photo = photoScreen("takeImage");
        // This folder does not exist, so writing temp.png is expected to fail and send fail
        // instead of a file name.
        MainActivity.packageSaveAddress = new File(folder.getRoot(), "missing").getPath();
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        File picked = picture("picked.jpg", 30, 20, Bitmap.CompressFormat.JPEG);
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("fail", UnityPlayer.messages.get(1)[2]);
    }

    @Test
    public void theHelpersReadTheRotationAndShrinkOrTurnThePicture() throws Exception {
        File turned = picture("turned.jpg", 100, 60, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // setAttribute followed by saveAttributes rewrites the JPEG with an orientation tag of
        // ORIENTATION_ROTATE_90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, MainActivity.getExifOrientation(turned.getPath()));
        assertEquals(90, MainActivity.readPictureDegree(turned.getPath()));
        File plain = picture("plain.jpg", 100, 60, Bitmap.CompressFormat.JPEG);
        // A JPEG with no orientation tag gives 0, and readPictureDegree on a missing file also
        // gives 0 without throwing.
        assertEquals(0, MainActivity.getExifOrientation(plain.getPath()));
        assertEquals(0, MainActivity.readPictureDegree(new File(folder.getRoot(), "missing.jpg").getPath()));

        // The 100 by 60 picture is expected to come back at a tenth of each side, 10 by 6, and not
        // turned despite its 90-degree tag.
        Bitmap small = MainActivity.getCompressPhoto(turned.getPath());
        assertEquals(10, small.getWidth());
        assertEquals(6, small.getHeight());
        // Turning by 90 swaps the sides, so 10 by 6 becomes 6 by 10.
        Bitmap upright = MainActivity.rotaingImageView(90, small);
        assertEquals(6, upright.getWidth());
        assertEquals(10, upright.getHeight());
    }
}
