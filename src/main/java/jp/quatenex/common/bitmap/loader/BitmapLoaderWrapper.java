/*
 * Saves or loads a bitmap by file name, trying the cache directory first and the files directory
 * second; each path joins a directory and the name with a slash.
 */
package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapLoaderWrapper {

	public static boolean saveBitmap(Bitmap bitmap, File cacheDir, File filesDir, String fileName) {
		String filePath = cacheDir.getAbsolutePath() + "/" + fileName;
		if(BitmapLoader.saveBitmap(bitmap, filePath)) {
			return true;
		} else {
			File file = new File(filePath);
			// Removes any partial file left by the failed cache write before retrying in filesDir.
			file.delete();
			
			filePath = filesDir.getAbsolutePath() + "/" + fileName;
			return BitmapLoader.saveBitmap(bitmap, filePath);
		}
	}
	
	public static Bitmap loadBitmap(File cacheDir, File filesDir, String fileName) {
		String filePath = cacheDir.getAbsolutePath() + "/" + fileName;
		Bitmap bitmap = BitmapLoader.loadBitmap(filePath);
		if(bitmap == null) {
			filePath = filesDir.getAbsolutePath() + "/" + fileName;
			bitmap = BitmapLoader.loadBitmap(filePath);
		}
		
		return bitmap;
	}
}
