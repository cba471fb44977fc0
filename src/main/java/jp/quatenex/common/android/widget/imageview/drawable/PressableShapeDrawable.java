/*
 * Overlay shape that is fully transparent normally and drawn in half-transparent black while
 * pressed. When setSelectable(true) makes it stateful, onStateChange records whether state_pressed
 * is in the state set, and onDraw picks the color from that flag. invalidateSelf repaints just the
 * drawable bounds on the given view instead of going through the drawable callback.
 */
package jp.quatenex.common.android.widget.imageview.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;
import android.view.View;

public final class PressableShapeDrawable extends ShapeDrawableEx {
    private static final int COLOR_PRESSED = 0x80000000;
    private static final int COLOR_NORMAL = 0x00000000;
    private final View view;

    private boolean selectable = false;
    private boolean pressed = false;

    public PressableShapeDrawable(final View view) {
        super(COLOR_NORMAL);
        this.view = view;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    protected boolean onStateChange(final int[] stateSet) {
        if (selectable) {
            pressed = false;
            final Paint paint = getPaint();
            if (null != paint) {
                // Resetting alpha to 0 matters because onDraw leaves COLOR_PRESSED in this same
                // paint after a press; without it the overlay would stay visible once released.
                paint.setAlpha(COLOR_NORMAL);
            }
            for (final int state : stateSet) {
                switch (state) {
                    case android.R.attr.state_pressed:
                        pressed = true;
                        final Paint paint2 = getPaint();
                        if (null != paint2) {
                            paint2.setAlpha(1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Redraw
        invalidateSelf();
        return pressed;
    }

    @Override
    public boolean isStateful() {
        // Reports stateful only when selectable, so the view pushes pressed states to this
        // drawable only then.
        return selectable;
    }

    @Override
    protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
        if (!pressed) {
            super.onDraw(shape, canvas, paint);
        } else {
            paint.setColor(COLOR_PRESSED);
            shape.draw(canvas, paint);
        }
    }

    @Override
    public void invalidateSelf() {
        if (view == null) {
            super.invalidateSelf();
        } else {
            final Rect bounds = getBounds();
            view.invalidate(bounds);
        }
    }
}
