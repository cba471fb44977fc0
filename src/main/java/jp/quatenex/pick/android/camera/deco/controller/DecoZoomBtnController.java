/*
 * Drives the zoom in and zoom out buttons over the deco image, plus a scale text that shows
 * briefly. A tap snaps the ScreenZoomable scale to steps of 0.5. A long press, detected by one
 * LongPressChecker per button, starts a Handler loop that changes the scale by 0.1 every 30 ms
 * until the press ends or the scale reaches 1.0 or 4.0. By default the layout is inflated from a
 * ViewStub on the first show call. The owner calls onScaleChanged on outside scale changes so
 * button states and the text stay in sync.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.pick.android.camera.common.helper.LongPressChecker;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenZoomable;
import jp.quatenex.pick.android.camera.deco.util.DecoMotionDispatcher;
import jp.quatenex.pick.android.camera.deco.widget.AvoidingDecoMotionLayout;
import jp.quatenex.pick.camera.R;

/**
 * 데코꾸미기시 확대축소버튼 컨트롤
 * 
 */
public class DecoZoomBtnController {
	/**
	 * Handler message codes: one hides the scale text, the other runs a single long-press zoom
	 * step.
	 */
	private static final int MSG_HIDE_ZOOM_DISPLAY_VIEW = 0;
	private static final int MSG_ZOOM_BTN_REPEAT = 1;
	
	private static final String KEY_IS_ZOOM_IN = "isZoomIn";
	
	/**
	 * Tap step size: taps land on multiples of this value, such as 1.0, 1.5 and 2.0.
	 */
	private static final float CLICK_ZOOM_TOLERANCE = 0.5f;
	
	/**
	 * 롱클릭시 확대/축소 한 번에 변하는 비율
	 */
	private static final float LONG_CLICK_ZOOM_TOLERANCE = 0.1f;
	
	private Activity owner;
	private ScreenZoomable screenZoomable;
	
	/**
	 * 확대축소 Level(alpha) : ex) x1.5
	 */
	private TextView decoZoomDisplayView;
	
	/** 확대/축소 버튼 레이아웃 */
	private View zoomBtnLayout;
	private ImageButton zoomOutBtn;
	private ImageButton zoomInBtn;
	private View decoZoomOverlayLayout;
	
	private DecoMotionDispatcher decoMotionDispatcher;
	
	/**
	 * 레이아웃을 ViewStub에서 inflate하여 초기화했는지 여부
	 */
	private boolean inited = false;

	/**
	 * Defaults to lazy init, so the views stay null until showDecoZoomLayout or showZoomBtn runs
	 * lazyInit.
	 */
	public DecoZoomBtnController(final Activity owner, final ScreenZoomable screenZoomable, final DecoMotionDispatcher decoMotionDispatcher) {
		this(owner, screenZoomable, decoMotionDispatcher, true);
	}
	
	/**
	 * With isLazyInitLayout false, init runs at once without inflating the stub, so the overlay
	 * views must already be in the owner's hierarchy.
	 */
	public DecoZoomBtnController(final Activity owner, final ScreenZoomable screenZoomable, final DecoMotionDispatcher decoMotionDispatcher, final boolean isLazyInitLayout) {
		this.owner = owner;
		this.screenZoomable = screenZoomable;
		this.decoMotionDispatcher = decoMotionDispatcher;
		if(!isLazyInitLayout) {
			init();
		}
	}
	
	/**
	 * decoImage 사이즈가 바뀌었을때 호출해야한다.
	 * @param scale 확대 비율(decoZoomDisplayView 에 현재 확대값을 표시하기위해)
	 * @param silent : true: 무시 false:alpha값 업데이트
	 */
	public void onScaleChanged(final float scale, final boolean silent) {
		if (!silent) {
			updateDecoZoomDisplayView(scale);
		}
		// Button states are updated even when silent, so a scale change that reaches a bound still
		// disables the matching button.
		setZoomBtnEnabled(scale);
	}
	
