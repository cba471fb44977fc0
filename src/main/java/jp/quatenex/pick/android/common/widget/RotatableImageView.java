package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image turned by the helper's current degree about its centre.
 */
public class RotatableImageView extends ImageView implements Rotatable {
    RotatableHelper helper;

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

    @Override
    protected void onDraw(Canvas canvas) {
        int degree = helper.updateCurrentDegreeAndView();

        float cx = getMeasuredWidth() / 2f;
        float cy = getMeasuredHeight() / 2f;

        canvas.rotate(-degree, cx, cy);
        super.onDraw(canvas);
    }
}
