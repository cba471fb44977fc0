/*
 * Static helpers for sizing and output: an initial scale that fits a bitmap to half the screen,
 * the screen's shorter side, and the Uri of a fixed temporary output file.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

public class CropImageHelper {
	
	/**
	 * Caps the bitmap at half the short screen side by half the long side and never enlarges it.
	 * For example, on a 1080x1920 screen a 2000x1000 bitmap gives min(540/2000, 960/1000) = 0.27.
	 * A null bitmap gives 1.
	 */
	public static float getPBSInitialSccale(Bitmap bitmap, Activity activity) {
		if(bitmap == null) {
			return 1.0f;
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		int min = Math.min(display.getWidth(), display.getHeight());
		int max = Math.max(display.getWidth(), display.getHeight());
		float w = min / 2.0f;
		float h = max / 2.0f;
		w = Math.min(w, bitmap.getWidth());
		h = Math.min(h, bitmap.getHeight());
		return Math.min(w/bitmap.getWidth(), h/bitmap.getHeight());
	}

	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int min = Math.min(display.getWidth(), display.getHeight());
		return min;
	}

	/**
	 * Uses one fixed file name, so successive outputs overwrite each other. A failed create is
	 * only logged, and the Uri is still returned.
	 */
	public static Uri prepareOutputUri(Context context) {
		FileOutputStream fos = null;
		try {
			File dir = PlatformUtils.getExternalFilesDir();
			File file = new File(dir, "tmp_combined_photo");

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					ImageLogger.warn(e);
				}
			}
			return Uri.fromFile(file);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ImageLogger.warn(e);
				}
			}
		}
	}

}
