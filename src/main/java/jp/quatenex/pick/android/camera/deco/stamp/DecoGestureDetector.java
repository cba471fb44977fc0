package jp.quatenex.pick.android.camera.deco.stamp;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Gesture detector of the deco screen: taps, scrolls, flings and double taps go to the given
 * listener (DecoGestureListener); multi-touch is handled by the listener itself.
 */
public class DecoGestureDetector extends GestureDetector {

	public DecoGestureDetector(Context context, GestureDetector.SimpleOnGestureListener listener) {
		// Built without a Handler, so it must be created on a thread with a Looper.
		super(context, listener);
	}
}
