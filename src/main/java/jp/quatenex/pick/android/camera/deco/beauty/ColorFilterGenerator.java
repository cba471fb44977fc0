package jp.quatenex.pick.android.camera.deco.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * Colour adjustment of the colour-effect sliders. Every value is an offset from the slider's
 * midpoint (0 = unchanged; the sliders give -30..30): brightness adds to each channel, contrast
 * stretches around mid-grey, saturation scales the colourfulness, tone warms (positive: more red,
 * less blue) or cools the picture.
 */
public class ColorFilterGenerator {

    static ColorMatrix buildColorMatrix(int brightness, int contrast, int saturation, int tone) {
        ColorMatrix matrix = new ColorMatrix();

        ColorMatrix saturationMatrix = new ColorMatrix();
        // The slider's -30 gives 0 (grey) and 30 gives 2 (doubled saturation).
        saturationMatrix.setSaturation(1f + saturation / 30f);
        // postConcat runs later matrices after earlier ones: saturation, then contrast, then
        // brightness and tone.
        matrix.postConcat(saturationMatrix);

        // The slider's -30..30 gives a scale of 0.4..1.6. The translate keeps 128 fixed: 128 *
        // scale + 128 * (1 - scale) = 128.
        float scale = 1f + contrast / 50f;
        float translate = 128f * (1f - scale);
        matrix.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 }));

        // Slider value 30 adds 60 to each channel.
        float offset = brightness * 2f;
        float toneOffset = tone * 2f;
        // Tone raises red and lowers blue by the same amount; green is untouched.
        matrix.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, offset + toneOffset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset - toneOffset,
                0, 0, 0, 1, 0 }));
        return matrix;
    }

    /**
     * Writes the adjusted src into dst (same size).
     */
    public static void adjustBitmapColor(Bitmap src, Bitmap dst, int brightness, int contrast, int saturation, int tone) {
        Canvas canvas = new Canvas(dst);
        // Cleared first so transparent areas of src don't leave dst's old pixels.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        adjustBitmapColor(src, canvas, brightness, contrast, saturation, tone);
    }

    /**
     * Draws the adjusted src at the canvas origin.
     */
    public static void adjustBitmapColor(Bitmap src, Canvas canvas, int brightness, int contrast, int saturation, int tone) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix(brightness, contrast, saturation, tone)));
        canvas.drawBitmap(src, 0, 0, paint);
    }
}
