/*
 * A TextView that draws its text turned about its centre by the angle its RotatableHelper reports.
 * setOrientation passes the new angle to the helper, and onDraw reads the current angle on each
 * frame.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatableTextView extends TextView implements Rotatable {
    RotatableHelper helper;

    public RotatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RotatableHelper(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int degree = helper.updateCurrentDegreeAndView();

        float w = getMeasuredWidth();
        float h = getMeasuredHeight();
        float cx = w / 2;
        float cy = h / 2;

        // Turns the canvas by the negative angle before TextView draws, so the text appears
        // rotated while layout bounds stay the same.
        canvas.rotate(-degree, cx, cy);
        super.onDraw(canvas);
    }
    
    @Override
    public void setOrientation(int degree, boolean animation) {
    	helper.setOrientation(degree, animation);
    }

}
