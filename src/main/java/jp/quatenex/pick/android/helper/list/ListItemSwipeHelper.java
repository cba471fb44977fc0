/*
 * Flips list or grid rows between two ViewFlipper children with slide animations: the normal item
 * view at index 0 and a hidden button view at index 1. lastViewFlippedLayout remembers the single
 * row that is showing its buttons, so opening another row first resets that one.
 * OnUserSwipeListener is told before and after each flip, and whenever the last flip is cleared. A
 * static helper attaches one touch listener to every View field of a view holder.
 */
package jp.quatenex.pick.android.helper.list;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

/**
 * 
 * GridView, ListView에서 item을 swipe(flip)하기 위해 사용된다.
 * 
 */
public class ListItemSwipeHelper {

	public static final int NORMAL_LAYOUT_INDEX = 0; //status 1 view의 순서
	public static final int FLIPPED_LAYOUT_INDEX = 1; //status 2 view의 순서

	private static final LogObject LOG = new LogObject("njapp");

	Context owner;

	private OnUserSwipeListener onSwipeListener = null;

	protected ViewFlipper lastViewFlippedLayout = null;

	public ListItemSwipeHelper(Context owner, OnUserSwipeListener onSwipeListener) {
		this.owner = owner;
		this.onSwipeListener = onSwipeListener;
	}

	/**
	 * ViewFlipper인 view를 리턴한다.
	 * 
	 * @param v
	 *            findviewbyid로 가져올 container view가 vf가 아닐 경우 parent를 타고 올라가서 가장 가까운 vf view
	 *            container를 리턴한다.
	 * @return swipe할 view의 container view vf
	 */
	ViewFlipper getViewFlipper(View v) {
		// Walks up the parent chain recursively, so a touch on any descendant finds its row's
		// flipper; it returns null once a null parent is reached.
		if (v == null)
			return null;

		if (v instanceof ViewFlipper)
			return (ViewFlipper) v;
		else
			return getViewFlipper((View) v.getParent());

	}

	/**
	 * 최근 flip된(숨겨진 button layout을 보여준) ViewFlipper
	 * 
	 */
	public ViewFlipper getLastViewFlippedLayout() {
		return lastViewFlippedLayout;
	}

	/**
	 * 최근 flip된(숨겨진 button layout을 보여준) view를 원래상태(button layout이 숨겨진 item view상태)로 reset한다.
	 * 
	 */
	public void clearLastFlippedLayout() {
		// The listener is told even when no row is remembered, in which case it receives null.
		if(onSwipeListener != null)
			onSwipeListener.onClearLastSwipe(lastViewFlippedLayout);
		
		if (lastViewFlippedLayout != null && lastViewFlippedLayout.getDisplayedChild() != NORMAL_LAYOUT_INDEX) {
			lastViewFlippedLayout.setDisplayedChild(NORMAL_LAYOUT_INDEX);
			// The reference is dropped only when a reset happens here; a remembered row already at
			// index 0 stays remembered.
			lastViewFlippedLayout = null;
		}
	}

	public void setToLeftAnim(ViewFlipper vf) {
		vf.setInAnimation(owner, R.anim.slide_left_in);
		vf.setOutAnimation(owner, R.anim.slide_left_out);
	}

	public void setToRightAnim(ViewFlipper vf) {
		vf.setInAnimation(owner, R.anim.slide_right_in);
		vf.setOutAnimation(owner, R.anim.slide_right_out);
	}

	public void setNoAnim(ViewFlipper vf) {
		vf.setInAnimation(null);
		vf.setOutAnimation(null);
	}

	/**
	 * flip(기본버튼 레이아웃에서 숨겨진 버튼 레이아웃을 보여준다) 시켜주는 함수
	 * 
	 */
	public void toggleViewFlipper(View view) {
		ViewFlipper vf = getViewFlipper(view);

		if (vf == null) {
			return;
		}

		// A normal row slides left to reveal its buttons, and a flipped row slides right back.
		if (vf.getDisplayedChild() == NORMAL_LAYOUT_INDEX) {
			toggleViewFlipper(vf, true);
		} else {
			toggleViewFlipper(vf, false);
		}
	}

	public void toggleViewFlipper(View view, boolean toLeft) {
		ViewFlipper vf = getViewFlipper(view);

		if (vf == null) {
			return;
		}

		if (true == toLeft)
			setToLeftAnim(vf);
		else
			setToRightAnim(vf);

		setToggleViewFlipper(vf);
	}

	private void setToggleViewFlipper(ViewFlipper vf) {
		// Resets any other open row first, so at most one row shows its buttons.
		if (!vf.equals(lastViewFlippedLayout)) {
			//clear last swiped item
			clearLastFlippedLayout();
		}

		if(onSwipeListener != null)
			onSwipeListener.onPreSwiped(vf);

		int toLayoutIndex = NORMAL_LAYOUT_INDEX;
		if (vf.getDisplayedChild() == NORMAL_LAYOUT_INDEX)
			toLayoutIndex = FLIPPED_LAYOUT_INDEX;

		setViewFlipper(vf, toLayoutIndex);

		if(onSwipeListener != null)
			onSwipeListener.onPostSwiped(vf);
	}

	public void setViewFlipper(ViewFlipper vf, int toLayoutIndex) {

		switch (toLayoutIndex) {
		case NORMAL_LAYOUT_INDEX:
			vf.setDisplayedChild(NORMAL_LAYOUT_INDEX);

			if (true == vf.equals(lastViewFlippedLayout))
				lastViewFlippedLayout = null;

			break;
		case FLIPPED_LAYOUT_INDEX:
			View itemLayout = vf.getChildAt(NORMAL_LAYOUT_INDEX);
			View btnLayout = vf.getChildAt(FLIPPED_LAYOUT_INDEX);
			// Makes the button view at least as tall as the item view so the row keeps its height
			// while flipped; an item view that has not been measured yet gives 0.
			btnLayout.setMinimumHeight(itemLayout.getMeasuredHeight());

			vf.setDisplayedChild(FLIPPED_LAYOUT_INDEX);

			lastViewFlippedLayout = vf;

			break;
		default:
			break;
		}

	}

	public static void registerOnTouchListenerWithReflection(Object holder, View.OnTouchListener onTouchListener) {
		// Only fields declared by the holder's own class are scanned, not inherited ones.
		// setAccessible lets private fields be read. A null field fails the instanceof check and
		// is skipped.
		Field[] fields = holder.getClass().getDeclaredFields();
		AccessibleObject.setAccessible(fields, true);
		for (Field field : fields) {
			Object fieldValue;
			try {
				fieldValue = field.get(holder);
				if (fieldValue instanceof View) {
					((View) fieldValue).setOnTouchListener(onTouchListener);
				}
			} catch (IllegalAccessException e) {
				// A field that cannot be read is logged and skipped, so the remaining fields still
				// get the listener.
				LOG.error("", e);
			}
		}
	}
	
	public static interface OnUserSwipeListener {
		public void onPreSwiped(ViewFlipper swipedView);
		public void onPostSwiped(ViewFlipper swipedView);
		public void onClearLastSwipe(ViewFlipper clearedView);
	}
}
