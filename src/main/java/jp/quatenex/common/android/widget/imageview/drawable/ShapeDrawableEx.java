/*
 * ShapeDrawable whose shape follows a round-corner setting. setRoundCorner and every bounds change
 * call makePaintDrawable, which installs a new RoundRectShape while rounding is on, and otherwise
 * a RectShape if no shape has been set yet.
 */
package jp.quatenex.common.android.widget.imageview.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

public class ShapeDrawableEx extends ShapeDrawable {
    private float[] cornerRadii;
    private boolean roundCorner;

    public ShapeDrawableEx() {
        super();
    }

    public ShapeDrawableEx(final int defaultAlpha) {
        super();
        final Paint paint = getPaint();
        if (null != paint) {
            // The argument is applied with setColor, so it acts as a full ARGB color, not only an
            // alpha.
            paint.setColor(defaultAlpha);
        }
    }

    public void setRoundCorner(final boolean drawCorner, final float[] cornerRadii) {
        if (null == cornerRadii) {
            roundCorner = false;
            this.cornerRadii = null;

        } else {
            roundCorner = drawCorner;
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
            final RoundRectShape shape = new RoundRectShape(cornerRadii, null, null);
            setShape(shape);
            // Setting the same bounds again from inside onBoundsChange does not recurse, since
            // Drawable.setBounds only calls onBoundsChange when the bounds differ.
            setBounds(bounds);

        } else if (null == getShape()) {
            final RectShape shape = new RectShape();
            setShape(shape);
            setBounds(bounds);
        }
    }
}
