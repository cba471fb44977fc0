/*
 * Turns an image button into a two-position slider that picks between single and continuous shots.
 * The button follows half of a horizontal drag. On release, a background thread posts 50 ms ticks
 * to the main-thread handler, and each tick pushes the button toward whichever half holds its
 * center until it hits an end. Every position change goes through moveButtonX, which clamps the
 * position, lays out the button, recomputes the shot type and informs the status listener. A touch
 * that never moves 10 px counts as a click and is reported after release. A bounce animation
 * swings the button out from the left end with shrinking peaks.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.common.helper.ViewPagerHelper;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.camera.R;

public class SlidableCameraButton extends FrameLayout implements Rotatable {

	public interface OnButtonStatusChangedListener {
		void OnButtonPositionChanged();
		void onButtonStatusChanged();
	}
	
	public interface OnClickCameraButtonListener {
		void onClickSingleShot();
		void onClickContinuousShot();
	}

	OnButtonStatusChangedListener onButtonStatusChangedListener;
	OnClickCameraButtonListener onClickButtonListener;
	final static LogObject LOG = new LogObject("njapp");
	RotatableImageButton button;
	
	private static final float DEFAULT_ACCEL = 0.2f;
	
	public SlidableCameraButton(Context context, AttributeSet attrs) {
		super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_slidable_button_layout, this);
        initButtonIfNotInited();
	}

	private void initButtonIfNotInited() {
        if ( button == null ){
        	try {
	        	button = (RotatableImageButton)findViewById(R.id.camera_button);
	        	button.setOnTouchListener( touchListener );
	        	
	        	// Posted so the hit rect is read after the button has been laid out. The touch
	        	// area then grows by 100 px on every side, e.g. a button spanning 0..80 accepts
	        	// touches from -100 to 180.
	        	post(new Runnable() {
	
					@Override
					public void run() {
			        	Rect deleteRect = new Rect();
			            button.getHitRect(deleteRect);
			            deleteRect.top -= 100;
			            deleteRect.left -= 100;
			            deleteRect.right += 100;
			            deleteRect.bottom += 100;
			            				            
			            TouchDelegate touchDelegate = new TouchDelegate(deleteRect, button);
			            
			            setTouchDelegate(touchDelegate);
					}
	        		
	        	});
	        	
        	} catch(Exception e) {
        		// If the layout lacks a RotatableImageButton with this id, the failure is only
        		// logged and button stays null, so moveButtonX returns early.
        		LOG.warn(e);
        	}
        }
	}
	
	public RotatableImageButton getButton(){
		return button;
	}
	
	/**
	 * xOrg is the x of ACTION_DOWN, xPrev and tPrev are the x and time of the last event that was
	 * not skipped as too small, and left is the button's left edge at ACTION_DOWN.
	 */
	float xOrg;
	float xPrev;
	int left;
	final int leftOffset = 0;

	long tPrev;
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Each event goes to ViewPagerHelper.disableViewPager first, then to onTouchEx, which
			// always returns true.
			ViewPagerHelper.disableViewPager(v, event);
			
			return onTouchEx(event);
		}
		
	};
	
	boolean onTouchEx(MotionEvent event) {
		float x = event.getX();
		long t = System.currentTimeMillis();
		
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			cancelBounceAnimation();
			stopTimer();
			
			startClick();
			xOrg = x;
			left = button.getLeft();
			
			break;
		case MotionEvent.ACTION_MOVE:

			stopTimer();
			// Moves under 10 px return before xPrev and tPrev update, so jitter adds up until it
			// reaches 10 px and does not cancel the click.
			if ( Math.abs( x - xPrev ) < 10 )
				return true;
			
			cancelClick();
			
			// Velocity in px per ms since the last recorded event, e.g. 30 px in 15 ms gives 2.0;
			// it seeds the drift after release.
			add = (x - xPrev) / (t - tPrev);
			
			float xMove = x - xOrg;
			// The cast applies before the division, so the button moves half the finger distance:
			// with left 40 and the finger 60 px right of its down point, move is 40 + 30 = 70.
			int move = left + (int)xMove / 2;
			
			moveButtonX( move, true );
			
			break;
		case MotionEvent.ACTION_UP:
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					checkClick();
				}
				
			};
			
			post(runnable);
			
			// Once reserved, cancelClick no longer clears clickStarted, and moveButtonX may now
			// deliver a pending status change.
			clickReserved = true;
			startTimer();
			
			break;
		}
		
		tPrev = t;
		xPrev = x;
				
		return true;		
	}
	
	public void setOnClickCameraButtonListener(OnClickCameraButtonListener listener) {
		onClickButtonListener = listener;
	}

	public void setOnButtonStatusChangedListener(OnButtonStatusChangedListener listener) {
		onButtonStatusChangedListener = listener;
	}
	
	boolean clickStarted;
	boolean clickReserved = false;
	
	/**
	 * Drops the click only while the finger is still down.
	 */
	protected void cancelClick() {
		if ( !clickReserved )
			clickStarted = false;
	}
	/**
	 * Fires only if no move of 10 px or more happened since ACTION_DOWN; the callback follows the
	 * shot type at the moment this runs.
	 */
	protected void checkClick() {
		if ( clickStarted == true && onClickButtonListener != null ) {
			if ( ShotType.ContinuousShot.equals( shotType ) ) {
				onClickButtonListener.onClickContinuousShot();
			} else {
				onClickButtonListener.onClickSingleShot();
			}
		}
	}
	protected void startClick() {
		clickStarted = true;
		clickReserved = false;
	}
	
	/**
	 * The requested left edge before clamping, kept so onLayout can restore it; setShotType stores
	 * Integer.MAX_VALUE here to mean the right end.
	 */
	int lastX = 0;

	void moveButtonX(int left, boolean fromUser) {
		if ( button == null )
			return;
		
		LOG.debug("moveButtonX " + left);

		lastX = left;
		
		int x = left;
		
		int width = button.getWidth();
		int widthParent = getWidth();
		int height = button.getHeight();
		
		// Clamps to [0, leftMax], and reaching either end stops the drift timer. With parent 300
		// and button 100, leftMax is 200, so a request of 250 is laid out at 200.
		int leftMax = widthParent - width - leftOffset;
		if ( x <= 0 ) {
			stopTimer();
			x = 0;
		} else if ( leftMax <= x ) {
			stopTimer();
			x = leftMax;
		}
		
		int top = button.getTop();
		int bottom = top + height;
		int right = x + width;
		
		button.layout(x, top, right, bottom);
		
		updateShotType(fromUser);
		if(null != onButtonStatusChangedListener) {
			onButtonStatusChangedListener.OnButtonPositionChanged();
		}
		
		// A user-made shot-type change waits in needToNotifyFlag and is announced by the first
		// move after ACTION_UP, such as a drift tick.
		if ( needToNotifyFlag && clickReserved ) {
			needToNotifyFlag = false;
			if(null != onButtonStatusChangedListener) {
				onButtonStatusChangedListener.onButtonStatusChanged();
			}
		}
	}
	
	private boolean needToNotifyFlag;
	
	/**
	 * A center left of the parent's middle means single shot, otherwise continuous: with parent
	 * 300 and a 100-wide button at left 100, the center is 150, which is not below 150, so the
	 * shot is continuous.
	 */
	private void updateShotType(boolean fromUser) {
		int left = button.getLeft();
		int width = button.getWidth();
		int widthParent = getWidth();

		int centerParent = widthParent / 2;
		
		int center = left + width / 2;
		
		ShotType newShotType;
		if ( center < centerParent ) {
			newShotType = ShotType.SingleShot;
		} else {
			newShotType = ShotType.ContinuousShot;			
		}
		
		LOG.debug("updateShotType " + newShotType);
		
		if ( shotType.equals( newShotType ) == false ) {
			shotType = newShotType;
			button.setImageDrawable(shotType.getDrawable(getContext()));
			// Only a user-driven change arms the notification; a programmatic change clears one
			// still pending.
			needToNotifyFlag = fromUser && onButtonStatusChangedListener != null;
		}
	}
	
	ShotType shotType = ShotType.SingleShot;

	public void setShotType(ShotType shotType) {
		if(shotType == null) {
			shotType = ShotType.SingleShot;
		}
		
		LOG.debug("SlidableCameraButton.setShotType " + shotType);
		
		// moveButtonX clamps Integer.MAX_VALUE to the right end; the move is posted so that widths
		// are known by then.
		final int x = ShotType.ContinuousShot.equals(shotType) ? Integer.MAX_VALUE : 0;
		lastX = x;
		
		post(new Runnable() {
			@Override
			public void run() {
				moveButtonX(x, false);
			}
		});
	}
	
	public ShotType getShotType() {
		return this.shotType;
	}

	
	Thread thread;
	
	void startTimer() {
		stopTimer();
		
		thread = new Thread(runnableTimer);
		thread.start();
	}
	
	final static long ANIMATION_INTERVAL = 50;
	final static float ACCELE = 0.05f;
	Runnable runnableOnTimer = new Runnable() {

		@Override
		public void run() {
			onTimer();
		}
		
	};
	/**
	 * Runs off the main thread and only posts onTimer through handler, which is bound to the
	 * constructing thread's looper. An interrupt during sleep ends the loop.
	 */
	Runnable runnableTimer = new Runnable() {
		
		@Override
		public void run() {
			while(true) {
				try {
					Thread.sleep(ANIMATION_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
				
				handler.post(runnableOnTimer);
			}
		}
	};
	
	final static int POST_DELAY = 300;
	
	/**
	 * Each tick adds 0.05 px/ms toward the side holding the center, then moves by add × 50 ms.
	 * Starting from add 0 right of center, the first tick moves (int)2.5 = 2 px and the second 5
	 * px.
	 */
	void onTimer() {
		
		int left = button.getLeft();
		int width = button.getWidth();
		int widthParent = getWidth();

		int centerParent = widthParent / 2;
		
		int center = left + width / 2;
		
		if ( center < centerParent ) {
			add -= ACCELE;
		} else {
			add += ACCELE;
		}

		int move = (int)(add * ANIMATION_INTERVAL);
		int leftNew = left + move;
		
		moveButtonX(leftNew, true);
	}
	
	void stopTimer() {
		if ( thread != null ) {
			thread.interrupt();
			thread = null;
		}
	}
	
	float add;
	Handler handler = new Handler();
	
	@Override
	public void setEnabled(boolean enable) {
		button.setEnabled( enable );
		super.setEnabled(enable);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// super.onLayout places the button by its layout params, so the last requested position is
		// applied again afterward.
		moveButtonX(lastX, false);
	}
	
	@Override
	public void setOrientation(int orientation, boolean animation) {
		this.button.setOrientation(orientation, animation);
	}

	// animation
	public void startBounceAnimation() {
		cancelBounceAnimation();
		
        remainedBounceCount = START_BOUNCE_COUNT;
        int leftMax = getLeftMax();
        // Peaks start at 3/5 of the full travel and shrink by 3/5 after each return to 0, e.g.
        // leftMax 500 gives 300, 180, 108, 64 and 38.
        leftMaxForAnimation = leftMax * 3 / START_BOUNCE_COUNT;
		accel = DEFAULT_ACCEL;
		
		moveButtonX(0, false);
		button.postDelayed(runnableForBounce, ANIMATION_INTERVAL);
	}
	
	private void cancelBounceAnimation() {
		button.removeCallbacks(runnableForBounce);
	}
	
	private int getLeftMax() {
		int buttonWidth = button.getWidth();
        int totalWidth = getWidth();
		return totalWidth - buttonWidth - leftOffset;
	}
	
	Runnable runnableForBounce = new Runnable() {
		@Override
		public void run() {
			onAnimationTimer();
		}
	};
	
	private static final int START_BOUNCE_COUNT = 5;

	private int remainedBounceCount = START_BOUNCE_COUNT;
	
	private float accel = DEFAULT_ACCEL;
	private float speed = 0;
	private int leftMaxForAnimation;
	
	/**
	 * Speed grows by accel every 50 ms tick, so the first ticks move 10, 20 and 30 px. At the
	 * peak, accel flips to pull the button back; at 0, speed resets, one bounce is counted and the
	 * peak lowers. fromUser is false, so the shot type can change without a status notification.
	 */
	void onAnimationTimer() {
		int left = button.getLeft();

		speed += accel;

		int move = (int)(speed * ANIMATION_INTERVAL);
		int leftNew = left + move;
		
		leftNew = Math.max(0, Math.min(leftNew, leftMaxForAnimation));

		moveButtonX(leftNew, false);
		
		//check condition and trigger next animation
		boolean animationComplete = false;
		
		// leftNew > 0 makes a zero peak count as a return to 0 rather than a peak.
		if (leftNew == leftMaxForAnimation && leftNew > 0) {
			accel = -DEFAULT_ACCEL;
		} else if (leftNew == 0) {
			speed = 0;
	        remainedBounceCount--;
	        if (remainedBounceCount <= 0) {
	        	animationComplete = true;
	        } else {
		        accel = DEFAULT_ACCEL;
				leftMaxForAnimation = (leftMaxForAnimation * 3) / START_BOUNCE_COUNT;
	        }
		} 
		
		if (!animationComplete) {
			button.postDelayed(runnableForBounce, ANIMATION_INTERVAL);
		} 
	}
}
