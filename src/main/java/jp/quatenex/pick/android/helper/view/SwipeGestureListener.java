/*
 * Maps gestures on a list item's ViewFlipper to ListItemSwipeHelper toggles. A long press toggles
 * the flipper. A mostly horizontal fling toggles it toward the back (right to left) or the front
 * (left to right). While the flipper carries a true blind tag, every gesture is swallowed without
 * effect. onDown returns true when blind and otherwise keeps the default answer.
 */
package jp.quatenex.pick.android.helper.view;

import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.list.ListItemSwipeHelper;

public class SwipeGestureListener extends SimpleOnGestureListener
{
	static final int SWIPE_MIN_DISTANCE = 25;
	static final int SWIPE_MAX_OFF_PATH = 500;
	static final int SWIPE_THRESHOLD_VELOCITY = 50;

	protected ViewFlipper vf;
	protected ListItemSwipeHelper swipeHelper;

	public SwipeGestureListener(ViewFlipper vf, ListItemSwipeHelper swipeHelper)
	{
		this.vf = vf;
		this.swipeHelper = swipeHelper;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		boolean blind = isBlindFeedback();
		if (blind == false) {
			swipeHelper.toggleViewFlipper(vf);
		}

		super.onLongPress(e);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
	{

		// 이게 가능할까?
		if (e1 == null || e2 == null) {
			// A fling missing its start or end event cannot be measured, so it is left unhandled.
			return false;
		}

		// a blinded item swallows the fling
		boolean consumed = true;
		AssertException.assertNotNull(swipeHelper);

		boolean blind = isBlindFeedback();
		if (blind == false) {

			// A vertical drift over 500 pixels counts as a scroll, not a swipe. Otherwise, e.g.
			// start x 300, end x 250, |velocityX| 80: 50 > 25 and 80 > 50, so the flipper toggles
			// to the back.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				consumed = false;
			}

			else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// back
				swipeHelper.toggleViewFlipper(vf, true);
				consumed = true;
			}

			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// front
				swipeHelper.toggleViewFlipper(vf, false);
				consumed = true;
			}

			else {
				// Flings that are too short or too slow are reported as not consumed.
				consumed = false;
			}
		}

		return consumed;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		boolean blind = isBlindFeedback();
		if (blind == false) {
			return super.onDown(e);
		}

		return true;
	}

	protected boolean isBlindFeedback()
	{
		// A missing tag reads as null and is treated as not blind.
		Boolean blind = (Boolean)vf.getTag(R.id.tag_blind);
		return (blind == Boolean.TRUE);
	}
}
