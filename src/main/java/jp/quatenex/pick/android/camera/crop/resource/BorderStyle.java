/*
 * Defines a fixed catalog of frame styles, each turning its resources into a Paint for filling a
 * border. Every getPaint call first tells the BitmapReplacable which bitmap the style now uses,
 * then returns the paint. Plain color and no-frame styles pass null as the bitmap, and the
 * no-frame style also returns a null paint.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.camera.R;

public abstract class BorderStyle {
    /**
     * Shared static list: index 0 is the no-frame style, indexes 1 to 3 are solid colors and 4 to
     * 9 are tiled patterns.
     */
    public static BorderStyle[] borderStyleList = { 
            new NoFrameBorderStyle(R.drawable.camera_border00),
            new ColorBorderStyle(R.drawable.camera_border02, R.color.border01, "black"),
            new ColorBorderStyle(R.drawable.camera_border03, R.color.border02, "gray"),
            new ColorBorderStyle(R.drawable.camera_border04, R.color.border03, "white"),
            
            new PatternBorderStyle(R.drawable.camera_border05, R.drawable.camera_border_pat_05, "wood"),
            new PatternBorderStyle(R.drawable.camera_border06, R.drawable.camera_border_pat_06, "woodblack"),
            new PatternBorderStyle(R.drawable.camera_border07, R.drawable.camera_border_pat_07, "grass"),
            
            new PatternBorderStyle(R.drawable.camera_border08, R.drawable.camera_border_pat_08, "grid"),
            new PatternBorderStyle(R.drawable.camera_border09, R.drawable.camera_border_pat_09, "tile"),
            new PatternBorderStyle(R.drawable.camera_border10, R.drawable.camera_border_pat_10, "leather"), };

    public final int thumbResId;
    /**
     * Label string given per style; the no-frame style uses an empty string.
     */
    public final String nClickStr;

    public BorderStyle(int thumbResId, String nClickStr) {
        this.thumbResId = thumbResId;
        this.nClickStr = nClickStr;
    }

    /**
     * Implementations receive the display scale and the object that takes the style's bitmap; the
     * returned paint may be null.
     */
    public abstract Paint getPaint(float displayScale, BitmapReplacable replacable);

    // none frame border style.
    public static class NoFrameBorderStyle extends BorderStyle {
        public NoFrameBorderStyle(int thumbResId) {
            super(thumbResId, "");
        }

        @Override
        public Paint getPaint(float displayScale, BitmapReplacable replacable) {
            // Reports no bitmap, as the color style does.
            replacable.replace(null);
            return null;
        }
    }

    // color border style.
    public static class ColorBorderStyle extends BorderStyle {
        private int colorResId;

        public ColorBorderStyle(int thumbResId, int colorResId, String nClickStr) {
            super(thumbResId, nClickStr);
            this.colorResId = colorResId;
        }

        @Override
        public Paint getPaint(float displayScale, BitmapReplacable replacable) {
            replacable.replace(null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The color comes from a resource, so it needs the replacable's context; a new
            // anti-aliased paint is built on each call.
            paint.setColor(replacable.getContext().getResources().getColor(colorResId));
            return paint;
        }

    }

    // pattern border style.
    public static class PatternBorderStyle extends BorderStyle {
        private int patternResId;

        public PatternBorderStyle(int thumbResId, int patternResId, String nClickStr) {
            super(thumbResId, nClickStr);
            this.patternResId = patternResId;
        }

        @Override
        public Paint getPaint(float displayScale, BitmapReplacable replacable) {
            // Decodes the pattern resource and scales it by displayScale, then hands the result to
            // the replacable before using it in the shader.
            final Bitmap patternBitmap = ImageUtils.scaleGracefully(BitmapFactory.decodeResource(replacable.getContext().getResources(), patternResId), displayScale, true);
            replacable.replace(patternBitmap);

            // REPEAT in both directions tiles the pattern over whatever area is filled, and FILL
            // paints the interior of drawn shapes.
            BitmapShader shader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            return paint;
        }

    }

}
