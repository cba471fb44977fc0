/*
 * Routes view touches into the camera gesture listener: down, up or cancel, and move events reach
 * its pointer callbacks first, then every event goes to the standard GestureDetector, which
 * reports taps and double taps to the same listener.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraGestureDetector extends GestureDetector implements View.OnTouchListener {
	private static final LogObject LOG = new LogObject("njapp");
	OnGestureListenerForCamera listener;

	public CameraGestureDetector(Context context, OnGestureListenerForCamera listener) {
		super(context, listener);
		setOnDoubleTapListener(listener);
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		return onTouchEventEx(v, ev);
	}

	private boolean onTouchEventEx(View v, MotionEvent ev) {
		final int action = ev.getAction();
		// Masking strips the pointer index, so a second finger's down or up hits the same
		// callbacks as the first finger.
		int actionCode = action & MotionEvent.ACTION_MASK;

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			listener.onActionPointerDown(v, ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			listener.onActionPointerUp(v, ev);
			break;

		case MotionEvent.ACTION_MOVE:
			listener.onActionMove(v, ev);
			break;
		}

		// The detector's result decides whether the touch counts as consumed.
		return super.onTouchEvent(ev);
	}
}
