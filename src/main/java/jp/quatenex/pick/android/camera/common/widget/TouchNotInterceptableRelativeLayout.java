package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jp.quatenex.pick.android.common.helper.ViewPagerHelper;

/**
 * A RelativeLayout that consumes touch events and keeps a parent ViewPager from intercepting them
 *
 */
public class TouchNotInterceptableRelativeLayout extends RelativeLayout {
    public TouchNotInterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Consumes every touch so it never reaches views behind, and keeps a parent ViewPager from
     * paging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            ViewPagerHelper.disableViewPager(this, event);
        }
        return true;
    }
}
