/*
 * Fills its bounds with a solid color or, when round corners are on, hands drawing to a
 * PaintDrawable of the same color shaped by a RoundRectShape. setRoundCorner and every bounds
 * change pass through makePaintDrawable, which keeps that PaintDrawable's shape and bounds in
 * step. draw uses the PaintDrawable whenever it exists.
 */
package jp.quatenex.common.android.widget.imageview.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public final class ColorDrawableEx extends ColorDrawable {
    private float[] cornerRadii;
    private boolean roundCorner = false;
    private PaintDrawable paintDrawable;
    private int color;

    public ColorDrawableEx(final int color) {
        super(color);
        this.color = color;
    }

    public void setRoundCorner(final boolean drawCorner, final float[] cornerRadii) {
        if (null == cornerRadii) {
            roundCorner = false;
            this.cornerRadii = null;

        } else {
            roundCorner = drawCorner;
            // The caller's array is kept as is, not copied, and a fresh RoundRectShape is built
            // from it on each rebuild.
            this.cornerRadii = cornerRadii;
            final Rect bounds = getBounds();
            makePaintDrawable(bounds);
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        makePaintDrawable(bounds);
    }

    private void makePaintDrawable(final Rect bounds) {
        if (roundCorner) {
            if (paintDrawable == null) {
                paintDrawable = new PaintDrawable(color);
            }
            final RoundRectShape shape = new RoundRectShape(cornerRadii, null, null);
            paintDrawable.setShape(shape);
            paintDrawable.setBounds(bounds);

        } else {
            // Dropping the delegate makes draw fall back to the plain ColorDrawable fill.
            paintDrawable = null;
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * An overload taking an int, not an override of Object.equals; it compares against the color
     * given to the constructor.
     */
    public boolean equals(final int color) {
        return this.color == color;
    }

    @Override
    public void draw(final Canvas canvas) {
        if (paintDrawable == null) {
            super.draw(canvas);
        } else {
            paintDrawable.draw(canvas);
        }
    }
}
