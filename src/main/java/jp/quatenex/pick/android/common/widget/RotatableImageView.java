package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image turned by the helper's current degree about its centre. With the
 * fit-to-screen flag, an image turned sideways in a view that is not square is scaled down so that
 * it stays inside the view.
 */
public class RotatableImageView extends ImageView implements Rotatable {
    RotatableHelper helper;

    private boolean fitToScreen = false;

    public RotatableImageView(Context context) {
        super(context);
        helper = new RotatableHelper(this);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RotatableHelper(this);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    public void setFitToScreenFlag(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int degree = helper.updateCurrentDegreeAndView();

        float w = getMeasuredWidth();
        float h = getMeasuredHeight();
        float cx = w / 2f;
        float cy = h / 2f;

        canvas.rotate(-degree, cx, cy);
        // Only at exactly 90 or 270 degrees; degrees passed through during a turn draw unscaled.
        // The size checks keep both divisions from being by zero.
        if (fitToScreen && w > 0 && h > 0 && (degree == 90 || degree == 270)) {
            // Example: a 400 x 800 view gives scale 0.5, so the turned image fits the 400 width.
            float scale = Math.min(w / h, h / w);
            canvas.scale(scale, scale, cx, cy);
        }
        super.onDraw(canvas);
    }
}
