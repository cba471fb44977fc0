package jp.quatenex.pick.android.common.helper;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import jp.quatenex.pick.android.common.util.GraphicUtils;

/**
 * Widens the touchable area of small views beyond their bounds.
 */
public class TouchDelegateHelper {

	private static final float EXTENSION_DIPS = 10.0f;

	/**
	 * Once the view is laid out, lets its parent hand the touches within 10dp around the view's
	 * bounds to the view.
	 */
	public static void extendClickRect(final View view) {
		// A parent that is no View cannot hold a TouchDelegate, so nothing is done.
		if (view == null || !(view.getParent() instanceof View)) {
			return;
		}
		final View parent = (View) view.getParent();
		// Posted so the hit rect is read after layout. A parent holds one delegate only, so this
		// replaces any set before.
		parent.post(new Runnable() {
			@Override
			public void run() {
				final Rect rect = new Rect();
				view.getHitRect(rect);
				final int extension = GraphicUtils.dipsToPixels(EXTENSION_DIPS);
				// A negative inset grows the rect on every side; 10dp at density 2 adds 20px each
				// way.
				rect.inset(-extension, -extension);
				parent.setTouchDelegate(new TouchDelegate(rect, view));
			}
		});
	}
}
