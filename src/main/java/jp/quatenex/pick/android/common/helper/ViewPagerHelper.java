/*
 * On a touch down or move, asks the ancestors of the touched view not to intercept the gesture, so
 * a parent ViewPager does not take it for paging. Other actions leave the ancestors untouched.
 */
package jp.quatenex.pick.android.common.helper;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import jp.quatenex.android.commons.lang.LogObject;

public class ViewPagerHelper {
	
	protected static final LogObject LOG = new LogObject("njapp");

	
	public static void disableViewPager(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			disableViewPager(v.getParent());
		}	
	}
	
	private static void disableViewPager(ViewParent vp) {
		if (vp == null) {
			return;
		}
		
		// Recurses upward first, so every ancestor from the direct parent up to the first
		// ViewPager, or to the root if there is none, gets the request.
		if (!(vp instanceof ViewPager)) {
			disableViewPager(vp.getParent());
		}

		vp.requestDisallowInterceptTouchEvent(true);		
	}
	
}
