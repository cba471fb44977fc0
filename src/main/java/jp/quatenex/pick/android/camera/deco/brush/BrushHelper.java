/*
 * Stateless static helpers for brush drawing. They work out the screen rectangle to redraw for one
 * stroke segment and map touch coordinates back through a scale-and-translate Matrix. They also
 * check whether a SafeBitmap holds any non-zero pixel data, measure distances between points, and
 * invert or adjust colour channels. The coordinate helpers share a convention: without a matrix,
 * the values are used as they are.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;

public abstract class BrushHelper {

    /**
     * Pads the bounding box of the segment by strokeWidth times the matrix's x scale (1 without a
     * matrix), then clamps it to the parent view. Only MSCALE_X is read, so y gets the same
     * padding. For example, start (10,20), end (30,5), width 4 and scale 2 give padding 8, so left
     * is 2, right 38, top -3 and bottom 28. Because top is negative, it becomes
     * parentView.getTop().
     */
    public static Rect getInvalidateRect(View parentView, float strokeWidth, float ex, float ey, float sx, float sy, Matrix matrix) {
        Rect rect;
        float[] suppotMatrixValues = new float[9];
        float zoomRate = 1.0f;
        if (matrix != null) {
            matrix.getValues(suppotMatrixValues);
            zoomRate = suppotMatrixValues[Matrix.MSCALE_X];
        }
        float addAreaSize = strokeWidth * zoomRate;
        rect = getBaseInvalidateRect(ex, ey, sx, sy, addAreaSize);
        if (rect.left < 0) rect.left = parentView.getLeft();
        if (rect.right > parentView.getRight()) rect.right = parentView.getRight();
        if (rect.top < 0) rect.top = parentView.getTop();
        if (rect.bottom > parentView.getBottom()) rect.bottom = parentView.getBottom();
        return rect;
    }

    /**
     * For a single point it returns a square of side 2 × padding. Otherwise it takes the smaller
     * and larger coordinate on each axis and pads them outward. The int casts truncate toward
     * zero.
     */
    private static Rect getBaseInvalidateRect(float ex, float ey, float sx, float sy, float addAreaSize) {
        Rect rect = new Rect();
        if (ex == sx && ey == sy) {
            rect.set((int)(ex - addAreaSize), (int)(ey - addAreaSize), (int)(ex + addAreaSize), (int)(ey + addAreaSize));
        } else {
            rect.left = (int) (ex < sx ? ex - addAreaSize : sx - addAreaSize);
            rect.right = (int) (ex < sx ? sx + addAreaSize : ex + addAreaSize);
            rect.top = (int) (ey < sy ? ey - addAreaSize : sy - addAreaSize);
            rect.bottom = (int) (ey < sy ? sy + addAreaSize : ey + addAreaSize);
        }
        return rect;
    }

    /**
     * Returns true when the wrapper or its bitmap is null, or when the buffer cannot be allocated
     * (after an out-of-memory toast), or when every copied byte is 0. Any non-zero byte in any
     * channel returns false. The buffer is sized at 4 bytes per pixel, so 100×100 needs 40000
     * bytes.
     */
    public static boolean isTransparentBitmap(SafeBitmap safeBitmap) {
        if(safeBitmap == null) return true;
        Bitmap bitmap = safeBitmap.getBitmap();
        if(bitmap == null) return true;
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteBuffer buffer;
        try {
            buffer = ByteBuffer.allocate(size);
        } catch (OutOfMemoryError e) {
            CustomToastHelper.show(R.string.exception_out_of_memory);
            return true;
        }
        bitmap.copyPixelsToBuffer(buffer);
        byte data[] = buffer.array();
        for(byte alpha : data) {
            if(alpha != 0) {
                ((Buffer) buffer).clear();
                return false;
            }
        }
        ((Buffer) buffer).clear();
        return true;
    }

    /**
     * Undoes a scale-then-translate mapping: it subtracts the x translation and divides by the x
     * scale. For example, translation 50, scale 2 and x 150 give 50. Rotation and skew entries are
     * ignored.
     */
    public static float getNewX(float x, Matrix matrix) {
        if (matrix != null) {
            float[] suppotMatrixValues = new float[9];
            matrix.getValues(suppotMatrixValues);
            x = (x - suppotMatrixValues[Matrix.MTRANS_X]) / suppotMatrixValues[Matrix.MSCALE_X];
        }
        return x;
    }

    /**
     * The same inverse mapping for y, using the y translation and the y scale.
     */
    public static float getNewY(float y, Matrix matrix) {
        if (matrix != null) {
            float[] suppotMatrixValues = new float[9];
            matrix.getValues(suppotMatrixValues);
            y = (y - suppotMatrixValues[Matrix.MTRANS_Y]) / suppotMatrixValues[Matrix.MSCALE_Y];
        }
        return y;
    }

    /**
     * Euclidean distance via FloatMath.sqrt. For example, (0,0) to (3,4) gives 5.
     */
    public static float getDistance(float x1, float y1, float x2, float y2) {
        float xDistance = Math.abs(x1 - x2);
        float yDistance = Math.abs(y1 - y2);
        return FloatMath.sqrt((xDistance * xDistance) + (yDistance * yDistance));
    }

    /**
     * Inverts each RGB channel and keeps alpha. For example, 0xFF102030 becomes 0xFFEFDFCF.
     */
    public static int getReverseColor(int color) {
        int reverseRedColor = 255 - Color.red(color);
        int reverseGreenColor = 255 - Color.green(color);
        int reverseBlueColor = 255 - Color.blue(color);
        return Color.argb(Color.alpha(color), reverseRedColor, reverseGreenColor, reverseBlueColor);
    }

    /**
     * Replaces alpha with 153 of 255, about 60% opacity, and keeps RGB.
     */
    public static int addAlphaColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(153, red, green, blue);
    }

    /**
     * True for any colour that is not fully opaque, including a fully transparent one.
     */
    public static boolean hasAlphaColor(int color) {
        return Color.alpha(color) != 255 ? true : false;
    }

    /**
     * Forces alpha to 255 and keeps RGB, reversing addAlphaColor for any input colour.
     */
    public static int removeAlphaColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(255, red, green, blue);
    }
}
