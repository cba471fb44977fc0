/*
 * Fills its bounds with one colour, with corners rounded by a tenth of the shorter side. draw
 * reuses one RectF, and setAlpha and setColorFilter change the one paint and then ask for a
 * redraw.
 */
package jp.quatenex.pick.android.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A fill of one colour with rounded corners.
 */
public class RoundedColorDrawable extends Drawable {

    /** Corner radius as a share of the shorter side. */
    private static final float CORNER_RATIO = 0.1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    /**
     * @param color the colour as 0xAARRGGBB
     */
    public RoundedColorDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // For bounds of 200 by 80 pixels the radius is 80 * 0.1 = 8 pixels; empty bounds give a
        // radius of 0.
        final float radius = Math.min(rect.width(), rect.height()) * CORNER_RATIO;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colour or alpha, so callers never treat it as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
