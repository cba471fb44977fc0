package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The AutoFitTextView of jp.quatenex.common.android.widget.textview, under the name the camera's
 * layouts and controllers use.
 */
public class AutoFitTextView extends jp.quatenex.common.android.widget.textview.AutoFitTextView {

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextView(Context context) {
        super(context);
    }
}
