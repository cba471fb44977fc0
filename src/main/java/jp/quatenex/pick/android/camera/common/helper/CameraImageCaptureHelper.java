package jp.quatenex.pick.android.camera.common.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for answering an external app's image capture request.
 */
public class CameraImageCaptureHelper {

    /**
     * Decodes the file, halving its size until it has at most maxNumOfPixels pixels; null when it
     * can't be decoded.
     */
    public static Bitmap makeBitmap(String path, int maxNumOfPixels) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass reads the size without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A size of zero or less means the file is missing or can't be decoded.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            // The product is taken as a long to avoid int overflow. Example: 4000x3000 with a max
            // of 3,000,000 is 12,000,000 at 1, then 2000x1500 = 3,000,000 at 2, which stops the
            // loop. Doubling keeps the sample size a power of two.
            while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxNumOfPixels) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The file path of a media store uri, or the path of a file uri or plain path. */
    public static String getFilePathFromMediaUri(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The DATA column holds the file path; null when there is no row or no cursor.
            Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        // For file uris and plain paths, the path part is returned as it is.
        return uri.getPath();
    }

    /** Copies the file; false when either file can't be read or written. */
    public static boolean copyImgeFileToExternalAppFolder(String srcPath, String destPath) {
        // The source must exist and be a regular file.
        if (srcPath == null || destPath == null || !new File(srcPath).isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed on every path, including when the output can't be opened
            // after the input was.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
