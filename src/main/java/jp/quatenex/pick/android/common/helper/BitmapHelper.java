/*
 * Provides small Bitmap utilities. releaseBitmapSafely recycles a bitmap and, when image info
 * logging is on, logs its description first. getBitmapWithRecycledCheck turns a null or recycled
 * bitmap into null, so callers have one check to make. save writes a bitmap to a file path and
 * reports success as a boolean.
 */
package jp.quatenex.pick.android.common.helper;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.jpegturbo.JpegTurbo;

public class BitmapHelper {

    /**
     * null is ignored. After recycle the bitmap can no longer be drawn, and
     * getBitmapWithRecycledCheck returns null for it.
     */
    public static void releaseBitmapSafely(Bitmap bitmap) {
        if (bitmap != null) {
            // The description string is built only when info logging is enabled, so disabled
            // logging skips the formatting work.
            if (ImageLogger.canInfo()) {
                String bitmapString = ImageUtils.getBitmapToString(bitmap);
                ImageLogger.info(String.format("BitmapHelper.releaseBitmapSafely %s", bitmapString));
            }
            bitmap.recycle();
        }
    }

    public static Bitmap getBitmapWithRecycledCheck(Bitmap input) {
        if (input == null || input.isRecycled()) {
            return null;
        } else {
            return input;
        }
    }

    /**
     * JPEG goes through JpegTurbo and other formats through Bitmap.compress; errors are logged and
     * a failed save returns false.
     */
    public static boolean save(Bitmap bitmap, String savePath, Bitmap.CompressFormat format, int quality) {
        File photo = new File(savePath);
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            if (format == Bitmap.CompressFormat.JPEG) {
                JpegTurbo.compressSafely(bitmap, quality, savePath);
                // In the JPEG branch, success means compressSafely returned without throwing.
                saved = true;
            } else {
                fos = new FileOutputStream(photo);
                saved = bitmap.compress(format, quality, fos);
                // The stream is flushed here and closed in finally, so it is closed even when
                // compress throws. A close failure is logged and leaves saved unchanged.
                fos.flush();
            }
        } catch (Exception e) {
            ImageLogger.warn("failed to save file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        return saved;
    }

}
