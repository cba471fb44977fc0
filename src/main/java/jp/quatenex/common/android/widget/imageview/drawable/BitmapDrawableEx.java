/*
 * Draws a bitmap clipped to a rounded rectangle. The corner radii, the drawable bounds and the
 * view bounds each feed updatePath, which rebuilds the clip path once both bounds are known. draw
 * then composites the bitmap into that path through an offscreen layer with SRC_IN. Radii are
 * divided by scaleRatio, and the view size is compared against the bounds multiplied by it, so
 * scaleRatio converts between view pixels and drawable units. Unless there is a bitmap, rounding
 * is on and both bounds are non-empty, draw falls back to plain BitmapDrawable drawing.
 */
package jp.quatenex.common.android.widget.imageview.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * RoundRect対応のドロアブル<br>
 * SRC_INのxfermodeで合成
 */
@Deprecated
public class BitmapDrawableEx extends BitmapDrawable {
    private final Paint paint;
    private final PorterDuffXfermode porterDuffXfermode;
    private final Path path;
    private final float scaleRatio;
    private final int bottomPadding;
    private final RectF bitmapDstRectF;
    private final Rect bitmapSrcRect;
    private final Rect bitmapDstRect;

    /**
     * Null while unset or empty; updatePath and draw only take the rounded path when both this and
     * viewRect are set.
     */
    private RectF boundsRectF;
    private Rect viewRect;
    private float[] cornerRadii;
    private boolean roundCorner;

    @SuppressWarnings("deprecation")
    public BitmapDrawableEx(final Resources resources, final Bitmap bitmap, final int borderColor, final float scaleRatio, final int bottomPadding) {
        super(resources, bitmap);

        this.scaleRatio = scaleRatio;
        this.bottomPadding = bottomPadding;
        final Paint defaultPaint = getPaint();
        paint = new Paint(defaultPaint);
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        path = new Path();

        final Bitmap bitmap2 = getBitmap();
        final int right;
        final int bottom;
        if (null != bitmap2) {
            right = bitmap2.getWidth();
            bottom = bitmap2.getHeight();
        } else {
            right = bottom = 0;
        }
        bitmapSrcRect = new Rect(0, 0, right, bottom);
        // The source covers the whole bitmap while the destination is bottomPadding shorter, so a
        // 100x120 bitmap with bottomPadding 20 is drawn squeezed into 100x100.
        bitmapDstRect = new Rect(0, 0, right, bottom - bottomPadding);
        bitmapDstRectF = new RectF(bitmapDstRect);
    }

    public void setRoundCorner(final boolean drawCorner, final float[] cornerRadii) {
        if (null == cornerRadii) {
            roundCorner = false;
            this.cornerRadii = null;
        } else {
            roundCorner = drawCorner;
            final int length = cornerRadii.length;
            this.cornerRadii = new float[length];
            for (int i = 0; i < length; i++) {
                final float r = cornerRadii[i];
                // Each radius is divided by scaleRatio and rounded, e.g. 15 at scaleRatio 2
                // becomes 8.
                this.cornerRadii[i] = Math.round(r / scaleRatio);
            }
            updatePath();
        }
    }

    public void setViewBounds(final Rect bounds) {
        viewRect = new Rect(bounds);
        if (viewRect.isEmpty()) {
            viewRect = null;
        }
        updatePath();
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        boundsRectF = new RectF(bounds);
        if (boundsRectF.isEmpty()) {
            boundsRectF = null;
        }
        updatePath();
    }

    private void updatePath() {
        if (null != boundsRectF && null != viewRect) {
            if (false == path.isEmpty()) {
                path.reset();
            }
            if (roundCorner) {
                final RectF rectF = new RectF(boundsRectF);
                final int w1 = viewRect.width();
                final int w2 = Math.round(boundsRectF.width() * scaleRatio);
                // When the view is wider than the bounds times scaleRatio, the rect widens on each
                // side by half the excess divided by scaleRatio: view 300, bounds 100 and
                // scaleRatio 2 give w2 200 and padding 25.
                if (w1 > w2) {
                    final int padding = (int) ((w1 - w2) / 2 / scaleRatio);
                    rectF.left -= padding;
                    rectF.right += padding;
                }
                final int h1 = viewRect.height();
                final int h2 = Math.round(boundsRectF.height() * scaleRatio);
                if (h1 > h2) {
                    final int padding = (int) ((h1 - h2) / 2 / scaleRatio);
                    rectF.top -= padding;
                    rectF.bottom += padding;
                }

                // 下端からbottomPadding分を除く
                rectF.bottom -= bottomPadding;
                // Path.addRoundRect reads the radii as an x,y pair per corner, so eight values are
                // expected.
                path.addRoundRect(rectF, cornerRadii, Path.Direction.CW);
                invalidateSelf();
            }
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        final Bitmap bitmap = getBitmap();
        if (bitmap != null && roundCorner && null != boundsRectF && null != viewRect) {
            // The offscreen layer lets SRC_IN combine the bitmap only with the path drawn inside
            // it, not with earlier canvas content.
            final int layerId = canvas.saveLayer(bitmapDstRectF, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawPath(path, paint);
            // SRC_IN keeps bitmap pixels only where the path was painted; the mode is cleared
            // afterwards because the same paint fills the path on the next draw.
            paint.setXfermode(porterDuffXfermode);
            canvas.drawBitmap(bitmap, bitmapSrcRect, bitmapDstRect, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(layerId);

        } else {
            super.draw(canvas);
        }
    }
}
