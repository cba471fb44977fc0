package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text size shrinks so that its text fits on one line in its width (or in the
 * maximum width set); the fitting is done by AutoFitTextHelper.
 */
public class AutoFitTextView extends TextView {
    /**
     * Null only while the TextView constructor runs.
     */
    AutoFitTextHelper helper;

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        helper = new AutoFitTextHelper(this);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new AutoFitTextHelper(this);
    }

    public AutoFitTextView(Context context) {
        super(context);
        helper = new AutoFitTextHelper(this);
    }

    public void setAutoFitMaxWidth(int maxWidth) {
        helper.setAutoFitMaxWidth(maxWidth);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView sets its text while it is being constructed, before the helper exists.
        if (helper != null) {
            helper.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onSizeChanged comes only after construction, so the helper is set here.
        helper.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper sees the specs before TextView measures with them, in the same pass.
        helper.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
