/*
 * Crops a JPEG held in memory and writes the result as a JPEG file. cropSafely snaps both offsets
 * to the nearest multiple of 16. If JpegTurbo reports the library loaded, it uses the native crop.
 * Otherwise it decodes the bytes, draws the region into a new bitmap and compresses that. Failures
 * on either path are logged and reported as false.
 */
package jp.quatenex.common.jpegturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;

public class JpegTurboTran {

	protected static final LogObject LOG = new LogObject("njapp_native");

    static {
        // Runs once when the class is initialized; the isLoaded check in cropSafely then picks the
        // path.
        JpegTurbo.loadLibrary();
    }

    static final float CROPABLE_UNIT_PIXELS = 16f;

    public static boolean cropSafely(byte[] jpegBytes, String output, int outputWidth, int outputHeight, int offsetX, int offsetY)
    {
    	HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
    	int               orgOffsetX = offsetX;
    	int               orgOffsetY = offsetY;

        // calc offset shift for jpegturbo limitation
        offsetX = getNearestCropableOffset(offsetX);
        offsetY = getNearestCropableOffset(offsetY);
        
        boolean ok = false;
        // Any Throwable, including errors from the native call, is logged and leaves ok false.
        try {
            if (!JpegTurbo.isLoaded()) {
            	ok = runAndroidCrop(jpegBytes, output, outputWidth, outputHeight, offsetX, offsetY);
            } else {
                ok = nativeCropFromBytes(jpegBytes, output, outputWidth, outputHeight, offsetX, offsetY);
            }
        } catch (Throwable t) {
            ImageLogger.warn(t);
        } finally {
            if(AppConfig.isDebug()) {
                profiler.tockWithInfo(String.format("cropFromBytes (%d, %d, %d(%d), %d(%d))", outputWidth, outputHeight, offsetX, orgOffsetX, offsetY, orgOffsetY));
            }
        }
        return ok;
    }
    
    public static boolean runAndroidCrop(byte[] jpegBytes, String output, int outputWidth, int outputHeight, int offsetX, int offsetY) {
    	boolean ok = false;
    	try {
	    	// Any Exception raised while decoding, drawing or writing is caught below and leaves
	    	// ok false.
	    	Bitmap image = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
	    	final Bitmap croppedImage = cropBitmap(outputWidth, outputHeight, offsetX, offsetY, image);
	    	ok = compressToJpeg(output, croppedImage);
    	} catch(Exception e) {
    		LOG.warn(e);
    	}
    	return ok;
    }


	private static boolean compressToJpeg(String output, final Bitmap croppedImage) throws FileNotFoundException {
		File f = new File(output);
    	FileOutputStream out = null;
    	try {
    		out = new FileOutputStream(f);
    	   	// Uses a fixed JPEG quality of 90; the stream is closed in finally whether compress
    	   	// succeeds or throws.
    	   	return croppedImage.compress(Bitmap.CompressFormat.JPEG, 90 , out);
    	} finally {
            if(out!=null)
            	try {
					out.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
    	}
	}


	private static Bitmap cropBitmap(int outputWidth, int outputHeight, int offsetX, int offsetY, Bitmap image) {
		// RGB_565 keeps no alpha. The source rectangle is the same size as the destination, so
		// pixels are copied without scaling.
		final Bitmap croppedImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
		final Rect targetRect = new Rect(offsetX, offsetY, outputWidth + offsetX, outputHeight + offsetY);
		final Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, outputWidth, outputHeight);
		canvas.drawBitmap(image, targetRect, dstRect, null);
		return croppedImage;
	}

    /**
     * Rounds to the nearest multiple of 16 with Math.round, so halves go up: 23 gives 1.4375 and
     * then 16, 24 gives 1.5 and then 32, and -8 gives -0.5 and then 0.
     */
    static int getNearestCropableOffset(int offset)
    {
        return (int)(Math.round((float)offset / CROPABLE_UNIT_PIXELS) * CROPABLE_UNIT_PIXELS);
    }

    public static native boolean nativeCropFromBytes(byte[] jpegBytes, String output, int outputWidth, int outputHeight, int offsetX, int offsetY);
}
