package jp.quatenex.pick.android.camera.crop.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.Closeable;
import java.io.IOException;

import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.R;

/**
 * Bitmap helpers of the crop screens.
 */
public class Util {

	/**
	 * Tells the user when the external storage that the result is written to can't be used.
	 */
	public static void showStorageToast(Activity activity) {
		// Toasts only when the storage isn't mounted; a mounted but full storage gets no toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			CustomToastHelper.show(R.string.failed_to_save_photo_since_lack_of_storage);
		}
	}

	/**
	 * Scales source to targetWidth x targetHeight. With scaleUp false a source smaller than the
	 * target is returned as it is. Returns the source itself when nothing changes.
	 */
	public static Bitmap transform(Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
		if (source == null || targetWidth <= 0 || targetHeight <= 0) {
			return source;
		}
		if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
			return source;
		}
		// Only a source smaller on both sides is left alone. A 100x200 source with a 150x150
		// target is still scaled, since its height exceeds 150.
		if (!scaleUp && source.getWidth() < targetWidth && source.getHeight() < targetHeight) {
			return source;
		}
		// Filtered scaling gives a smoother result. The source is not recycled here.
		return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
	}

	/**
	 * Rotates source clockwise by degrees; returns the source itself for 0.
	 */
	public static Bitmap rotateImage(Bitmap source, float degrees) {
		// The modulo also treats 360, -360 and 720 as no rotation.
		if (source == null || degrees % 360f == 0f) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// For 90 or 270 degrees the result's width and height swap.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Closes the stream, ignoring a null one and any error on close.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do: the stream is finished with either way
		}
	}
}
