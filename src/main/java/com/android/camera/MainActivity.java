/*
 * Lets a Unity game take a camera picture or pick a stored image, and hands it back as temp.png.
 * TakePhoto stores the save directory, server id and player id in static fields, then starts this
 * activity with a kind extra. onCreate launches the camera or the picker. onActivityResult writes
 * the returned picture as PNG and calls UnitySendMessage on the TextureToPhp object's message
 * method with the file name and ids, or with fail, then finishes. Static helpers read EXIF
 * rotation, decode a subsampled bitmap and rotate one.
 */
package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	
	/**
	 * Request codes; onCreate uses REQUEST_CROP_PICTURE for both the camera and the picker, so
	 * both results land in that branch of onActivityResult.
	 */
	private static int REQUEST_PICTURE = 1;
	private static int REQUEST_CROP_PICTURE = 2;
	private static int PHOTOHRAPH = 3;
	private static int REQUEST_CROP_PHOTOHRAPH = 4;
	
	/**
	 * Filled by TakePhoto before this activity starts, and read back when the result arrives.
	 */
	public static String packageSaveAddress="";
	public static String tempServerId = "";
	public static String tempPlayerId = "";
	
	private Button button;
	private Button button2;
	private ImageView imageView;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent must carry a kind extra; only takePhoto and takeImage start a request, and
        // other values request nothing.
        String name = intent.getStringExtra("kind");

        if(name.equals("takePhoto")){
        	// No EXTRA_OUTPUT is set, so the camera answers with a small bitmap in the result's
        	// data extra rather than a full-size file.
        	Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	startActivityForResult(photo, REQUEST_CROP_PICTURE);
        }else if(name.equals("takeImage")){
        	Intent imageintent = MediaStoreUtils.getPickImageIntent(this);
        	startActivityForResult(imageintent, REQUEST_CROP_PICTURE);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// temp.png in the saved directory is the target of every branch that crops or writes.
    	File foundFile = new File(packageSaveAddress+"/temp.png");

        // Hands the picked image to CropImageIntentBuilder with 200, 200 and the temp.png Uri,
        // then waits for the result under REQUEST_CROP_PICTURE.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {    		
        	Uri mUri = Uri.fromFile(foundFile);
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, mUri);
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(data.getData());
            startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
        } else if (requestCode == PHOTOHRAPH) {
        	Uri mUri = Uri.fromFile(foundFile);
        	
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, mUri);
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(mUri);
            startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
        }else if(requestCode == REQUEST_CROP_PHOTOHRAPH && resultCode == RESULT_OK){
        	// Sends the takePhoto reply without reading or checking the file.
        	UnityPlayer.UnitySendMessage("TextureToPhp","message","temp.png,"+tempServerId+","+tempPlayerId+",takePhoto");
        	finish();
        }else if (requestCode == REQUEST_CROP_PICTURE && resultCode == RESULT_OK) {					
			  // Streams start null so finally can close whichever were opened; message stays fail
			  // unless the write completes.
			  OutputStream os = null;
			  InputStream in = null;
				String f = packageSaveAddress+"/" + "temp.png";
				String message = "fail";

              // Decodes whatever the picker or camera returned and rewrites it as PNG at quality
              // 100 over any earlier temp.png; Unity hears "fail" when that can't be done.
              try {
                  File imageFile = new File(packageSaveAddress, "temp.png");
                  // The output is opened before decoding, so an existing temp.png is already
                  // emptied if the decode then fails.
                  os = new FileOutputStream(imageFile);
    				Uri uri = data.getData();
    				ContentResolver cr = this.getContentResolver();
    				// A camera that answers no data Uri hands back its picture in the "data" extra.
    				Bitmap bitmap = uri != null ? BitmapFactory.decodeStream(in = cr.openInputStream(uri))
    						: (Bitmap) data.getParcelableExtra("data");
    				if (bitmap == null) {
    					throw new IOException("no picture in " + data);
    				}
    				ByteArrayOutputStream array = new ByteArrayOutputStream();
    				bitmap.compress(Bitmap.CompressFormat.PNG, 100, array);
    				byte[] buff = array.toByteArray();
                  os.write(buff);
                  // Reply format is file,server,player,kind: ids 3 and 77 give
                  // temp.png,3,77,takeImage, and camera results also end in takeImage since they
                  // arrive here.
                  message = "temp.png,"+tempServerId+","+tempPlayerId+",takeImage";
              } catch (FileNotFoundException e) {
                  Log.w("TakePhoto", e);
              } catch (IOException e) {
                  Log.w("TakePhoto", e);
              } finally {
                  Util.closeSilently(os);
                  Util.closeSilently(in);
              }
              
        	UnityPlayer.UnitySendMessage("TextureToPhp","message",message);
        	finish();
        }else{
        	// A cancelled request or any other request code replies fail.
        	UnityPlayer.UnitySendMessage("TextureToPhp","message","fail");
        	finish();
        }
    }
    
    /**
     * Maps EXIF orientation to degrees, e.g. ORIENTATION_ROTATE_270 gives 270; unreadable files, a
     * missing tag, flips and normal all give 0.
     */
    public static int getExifOrientation(String filepath) {  
        int degree = 0;  
        ExifInterface exif = null;  
          
        try {  
            exif = new ExifInterface(filepath);  
        } catch (IOException ex) {  
            Log.e("TakePhoto", "cannot read exif", ex);  
        }  
  
        if (exif != null) {  
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION , -1);  
            if (orientation != -1) {  
                switch(orientation) {  
                    case ExifInterface.ORIENTATION_ROTATE_90:  
                        degree = 90;  
                        break;  
                          
                    case ExifInterface.ORIENTATION_ROTATE_180:  
                        degree = 180;  
                        break;  
                          
                    case ExifInterface.ORIENTATION_ROTATE_270:  
                        degree = 270;  
                        break;  
                }  
            }  
        }            
          
        return degree;  
    }

	/**
	 * Decodes the file at reduced resolution with inSampleSize 10; BitmapFactory returns null if
	 * the file cannot be decoded.
	 */
	public static Bitmap getCompressPhoto(String srcpath) {
        BitmapFactory.Options options = new BitmapFactory.Options();  
      
        options.inJustDecodeBounds = false;  
        int be = 10;
        options.inSampleSize = be;  

        Bitmap bitmap = BitmapFactory.decodeFile(srcpath, options);
        
        return bitmap;
	}

	/**
	 * Reads the EXIF angle, decodes a subsampled copy and rotates it, logging each step; the
	 * rotated bitmap is held only in a local.
	 */
	public static void amendRotatePhoto(String originpath) {
        Log.d("TakePhoto", "amendRotatePhoto");

        int angle = readPictureDegree(originpath);  
        Log.d("TakePhoto", "angle = readPictureDegree(originpath) : " +angle);

        Bitmap bmp = getCompressPhoto(originpath);  
        
        Log.d("TakePhoto", "bmp = getCompressPhoto(originpath)");

        Bitmap bitmap = rotaingImageView(angle, bmp);
        
        Log.d("TakePhoto", "bitmap = rotaingImageView(angle, bmp)");
	}

	/**
	 * Uses the same mapping as getExifOrientation, but a missing tag defaults to
	 * ORIENTATION_NORMAL and an IOException is printed; both give 0.
	 */
	public static int readPictureDegree(String path) { 
         int degree  = 0; 
         try { 
                 ExifInterface exifInterface = new ExifInterface(path); 
                 int orientation = exifInterface.getAttributeInt( 
                                 ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); 
                 switch (orientation) { 
                 case ExifInterface.ORIENTATION_ROTATE_90: 
                         degree = 90; 
                         break; 
                 case ExifInterface.ORIENTATION_ROTATE_180: 
                         degree = 180; 
                         break; 
                 case ExifInterface.ORIENTATION_ROTATE_270: 
                         degree = 270; 
                         break; 
                 } 

         } catch (IOException e) { 
                 e.printStackTrace(); 
         } 
         return degree; 
 }

	/**
	 * Rotates by angle degrees with filtering; if createBitmap throws OutOfMemoryError, the input
	 * bitmap is returned unrotated.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {  	
		Bitmap returnBm = null;  
  
        // 根据旋转角度，生成旋转矩阵  
        Matrix matrix = new Matrix();  
        matrix.postRotate(angle);  
        try {  
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片  
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  
                    bitmap.getHeight(), matrix, true);  
        } catch (OutOfMemoryError e) {  
        	returnBm = null;
        }  
        if (returnBm == null) {   
        	returnBm = bitmap;  
        }  
        // The source is recycled only when a new bitmap was made, so callers must use the return
        // value; createBitmap can hand back the source itself, e.g. at angle 0 for an immutable
        // bitmap, and then nothing is recycled.
        if (bitmap != returnBm) {  
            bitmap.recycle();  
        }  
        return returnBm;  
	}
	
	/**
	 * Entry point for callers: the static fields must be set before startActivity because
	 * onActivityResult builds the path and reply from them, and files go under
	 * /mnt/sdcard/Android/data/<package>/files.
	 */
	public static void TakePhoto(Activity activity,String kind,String serverId,String playerId){
		Intent intent = new Intent(activity,MainActivity.class);
		packageSaveAddress = "/mnt/sdcard/Android/data/"+activity.getPackageName()+"/files";
		Log.d("TakePhoto","activity.getPackageName()"+activity.getPackageName());
		tempServerId = serverId;
		tempPlayerId = playerId;
		intent.putExtra("kind", kind);
		activity.startActivity(intent);
	}


}
