/*
 * A button that draws its content turned by the angle a RotatableHelper tracks, rotating the
 * canvas about the button's centre before the normal drawing. Each touch first goes to
 * ViewPagerHelper.disableViewPager and is then handled as usual.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import jp.quatenex.pick.android.common.helper.ViewPagerHelper;

public class RotatableButton extends Button implements Rotatable {
    RotatableHelper helper;

    public RotatableButton(Context context) {
        super(context);
        helper = new RotatableHelper(this);
    }

    public RotatableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RotatableHelper(this);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
    	helper.setOrientation(degree, animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The helper supplies the angle for this frame; the negative sign turns the canvas the
        // opposite way to that value.
        int degree = helper.updateCurrentDegreeAndView();

        float w = getMeasuredWidth();
        float h = getMeasuredHeight();
        float cx = w / 2;
        float cy = h / 2;

        canvas.rotate(-degree, cx, cy);
        super.onDraw(canvas);
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs before the button's own handling, so it sees every touch event, including ones the
		// button then consumes.
		ViewPagerHelper.disableViewPager(this, event);

		return super.onTouchEvent(event);
	}
}
