package jp.quatenex.common.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.quatenex.common.android.widget.imageview.touch.TouchImageView;

/**
 * A ViewPager whose current page holds a zoomable TouchImageView: touches go to that image first
 * and the pager only pages while the image does not use the gesture (not dragging inside a zoomed
 * image, not pinching). Single and double taps are reported to the image and to the listener.
 */
public class ViewPagerEx extends ViewPager {

	public static interface OnViewPagerExListener {
		public void onSingleTapConfirmed();
		public void onDoubleTap();
	}

	private TouchImageView currentTouchImageView;
	private OnViewPagerExListener onViewPagerExListener;
	private final GestureDetector gestureDetector;
	private boolean imageConsumed = false;

	public ViewPagerEx(Context context) {
		this(context, null);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (currentTouchImageView != null) {
					currentTouchImageView.callOnSingleTapConfirmed(e);
				}
				if (onViewPagerExListener != null) {
					onViewPagerExListener.onSingleTapConfirmed();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (currentTouchImageView != null) {
					currentTouchImageView.callOnDoubleTap(e);
				}
				if (onViewPagerExListener != null) {
					onViewPagerExListener.onDoubleTap();
				}
				return true;
			}
		});
	}

	public void setOnViewPagerExListener(OnViewPagerExListener onViewPagerExListener) {
		this.onViewPagerExListener = onViewPagerExListener;
	}

	public void setCurrentTouchImageView(TouchImageView touchImageView) {
		this.currentTouchImageView = touchImageView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		if (currentTouchImageView != null) {
			// the image view gets the gesture in pager coordinates; it follows the current page
			imageConsumed = currentTouchImageView.callOnTouch(ev);
		} else {
			imageConsumed = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (imageConsumed) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (imageConsumed) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
