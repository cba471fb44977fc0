/*
 * Shows its first child turned by a multiple of 90 degrees. For 90 and 270, the child is measured
 * and laid out with width and height swapped. The child is rotated about its top-left corner, and
 * a translation moves it back inside this layout's bounds. Rotation needs API 11 or later; on
 * older versions the child stays at 0 degrees.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotatableLayout extends ViewGroup implements Rotatable {
	
    private int orientation;
    protected View child;

    public RotatableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 레이아웃이 볼 수 없도록 투명하게 변경함
        setBackgroundResource(android.R.color.transparent);
    }
    
    @Override
    protected void onFinishInflate() {
    	// Only the first child is measured, laid out and rotated, so the layout must hold at least
    	// one child.
    	this.child = getChildAt(0);
    	if (Build.VERSION.SDK_INT >= 11) {
	    	// A top-left pivot is what the translations in onMeasure rely on.
	    	child.setPivotX(0);
	    	child.setPivotY(0);
    	}
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// Only 0, 90, 180 and 270 match a case; any other value leaves the child without a layout.
		switch (orientation) {
		case 0:
		case 180:
			child.layout(0, 0, width, height);
			break;
		case 90:
		case 270:
			child.layout(0, 0, height, width);
			break;
		}
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		switch (orientation) {
		case 0:
		case 180:
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
			break;
		case 90:
		case 270:
			measureChild(child, heightMeasureSpec, widthMeasureSpec);
			w = child.getMeasuredHeight();
			h = child.getMeasuredWidth();
			break;
		}
		setMeasuredDimension(w, h);

		if (Build.VERSION.SDK_INT >= 11) {
			// 회전이 시작하는 기준점을 원래 orientation 기준으로 바꿈 
			switch (orientation) {
			case 0:
				child.setTranslationX(0);
				child.setTranslationY(0);
				break;
			case 90:
				child.setTranslationX(0);
				// Example at 90 with h 400: rotation maps child y range [0,200] to x [0,200] and x
				// range [0,400] to y [-400,0], and shifting by h brings that to [0,400].
				child.setTranslationY(h);
				break;
			case 180:
				child.setTranslationX(w);
				child.setTranslationY(h);
				break;
			case 270:
				child.setTranslationX(w);
				child.setTranslationY(0);
				break;
			}
			
			
	    	child.setRotation(-orientation);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// Returning false shows a child's pressed state at once, because this layout does not
		// scroll.
		return false;
	}
	
    @Override
    public void setOrientation(int degree, boolean animation) {
    	if (Build.VERSION.SDK_INT >= 11) {
	    	// requestLayout below runs onMeasure again, which applies the new translation and
	    	// rotation.
	    	this.orientation = degree % 360;
	    	
	    	// TODO animation 처리 
	    	requestLayout();
    	}
    }

}
