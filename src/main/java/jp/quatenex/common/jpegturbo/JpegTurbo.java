package jp.quatenex.common.jpegturbo;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * JPEG encoding through the native jpegturbo library, with Bitmap.compress when it is not loaded.
 */
public class JpegTurbo {

    protected static final LogObject LOG = new LogObject("njapp_native");

    private static volatile boolean loaded = false;

    public static synchronized void loadLibrary() {
        if (loaded) {
            return;
        }
        try {
            System.loadLibrary("jpegturbo");
            loaded = true;
        } catch (Throwable t) {
            LOG.warn("JNI Can't load libjpegturbo.so " + t);
            loaded = false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Writes the bitmap as a JPEG of the given quality to the path; the native encoder is used when
     * loaded, and Bitmap.compress when it is not or when it fails.
     */
    public static void compressSafely(Bitmap bitmap, int quality, String path) throws IOException {
        loadLibrary();
        if (loaded) {
            try {
                if (nativeCompress(bitmap, quality, path)) {
                    return;
                }
            } catch (Throwable t) {
                LOG.warn("nativeCompress failed " + t);
            }
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("failed to compress " + path);
            }
        } finally {
            out.close();
        }
    }

    private static native boolean nativeCompress(Bitmap bitmap, int quality, String path);
}
