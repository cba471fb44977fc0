/*
 * Describes a fill style for drawing: each subclass's getPaint returns the Paint to fill with and
 * calls replace once on the BitmapReplacable with the bitmap backing that paint, or null.
 * NoPatternStyle and CropImageStyle return no Paint, ColorStyle returns a solid anti-aliased
 * color, and PatternImageStyle decodes its drawable and tiles it through a shader.
 */
package jp.quatenex.pick.android.camera.common.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.android.camera.common.attribute.BitmapReplacable;

public abstract class PatternStyle {

    public final int thumbResId;
    public final String nClickStr;

    public PatternStyle(int thumbResId, String nClickStr) {
        this.thumbResId = thumbResId;
        this.nClickStr = nClickStr;
    }

    public abstract Paint getPaint(float scale, BitmapReplacable bmpReplacable);

    public static class NoPatternStyle extends PatternStyle {

        public NoPatternStyle(int thumbResId) {
            super(thumbResId, "");
        }

        public Paint getPaint(float scale, BitmapReplacable bmpReplacable) {
            // replace gets null and no Paint is returned, so callers must check for null before
            // drawing.
            bmpReplacable.replace(null);
            return null;
        }
    }

    public static class ColorStyle extends PatternStyle {

        public int color;

        public ColorStyle(int thumbResId, int color, String nClickStr) {
            super(thumbResId, nClickStr);
            this.color = color;
        }

        @Override
        public Paint getPaint(float scale, BitmapReplacable bmpReplacable) {
            bmpReplacable.replace(null);
            // A new Paint is built on each call; scale plays no part for a solid color.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            return p;
        }
    }

    public static class PatternImageStyle extends PatternStyle {

        public int patternResId;

        public PatternImageStyle(int thumbResId, int patternResId, String nClickStr) {
            super(thumbResId, nClickStr);
            this.patternResId = patternResId;
        }

        public Paint getPaint(float scale, BitmapReplacable bmpReplacable) {
            // The decoded drawable goes through ImageUtils.scaleGracefully with the given scale,
            // and the same resulting bitmap is both handed to replace and used as the shader
            // source.
            Bitmap pattern = ImageUtils.scaleGracefully(
                    BitmapFactory.decodeResource(bmpReplacable.getContext().getResources(), patternResId), 
                    scale, true);
            bmpReplacable.replace(pattern);
            // REPEAT on both axes tiles the bitmap over any area larger than one tile.
            BitmapShader shader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(shader);
            p.setStyle(Paint.Style.FILL);
            return p;
        }
    }

    public static class CropImageStyle extends PatternStyle {

        public int patternResId;

        public CropImageStyle(int thumbResId, int patternResId, String nClickStr) {
            super(thumbResId, nClickStr);
            this.patternResId = patternResId;
        }

        public Paint getPaint(float scale, BitmapReplacable bmpReplacable) {
            // Like NoPatternStyle, this returns no Paint and passes null to replace.
            bmpReplacable.replace(null);
            return null;
        }
    }
}
