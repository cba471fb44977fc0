/*
 * A TextView that switches to left gravity once its text wraps onto more than one line, checked on
 * each draw; the switch is never reverted.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LeftAlignIfMultilineTextView extends TextView{

    public LeftAlignIfMultilineTextView(Context context) { super(context); }
    public LeftAlignIfMultilineTextView(Context context, AttributeSet attrs){ super(context, attrs); }

    @Override
    protected void onDraw(Canvas canvas){
        if(getLineCount() > 1 )setGravity(Gravity.LEFT);
        super.onDraw(canvas);
    }
}