	private void lazyInit() {
		// After inflate() the ViewStub is removed from the hierarchy, so this flag keeps a second
		// call from looking it up again.
		if(!inited) {
			ViewStub viewStub = (ViewStub) owner.findViewById(R.id.deco_zoom_overlay_layout_stub);
			viewStub.inflate();
			init();
		}
	}
	
	private void init() {
		inited = true;
		
		// Common UI Create
		decoZoomOverlayLayout = owner.findViewById(R.id.deco_zoom_overlay_layout_inflated_id);
		
		final View imageParentView = owner.findViewById(R.id.picture_image_parent);
		// The overlay copies the width and height of the image parent so both cover the same area.
		// The cast requires the parent's layout params to be MarginLayoutParams.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageParentView.getLayoutParams();
		decoZoomOverlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width, lp.height));
		if (decoMotionDispatcher != null) {
			// The cast requires the inflated overlay to be an AvoidingDecoMotionLayout.
			decoMotionDispatcher.addListener((AvoidingDecoMotionLayout) decoZoomOverlayLayout);
		}
		decoZoomDisplayView = (TextView) owner.findViewById(R.id.deco_zoom_display_view);
		
		// The listener fields are set when the controller is constructed, before init runs, so the
		// checkers never receive null listeners.
		this.zoomOutLongPressChecker = new LongPressChecker(owner, this.zoomOutLongPressListener);
		this.zoomInLongPressChecker = new LongPressChecker(owner, this.zoomInLongPressListener);
		
		zoomBtnLayout = owner.findViewById(R.id.deco_zoom_btn_layout);
		// The buttons are looked up inside the overlay, while zoomBtnLayout is looked up from the
		// whole activity.
		zoomOutBtn = (ImageButton) decoZoomOverlayLayout.findViewById(R.id.deco_zoom_out_btn);
		zoomOutBtn.setOnClickListener(clickListener);
		zoomOutBtn.setOnTouchListener(touchListener);
		
		zoomInBtn = (ImageButton) decoZoomOverlayLayout.findViewById(R.id.deco_zoom_in_btn);
		zoomInBtn.setOnClickListener(clickListener);
		zoomInBtn.setOnTouchListener(touchListener);
		
		// 현재 데코이미지의 확대/축소 비율에 따라, 컨트롤 버튼을 enabled 시킨다.
		setZoomBtnEnabled(screenZoomable.getScale());
	}
	
	public void onResume() {
		// Clears a flag a long press may have left set, so the first tap after resuming is not
		// swallowed.
		ignoreClickEvent = false;
	}
	
	public void onPause() {
		// Stops any repeat loop: repeatZoomAction checks isLongPress, and the hide call also
		// removes queued repeat messages.
		isLongPress = false;
		hideZommDisplayViewWithOutAnimation();
	}
	
	public void bringToFront() {
		bringToFront(true);
	}
	
	/**
	 * 뷰를 항상 먼저 보이게 한다.
	 */
	public void bringToFront(boolean hideDispView) {
		// Ends any running long-press repeat before the overlay is reordered.
		isLongPress = false;
		decoZoomOverlayLayout.bringToFront();
		if (hideDispView) {
			hideZommDisplayViewWithOutAnimation();
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// do nothing
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// do nothing
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		/**
		 * LongClick으로 확대/축소 하기위해서 touch, longtouch(long click), untouch 상태들을 잡아서 repeat하도록 구성한다.
		 */
		public boolean onTouch(final View v, MotionEvent event) {
			// Masking keeps only the action code, so pointer-index bits in multi-touch events
			// cannot hide a DOWN or UP.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// A new DOWN or a lift ends any repeat. Only the long-press listeners set this
				// flag back to true.
				DecoZoomBtnController.this.isLongPress = false;
				break;
			}
			boolean isZoomIn = (v == zoomInBtn);
			if (isZoomIn) {
				// zoom in
				
				zoomInLongPressChecker.onTouch(v, event);
			} else {
				// zoom out
				zoomOutLongPressChecker.onTouch(v, event);
			}
			
			// Returning false lets the button handle the event as well, so its pressed state and
			// onClick still happen.
			return false;
		}
	};
	private boolean ignoreClickEvent = false;

	// //////////////////////////////////////////
	// Action of Click Buttons
	// //////////////////////////////////////////
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// A long press still produces a click on release. This swallows that one click, so a
			// 0.5 jump does not follow the repeated zoom.
			if (ignoreClickEvent) {
				ignoreClickEvent = false;
				return;
			}
			
			boolean isZoomIn = (v == zoomInBtn);
			
			float tolerance = 0f;
			if (isZoomIn) {
				tolerance = CLICK_ZOOM_TOLERANCE;
			} else {
				tolerance = -CLICK_ZOOM_TOLERANCE;
			}
			
			// 현재 배율을 tolerance 단위의 배율로 맞춘다.
			final float currentScale = screenZoomable.getScale();
			final float absTolerance = Math.abs(tolerance);
			// Example at scale 1.3: quotient 2, floor 1.0, diff 0.3. Zoom in gives 1.5 and zoom
			// out gives 1.0. At 1.5 the diff is 0, so zoom in gives 2.0 and zoom out gives 1.0.
			final int quotient = (int) (currentScale / absTolerance);
			final float targetFloorScale = quotient * absTolerance;
			final float diffBetweenScales = currentScale - targetFloorScale;
			
			// 확대시에는 항상 한 단계 위로, 축소시에는 이미 단위 배율에 있을 때만 한 단계 아래로 이동한다.
			float targetScale = targetFloorScale;
			// For a positive scale, truncation keeps the diff at zero or above, so zoom in always
			// adds one step to the floor.
			if (isZoomIn && diffBetweenScales >= 0) {
				targetScale += tolerance;
			} else if (!isZoomIn && diffBetweenScales == 0) {
				targetScale += tolerance;
			}
			
			// The target is not clamped here. setZoomBtnEnabled then disables whichever button
			// faces a bound the target has reached.
			screenZoomable.zoomImmediately(targetScale);
			
			// Controller Buttons Status Settings
			setZoomBtnEnabled(targetScale);

			updateDecoZoomDisplayView(targetScale);
			// The listener given to setOnClickListener is called after the zoom, and only for
			// clicks that were not swallowed.
			if (clickListener2 != null) {
				clickListener2.onClick(v);
			}
		}
	};

	private View.OnClickListener clickListener2;

	// //////////////////////////////////////////
	// Action of LongTouch Buttons
	// //////////////////////////////////////////
	private boolean isLongPress = false;
	private LongPressChecker zoomInLongPressChecker;
	private LongPressChecker.LongPressListener zoomOutLongPressListener = new LongPressChecker.LongPressListener() {
		public void onLongPress(View v, MotionEvent event) {
			// Sets both flags before the first step: isLongPress lets the loop continue, and
			// ignoreClickEvent swallows the click that follows on release.
			DecoZoomBtnController.this.ignoreClickEvent = true;
			DecoZoomBtnController.this.isLongPress = true;
			sendLongPressMsg(false);
		}
	};

	private LongPressChecker.LongPressListener zoomInLongPressListener = new LongPressChecker.LongPressListener() {
		public void onLongPress(View v, MotionEvent event) {
			DecoZoomBtnController.this.ignoreClickEvent = true;
			DecoZoomBtnController.this.isLongPress = true;
			sendLongPressMsg(true);
		}
	};
	private LongPressChecker zoomOutLongPressChecker;
	

	// //////////////////////////////////////////
	// for displaying scale text on 'deco_zoom_display_view'
	// //////////////////////////////////////////
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_HIDE_ZOOM_DISPLAY_VIEW:
				hideZoomDisplayView();
				break;
			case MSG_ZOOM_BTN_REPEAT:
				// The direction comes from the bundle, and a missing value defaults to false,
				// which means zoom out.
				boolean isZoomIn = msg.getData().getBoolean(KEY_IS_ZOOM_IN, false);
				repeatZoomAction(isZoomIn);
			}
		};
	};

	private void sendLongPressMsg(boolean isZoomIn) {
		// Removes any queued step so only one loop runs, for example when a press on one button
		// follows a press on the other. The first step is sent immediately, and repeatZoomAction
		// spaces later steps 30 ms apart.
		handler.removeMessages(MSG_ZOOM_BTN_REPEAT);

		Message msg = handler.obtainMessage();
		msg.what = MSG_ZOOM_BTN_REPEAT;
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_IS_ZOOM_IN, isZoomIn);
		msg.setData(bundle);

		handler.sendMessage(msg);
	}

	/**
	 * 현재 데코이미지의 확대/축소 비율에 따라, 컨트롤 버튼을 enabled 시킨다.
	 */
	private void setZoomBtnEnabled(final float scale) {
		// The lower bound is the ScreenZoomable's preserved minimum and the upper bound is fixed
		// at 4.0. Reaching either bound also clears both long-press flags, which stops the repeat
		// loop and lets the next tap through.
		if (scale <= screenZoomable.getPreservedMinScale()) {
			// 축소불가
			zoomOutBtn.setPressed(false);
			zoomOutBtn.setEnabled(false);
			zoomInBtn.setEnabled(true);
			ignoreClickEvent = false;
			isLongPress = false;
			
		} else if (scale >= 4.0f) {
			// 확대불가
			zoomInBtn.setPressed(false);
			zoomInBtn.setEnabled(false);
			zoomOutBtn.setEnabled(true);
			ignoreClickEvent = false;
			isLongPress = false;
			
		} else {
			// 양방향 가능
			zoomOutBtn.setEnabled(true);
			zoomInBtn.setEnabled(true);
		}
	}

	private void updateDecoZoomDisplayView(float scale) {
		// Shows the scale with one decimal, such as "x2.0". Each update restarts a 1 s hide timer,
		// so rapid changes keep the text visible.
		if (scale >= screenZoomable.getPreservedMinScale()) {
			// 최소 가능 사이즈보다 작으면 디스플레이를 갱신하지 않도록 한다.
			String scaleText = String.format("x%.1f", scale);
			decoZoomDisplayView.setVisibility(View.VISIBLE);
			decoZoomDisplayView.setText(scaleText);

			handler.removeMessages(MSG_HIDE_ZOOM_DISPLAY_VIEW);
			handler.sendEmptyMessageDelayed(MSG_HIDE_ZOOM_DISPLAY_VIEW, 1000);
			
		} else if (!screenZoomable.getPreservedMinScaleAppliedFlag()) {
			if (scale < screenZoomable.getPreservedMinScale()) {
				// 마지막 축소 였을 경우, 최소치로 지정된 것으로 한다.
				String scaleText = String.format("x%.1f", screenZoomable.getPreservedMinScale());
				decoZoomDisplayView.setVisibility(View.VISIBLE);
				decoZoomDisplayView.setText(scaleText);
			}
			
			handler.removeMessages(MSG_HIDE_ZOOM_DISPLAY_VIEW);
			handler.sendEmptyMessageDelayed(MSG_HIDE_ZOOM_DISPLAY_VIEW, 1000);
		}
	}

	public void hideZommDisplayViewWithOutAnimation() {
		// Cancels both the pending hide and any queued repeat, so this call also stops a
		// long-press loop.
		handler.removeMessages(MSG_HIDE_ZOOM_DISPLAY_VIEW);
		handler.removeMessages(MSG_ZOOM_BTN_REPEAT);
		// The null check covers calls made before lazy init has created the views.
		if (decoZoomDisplayView != null) {
			decoZoomDisplayView.clearAnimation();
			decoZoomDisplayView.setVisibility(View.GONE);
		}
	}

	private void hideZoomDisplayView() {
		// The text fades from 1 to 0 over 300 ms, and the view is set to GONE at the same time.
		AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
		alphaAnim.setDuration(300);
		alphaAnim.setZAdjustment(Animation.ZORDER_TOP);
		decoZoomDisplayView.startAnimation(alphaAnim);
		decoZoomDisplayView.setVisibility(View.GONE);
	}
	
	/**
	 * 롱프레스 중인 동안 확대/축소를 반복한다.
	 * @param isZoomIn 확대이면 true, 축소이면 false
	 */
	private void repeatZoomAction(boolean isZoomIn) {
		// 터치 down/up 으로 롱프레스가 끝났으면 더 이상 반복하지 않는다.
		if (isLongPress) {
			
			
			// Steps ±0.1 from the live scale. Example: zooming in from 3.95 gives 4.05, which is
			// clamped to 4.0 and ends the loop. The lower clamp is a fixed 1.0, not the preserved
			// minimum.
			float tolerance = LONG_CLICK_ZOOM_TOLERANCE;
			if (!isZoomIn) {
				tolerance = -LONG_CLICK_ZOOM_TOLERANCE;
			}
			float targetScale = screenZoomable.getScale() + tolerance;
			boolean reserveRepeat = true;
			if (targetScale < 1.0f) {
				targetScale = 1.0f;
				reserveRepeat = false;
				
			} else if (targetScale > 4.0f) {
				targetScale = 4.0f;
				reserveRepeat = false;
			}
			screenZoomable.zoomImmediately(targetScale);
			
			updateDecoZoomDisplayView(targetScale);
			
			// The next step is queued only inside the bounds. Each step checks isLongPress again,
			// so ending the press stops the loop at the next message.
			if (reserveRepeat) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_ZOOM_BTN_REPEAT;
				
				Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_IS_ZOOM_IN, isZoomIn);
				msg.setData(bundle);
				
				// 30ms 간격으로 반복
				handler.sendMessageDelayed(msg, 30);
			}
		}
	}

	public void showDecoZoomLayout() {
		// Runs lazyInit before touching the overlay, so this method and showZoomBtn are the calls
		// that create the views.
		lazyInit();
		decoZoomOverlayLayout.setVisibility(View.VISIBLE);
		decoZoomOverlayLayout.bringToFront();
	}

	public void hideDecoZoomLayout() {
		// The null check lets a hide run before any show has created the views.
		if(decoZoomOverlayLayout != null) {
			decoZoomOverlayLayout.setVisibility(View.GONE);
		}
	}
	
	public void showZoomBtn() {
		lazyInit();
		zoomBtnLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideZoomBtn() {
		if(zoomBtnLayout != null) {
			zoomBtnLayout.setVisibility(View.GONE);
		}
	}
	
	public boolean isShown() {
		return (null!=decoZoomOverlayLayout
				&& decoZoomOverlayLayout.getVisibility()==View.VISIBLE);
	}
	
	public boolean isZoomBtnShown() {
		// Has no null guard, so it requires the layout to have been initialized first.
		return (zoomBtnLayout.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * 좌표(x, y)가 확대-축소 버튼 레이아웃 영역인지 체크한다.
	 */
	public boolean isZoomLayoutArea(int touchXAtScreen, int touchYAtScreen) {
		// 확대 축소 레이아웃의 좌표
		if (decoZoomOverlayLayout.getVisibility() == View.VISIBLE) {
			// getLeft and getTop are relative to the view's parent, so the point matches only when
			// the caller passes coordinates in that parent's frame.
			Rect zoomBtnRect = new Rect(
					zoomBtnLayout.getLeft(),
					zoomBtnLayout.getTop(),
					zoomBtnLayout.getRight(),
					zoomBtnLayout.getBottom());
			if (zoomBtnRect.contains(touchXAtScreen, touchYAtScreen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces any earlier listener, and passing null turns the extra callback off.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.clickListener2 = onClickListener;
	}
}
