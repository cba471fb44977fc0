/*
 * Turns a long press on one view into a repeating action. LongPressChecker reports the press, and
 * a Handler loop then calls the listener, waiting repeatDelay between calls, until the listener
 * returns false or the finger is lifted or the touch is cancelled. register must run first,
 * because it creates the checker and attaches the touch listener. The isLongPress flag is shared
 * by the touch listener, the long-press callback and the handler loop.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.pick.android.camera.common.helper.LongPressChecker;

public class ContinualLongPressHelper {
	private LongPressChecker longPressChecker;
	private View view;
	private int repeatDelay;

	private boolean isLongPress = false;
	private OnContinualLongPressListener onContinualLongPressListener;
	
	private static final int MSG_REPEAT = 1;

	public interface OnContinualLongPressListener {
		boolean onContinualLongPress(View view);
		
		void onContinualLongPressEnded();
	}
	
	/**
	 * The first repetition is posted right away, without waiting repeatDelay.
	 */
	private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {
		@Override
		public void onLongPress(View v, MotionEvent event) {
			isLongPress = true;
			sendLongPressMsg(true);
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			// ACTION_DOWN falls through into the UP and CANCEL handling, so a new touch also ends
			// any earlier repetition and resets the flag.
			case MotionEvent.ACTION_DOWN:
				;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isLongPress) {
					onContinualLongPressListener.onContinualLongPressEnded();
				}
				isLongPress = false;
				break;
			}
			// Every event is forwarded to the checker, and the return value of false lets the view
			// still handle the touch itself.
			longPressChecker.onTouch(v, event);
			return false;
		}
	};

	/**
	 * 引数で指定したviewにロングタッチっでボタンを連打する状態にするリスナを登録する
	 * 
	 * @param repeatDelay
	 *            連打時の間隔調整(値が小さければ間隔がより短く、大きくなれば間隔がより広くなります。)
	 */
	public void register(View view, OnContinualLongPressListener onContinualLongPressListener, final int repeatDelay) {
		// A null view leaves nothing registered, and the listener and checker stay null.
		if (view == null) {
			return;
		}
		this.view = view;
		this.onContinualLongPressListener = onContinualLongPressListener;
		this.repeatDelay = repeatDelay;
		longPressChecker = new LongPressChecker(view.getContext(), longPressListener);
		view.setOnTouchListener(touchListener);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this helper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REPEAT:
				repeatLongPressAction();
				break;
			}
		}
	};
	
	private void sendLongPressMsg(boolean includingCaptureAction) {
		// Removing any pending repeat first keeps only one loop running.
		handler.removeMessages(MSG_REPEAT);

		Message msg = handler.obtainMessage();
		msg.what = MSG_REPEAT;

		Bundle data = new Bundle();

		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	private void repeatLongPressAction() {
		// A delayed message still queued after release arrives with isLongPress already false,
		// which ends the loop.
		if (!isLongPress) {
			return;
		}
		
		boolean repeat = onContinualLongPressListener.onContinualLongPress(view);

		if (repeat) {
			Message msg = handler.obtainMessage();
			msg.what = MSG_REPEAT;

			Bundle data = new Bundle();

			msg.setData(data);
			handler.sendMessageDelayed(msg, repeatDelay);
		}
	}
}
