/*
 * Static helpers for bitmap lifetime and saving: releasing a bitmap, treating a recycled one as
 * absent, and writing one to a file path.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.jpegturbo.JpegTurbo;

public class BitmapHelper {

	/**
	 * Null is ignored; after recycle the bitmap must not be drawn or read, and
	 * getBitmapWithRecycledCheck then maps it to null.
	 */
	public static void releaseBitmapSafely(Bitmap bitmap) {
		if (bitmap != null) {
		    if(ImageLogger.canInfo()) {
		        ImageLogger.info(String.format("BitmapHelper.releaseBitmapSafely %s", ImageUtils.getBitmapToString(bitmap)));
		    }
			bitmap.recycle();
		}
	}

	public static Bitmap getBitmapWithRecycledCheck(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		} else {
			return bitmap;
		}
	}

    /**
     * JPEG goes through JpegTurbo, which writes to the path itself. Other formats use
     * Bitmap.compress on a stream. A failure is logged and returns false.
     */
    public static boolean save(Bitmap bitmap, String fullFilePath, CompressFormat format, int quality) {
        File file = new File(fullFilePath);
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            // For JPEG, success means only that compressSafely returned without throwing; no
            // stream is opened, so the finally block has nothing to close.
            if (format == CompressFormat.JPEG) {
                JpegTurbo.compressSafely(bitmap, quality, fullFilePath);
                saved = true;
            } else {
                fos = new FileOutputStream(file);
                // A false result from compress is returned as is, and the stream is still flushed
                // and closed.
                saved = bitmap.compress(format, quality, fos);
                fos.flush();
            }

        } catch (Exception e) {
            ImageLogger.warn("failed to save file", e);
        } finally {
            if (fos != null) {
                try {
                    // A close failure is logged but does not change the returned result.
                    fos.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        return saved;
    }

}
