package jp.quatenex.pick.android.camera.shooting.controller.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The album preview's thumbnail uris: a uri names a local image file and the rotation to apply,
 * and is the key of the thumbnail caches.
 */
public class PreviewHelper {

    static final String SCHEME = "preview://";
    static final String ORIENTATION_PARAM = "?orientation=";
    /** Corner radius as a share of the thumbnail's shorter side. */
    static final float CORNER_RADIUS_RATIO = 0.1f;

    public static class PathOrientationPair {
        public final String path;
        public final int orientation;

        public PathOrientationPair(String path, int orientation) {
            this.path = path;
            this.orientation = orientation;
        }
    }

    public static String buildUri(String path, int orientation) {
        return SCHEME + path + ORIENTATION_PARAM + orientation;
    }

    public static PathOrientationPair getPathOrientationPairFromUri(String uri) {
        // A uri without the scheme is read as a plain path.
        String rest = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        // The last "?orientation=" is taken, so a path that contains that text still parses.
        int index = rest.lastIndexOf(ORIENTATION_PARAM);
        if (index < 0) {
            return new PathOrientationPair(rest, 0);
        }
        int orientation = 0;
        try {
            orientation = Integer.parseInt(rest.substring(index + ORIENTATION_PARAM.length()));
        } catch (NumberFormatException e) {
            // A missing marker or an unreadable number gives orientation 0.
            orientation = 0;
        }
        return new PathOrientationPair(rest.substring(0, index), orientation);
    }

    /**
     * A copy of the bitmap with rounded corners; the original is recycled. Null stays null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        // A 200x100 thumbnail gets a radius of 10 px.
        float radius = Math.min(width, height) * CORNER_RADIUS_RATIO;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps bitmap pixels only where the rounded rect was drawn, which cuts off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input is recycled here, so callers must not use it afterwards.
        bitmap.recycle();
        return output;
    }
}
