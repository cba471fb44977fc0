/*
 * Turns raw touch events into press, release and click callbacks for subclasses to implement. A
 * single isPressed flag tracks whether a press is open. A down event opens it and calls onPressed.
 * A move past the left or top edge, or a cancel, closes it with onReleased. An up while pressed
 * plays the click sound and calls onClick without calling onReleased.
 */
package jp.quatenex.pick.android.helper.view;

import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 *
 * TODO: performClick() 함수 클릭시 호출해주기.
 *
 */
@Deprecated
public abstract class OnClickTouchListener implements OnTouchListener
{
	private boolean isPressed = false;

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean consumed = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only the down event is consumed, which is what makes the view system send this
				// listener the later move and up events of that gesture.
				consumed = true;
				// The flag guards against a second down calling onPressed again while a press is
				// already open.
				if (isPressed == false) {
					isPressed = true;
					onPressed(view);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isPressed == true) {
					// Coordinates are relative to the view, so a negative value means the finger
					// has crossed the view's left or top edge.
					if (event.getX() < 0 || event.getY() < 0) {
						isPressed = false;
						onReleased(view);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isPressed == true) {
					isPressed = false;
					onReleased(view);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isPressed == true) {
					isPressed = false;
					// The click sound respects the view's own sound-effects setting.
					if (view != null && true == view.isSoundEffectsEnabled()) {
						view.playSoundEffect(SoundEffectConstants.CLICK);
					}
					onClick(view);
				}
			default:
				break;
		}
		return consumed;
	}

	public abstract void onPressed(View v);

	public abstract void onReleased(View v);

	public abstract void onClick(View v);
}
