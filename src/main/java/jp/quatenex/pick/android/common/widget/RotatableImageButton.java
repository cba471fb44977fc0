package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import jp.quatenex.pick.android.common.helper.ViewPagerHelper;

/**
 * ImageButton that draws its content turned by the helper's current degree about its centre.
 */
public class RotatableImageButton extends ImageButton implements Rotatable {
    RotatableHelper helper;

    public RotatableImageButton(Context context) {
        super(context);
        helper = new RotatableHelper(this);
    }

    public RotatableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RotatableHelper(this);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reading the degree also moves the turn on and invalidates again, so each draw asks for
        // the next until the turn ends.
        int degree = helper.updateCurrentDegreeAndView();

        float cx = getMeasuredWidth() / 2f;
        float cy = getMeasuredHeight() / 2f;

        // The canvas turns by the negative degree, about the measured centre.
        canvas.rotate(-degree, cx, cy);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // As in RotatableButton: a press on this button does not become a pager swipe.
        ViewPagerHelper.disableViewPager(this, event);

        return super.onTouchEvent(event);
    }
}
