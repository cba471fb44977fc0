package jp.quatenex.gallery.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * A MapView that lets the screen watch its gestures (double tap...) before the map handles them.
 */
public class EventInterceptMapView extends MapView {

	private GestureDetector gestureDetector;

	public EventInterceptMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** gestureListener may be null when only the double-tap events are wanted. */
	public void setGestureListener(GestureDetector.OnGestureListener gestureListener,
			GestureDetector.OnDoubleTapListener doubleTapListener) {
		// GestureDetector needs a non-null listener, so SimpleOnGestureListener stands in when
		// only double taps are wanted.
		gestureDetector = new GestureDetector(getContext(),
				gestureListener != null ? gestureListener : new GestureDetector.SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(doubleTapListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			// The detector sees every event first, but its result is ignored, so the map still
			// receives the whole stream.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
