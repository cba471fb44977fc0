package jp.quatenex.common.android.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands every touch of the view to a gesture detector, which then decides the taps, flings and
 * double taps of the view.
 */
public class OnTouchListenerWithGesture implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public OnTouchListenerWithGesture(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
