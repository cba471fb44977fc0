package jp.quatenex.common.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listeners that turn the raw touches of a view into press, release, cancel and click.
 */
public class OnTouchListenerEx {

	/**
	 * A press shows at once (pressImmediately) or after the tap timeout, so a row that starts a
	 * scroll does not flash; a move out of the view or a cancel from the parent ends with onCancel,
	 * a release inside the view with onRelease and then onClick.
	 */
	public static abstract class SimpleClickTouchListener implements View.OnTouchListener {

		private final boolean pressImmediately;
		private final int touchSlop;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean pressed = false;
		private boolean tracking = false;
		private View pressedView;

		private final Runnable pressRunnable = new Runnable() {
			@Override
			public void run() {
				if (tracking && !pressed) {
					pressed = true;
					onPressed();
				}
			}
		};

		public SimpleClickTouchListener(Context context, boolean pressImmediately) {
			this.pressImmediately = pressImmediately;
			this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		public abstract boolean isSupportSoundEffect(View v);
		public abstract void onPressed();
		public abstract void onRelease();
		public abstract void onCancel();
		public abstract void onClick();

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracking = true;
				pressed = false;
				pressedView = v;
				if (pressImmediately) {
					pressRunnable.run();
				} else {
					handler.postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (tracking && !isInside(v, event)) {
					cancel();
				}
				return tracking;
			case MotionEvent.ACTION_UP:
				if (!tracking) {
					return false;
				}
				tracking = false;
				handler.removeCallbacks(pressRunnable);
				if (!pressed) {
					pressed = true;
					onPressed();
				}
				pressed = false;
				onRelease();
				if (isSupportSoundEffect(v)) {
					v.playSoundEffect(SoundEffectConstants.CLICK);
				}
				onClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (tracking) {
					cancel();
				}
				return false;
			}
			return tracking;
		}

		private void cancel() {
			tracking = false;
			handler.removeCallbacks(pressRunnable);
			pressed = false;
			onCancel();
		}

		private boolean isInside(View v, MotionEvent event) {
			Rect rect = new Rect(-touchSlop, -touchSlop, v.getWidth() + touchSlop, v.getHeight() + touchSlop);
			return rect.contains((int) event.getX(), (int) event.getY());
		}
	}
}
