/*
 * Measures text width in pixels by summing the per-character widths from Paint.getTextWidths and
 * rounding the total.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.graphics.Paint;

public class TextFontHelper {

    public static int getFontWidth(Paint paint, String text) {
        float[] widths = new float[text.length()];
        paint.getTextWidths(text.toString(), widths);
        float result = 0;
        for (float f : widths) {
            result += f;
        }
        return Math.round(result);
    }

    /**
     * Adds one space's rounded width and the caller's tolerance: a text of 40.4 px, a space of 5.6
     * px and a tolerance of 3 give 40 + 6 + 3 = 49.
     */
    public static int getFontWidthWithToleranceSpace(Paint paint, String text, int toleranceSpace) {
        int fontWidth = getFontWidth(paint, text);

        String space = " ";
        float[] widths = new float[space.length()];
        paint.getTextWidths(space, widths);
        float result = 0;
        for (float f : widths) {
            result += f;
        }
        return Math.round(result) + fontWidth + toleranceSpace;
    }

}
