/*
 * Manages the user's photo for a paired truck. It maps a pairing to JPEG files named after the VIN
 * under a root given through setStorageDirectory, builds intents to capture or pick an image, and
 * decodes the stored photo into cached square bitmaps. bitmapForPairing goes through
 * fileForPairing and then decodeSampledBitmapFromFile, which samples the file down with
 * calculateInSampleSize and crops a centered square. It then rotates the result by the EXIF
 * orientation and caches it under path and size. All state is static, so setStorageDirectory must
 * run before any path is built, and a cached bitmap keeps being returned until
 * clearBitmapCacheForPairing removes it.
 */
package com.oblato.mytruck;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Photos {

	private static final String JPG = ".jpg";
	private static final String TAG = Photos.class.getName();
	/**
	 * Root for all photo paths; while it is unset, the string concatenation below produces paths
	 * that start with null.
	 */
	private static File storageDirectory;

	/** Path for media picked by the user */
	public static final String MEDIA_DIR = "MyTruck";

	public static final String USER_PHOTOS_DIR = "UserPhotos"; 

	/** Bitmaps by the absolute path of their files plus size */ 
	private static Map<String,Bitmap> sBitmapMap = new HashMap<String,Bitmap>(); 
	
	private static final String NEW = "New";
	
	public static Uri uriForPairing( Pairing pairing ){
		File photoFile = fileForNewPhotoForPairing( pairing );
		if( photoFile == null ){
			return null;
		}
		return Uri.fromFile( photoFile );
	}
	
	public static File fileForPairing( Pairing pairing ){
		File mediaDirFile = new File( storageDirectory + File.separator + MEDIA_DIR + File.separator + USER_PHOTOS_DIR + File.separator );
		
		// mkdirs runs only when the directory is missing; if it cannot be created, the method
		// returns null, which callers treat as no photo.
		if(!mediaDirFile.exists() && !mediaDirFile.mkdirs()){
			Log.w( TAG, "Failed to create user photo directory: " + mediaDirFile.toString());
			return null;
		}
		String photoName = pairing.getVin() + JPG;
		return new File( mediaDirFile, photoName );
	}
	
	public static File fileForNewPhotoForPairing( Pairing pairing ){
		File mediaDirFile = new File( storageDirectory + File.separator + MEDIA_DIR + File.separator + USER_PHOTOS_DIR + File.separator );
		
		if(!mediaDirFile.exists() && !mediaDirFile.mkdirs()){
			Log.w( TAG, "Failed to create user photo directory: " + mediaDirFile.toString());
			return null;
		}
		// The new photo goes to the VIN plus New.jpg, beside but apart from the VIN.jpg file that
		// fileForPairing and bitmapForPairing read, for example ABC123New.jpg versus ABC123.jpg.
		String photoName = pairing.getVin() + NEW + JPG;
		return new File( mediaDirFile, photoName );
	}
	
	/**
	 * Creates a photo chooser Intent.
	 * @param context The source context
	 * @param output The output file
	 * @return The chooser intent
	 */
	public static Intent createPhotoChooserIntent( Context context, Uri output ){
		List<Intent> intentList = new ArrayList<Intent>();
		Intent iCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(iCapture, 0);
		// Each activity that can handle image capture gets its own explicit copy of the capture
		// intent carrying the output URI, so every camera app is offered directly in the chooser.
		for(ResolveInfo resInfo : resInfoList){
			String packageName = resInfo.activityInfo.packageName;
			Intent intent = new Intent( iCapture );
			intent.setComponent( new ComponentName(packageName, resInfo.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			intentList.add(intent);
		}
		
		iCapture.putExtra(MediaStore.EXTRA_OUTPUT, output );
		
		Intent iExisting = new Intent();
		iExisting.setType("image/*");
		iExisting.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser wraps the gallery picker and adds the camera intents as extra initial
		// entries, so both sources appear in one list.
		Intent destIntent = Intent.createChooser(iExisting, null);
		destIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
		return destIntent;
	}


	/**
	 * Creates an intent for photo capture.
	 * @param output The output URI
	 * @return The intent
	 */
	public static Intent createPhotoCaptureIntent( Uri output ){
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output );
		return intent;
	}
	
	/**
	 * Creates an intent for photo picking.
	 * @return The intent
	 */
	public static Intent createExistingPhotoPickerIntent(){
		Intent iExisting = new Intent();
		iExisting.setType("image/*");
		iExisting.setAction(Intent.ACTION_GET_CONTENT);
		return iExisting;
	}
	
	/**
	 * Creates a bitmap for a pairing.
	 * @param pairing The pairing
	 * @return The bitmap, or null for none
	 */
	public static Bitmap bitmapForPairing( Pairing pairing, int width, int height ){
		Bitmap bitmap;
		
		File photoFile = fileForPairing( pairing );
		if( photoFile == null || !photoFile.exists() ){
			return null;
		}
		
		String path = photoFile.getAbsolutePath();
		// An example key is /root/MyTruck/UserPhotos/ABC123.jpg@200x200; the same file at another
		// size is decoded and cached separately.
		String bitmapKey = path + "@" + Integer.toString( width ) + "x" + Integer.toString( height );
		bitmap = sBitmapMap.get( bitmapKey );
		if( bitmap == null ){
			bitmap = decodeSampledBitmapFromFile( path, width, height );
							
			if( bitmap != null ){

				// Rotation is applied after cropping; because the crop is square, a turn of 90 or
				// 270 degrees keeps the size.
				int orientation = getPhotoOrientation(path);
				Matrix matrix = new Matrix();
				matrix.postRotate( orientation );
				bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				
				sBitmapMap.put( bitmapKey, bitmap );
			}
		}
		return bitmap;
	}

	/**
	 * Get orientation the photo has been taken in
	 * @param path The path of the photo
	 * @return The orientation in degrees
	 */
	private static int getPhotoOrientation(String path) {
		int angle;

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				default:
					angle = 0;
			}

			Log.v( TAG, "Exif orientation: " + orientation );
		} catch (Exception e) {
			angle = 0;
			e.printStackTrace();
		}

		return angle;
	}

	/**
	 * Clears the bitmap cache for a pairing.
	 * @param pairing The pairing to clear bitmaps for
	 */
	public static void clearBitmapCacheForPairing( Pairing pairing ){
		final File photoFile = fileForPairing( pairing );
		if( photoFile == null ){
			return;
		}
		final String path = photoFile.getAbsolutePath();
		Set<String> keySet = new HashSet<>();
		for( Map.Entry<String, Bitmap> entry : sBitmapMap.entrySet() ){
			// Keys are matched by the path prefix and collected first, then removed after the
			// loop, because removing from the map while iterating its entry set would throw
			// ConcurrentModificationException.
			if( entry.getKey().startsWith(path)){
				keySet.add( entry.getKey() );
			}
		}
		
		for(String key : keySet){
			sBitmapMap.remove( key );
		}
	}
	
	public static Bitmap decodeSampledBitmapFromFile( String path, int reqWidth, int reqHeight ){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image dimensions into options, without allocating
		// pixels; they feed calculateInSampleSize before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, options );
		options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile( path, options );
		if( bitmap == null ){
			return null;
		}else{
			// Crops the largest centered square: for example, a 500x375 bitmap gives x = 250 - 187
			// = 63 and a 375x375 square.
			if( bitmap.getWidth() >= bitmap.getHeight() ){
				bitmap = Bitmap.createBitmap( bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight() );
			}else{
				bitmap = Bitmap.createBitmap( bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth() );
			}
			return bitmap;
		}
	}
	
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ){
		int sampleSize;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if( height <= reqHeight && width <= reqWidth ){
			sampleSize = 1;
		}else{
			// The smaller rounded ratio is chosen, so the side that is closer to its request is
			// reduced least: 4000 wide by 3000 high at 400x400 gives a height ratio of round(7.5)
			// = 8 and a width ratio of round(10.0) = 10, so 8.
			final int heightRatio = Math.round( (float)height / reqHeight );
			final int widthRatio = Math.round( (float)width / reqWidth );
			sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return sampleSize;
	}
	
	public static void setStorageDirectory( File sdCardDirectory ){
		storageDirectory = sdCardDirectory;
	}
}
