/*
 * Shows a square, magnified view of the photo around a point, with a side 30% of the shorter
 * display side. onDraw shifts the canvas so that (previewX, previewY) lands at the view's center,
 * then draws the source ImageView's drawable through imageMatrix, the stamp and the touch
 * operation view, then a white border. show and hide work through two runnables posted with
 * delays, and each call cancels any pending ones first. When shown under the finger, the view
 * slides in 300 ms to the other top corner, then swaps its RelativeLayout alignment.
 * boundsInScreen records its current corner in parent coordinates.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.camera.R;

public class TouchBeautyPreviewMinimap extends View {

	/** 边长 */
	protected final int minimapLength;
	/** 半边长 */
	protected final float minimapHalfLength;
	
	private int bgColor;
	private Paint borderPaint = new Paint();
	private StampObject stampObject;
	private TouchOperationView touchOperationView;
	private Rect boundsInScreen = new Rect();
	protected float previewX;	// preview center, in screen coord
	protected float previewY;
	protected final Matrix imageMatrix = new Matrix();
	protected ImageView sourceImageView;
	private float fingerX;
	private float fingerY;
	
	public TouchBeautyPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// On a 1080 × 1920 display this gives 324, with a half length of 162.
		this.minimapLength = (int)(Math.min(dm.widthPixels, dm.heightPixels) * 0.3);
		this.minimapHalfLength = (float)minimapLength / 2f;
		// Starts at the top-left corner, matching the initial currentPosition.
		boundsInScreen.set(0, 0, minimapLength, minimapLength);
		
		bgColor = context.getResources().getColor(R.color.camera_photo_bg_color);
		
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		float borderWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_touch_preview_minimap_border);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always reports a minimapLength square.
		setMeasuredDimension(minimapLength, minimapLength);
	}

	public void setSourceImageView(ImageView imageView) {
		this.sourceImageView = imageView;
	}
	
	public void setStampObject(StampObject stampObject) {
		this.stampObject = stampObject;
		if(stampObject != null) {
			// Centers the preview on the stamp's scaled center and shows it at once, since a delay
			// of 0 runs showRunnable directly.
			stampObject.getScaledCenter(tempXY);
			show(tempXY[0], tempXY[1], 0);
		}
	}

	public void setTouchOperationView(TouchOperationView touchOperationView) {
		this.touchOperationView = touchOperationView;
	}

	public void setMatrix(Matrix matrix) {
		imageMatrix.set(matrix);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(bgColor);
		
		if(sourceImageView != null) {
			canvas.save();
			// With previewX 500 and half length 162, the canvas shifts by -338 in x, so x 500
			// lands at 162, the middle of the view.
			canvas.translate(-previewX + minimapHalfLength, -previewY + minimapHalfLength);
			Drawable sourceDrawable = sourceImageView.getDrawable();
			if(sourceDrawable != null) {
				// The inner save limits imageMatrix to the photo; the stamp and touch view get
				// only the translation.
				canvas.save();
				canvas.concat(imageMatrix);
				sourceDrawable.draw(canvas);
				canvas.restore();			
			}
			
			if(stampObject != null)
				stampObject.drawStamp(canvas);
			
			if(touchOperationView != null)
				touchOperationView.draw(canvas);
			
			canvas.restore();
			
			// Drawn after restore, so the border sits on the view's own edges.
			canvas.drawRect(0, 0, minimapLength, minimapLength, borderPaint);
		}
		
	}

	private Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			AlphaAnimationHelper.show(TouchBeautyPreviewMinimap.this, false, true, 300);
		}
		
	};

	private Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			setVisibility(VISIBLE);
			// If the finger set through setFingerPosition lies inside boundsInScreen, the minimap
			// moves to the other corner; the float coordinates are truncated to int.
			if(isTouchOverMinimap((int)fingerX, (int)fingerY)) {
				moveToNextPosition();
			} else {
				invalidate();
			}
			
		}
	};

	private float[] tempXY = new float[2];

	/**
	 * Cancels pending show and hide, then hides after 300 ms, so repeated calls keep pushing the
	 * hide back.
	 */
	public void hide() {
		invalidate();
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 300);
	}
	
	public void hideImmediately() {
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		setVisibility(View.GONE);
	}
	
	/**
	 * A delay of -1 while the view is hidden only stores the center. A delay of 0, or a view that
	 * is already visible, runs showRunnable now. A positive delay while hidden posts it after that
	 * delay. Any positive delay first stops a running animation.
	 */
	public void show(float screenX, float screenY, long firstShowDelay) {
		this.previewX = screenX;
		this.previewY = screenY;
		
		if(firstShowDelay != -1 || getVisibility() == View.VISIBLE) {
			if(firstShowDelay > 0) {
				clearAnimation(); // animation を abort する
			}
			
			removeCallbacks(showRunnable);
			removeCallbacks(hideRunnable);

			if(firstShowDelay == 0 || getVisibility() == View.VISIBLE)
				showRunnable.run();
			else
				postDelayed(showRunnable, firstShowDelay);
		}
		
	}
	
	public void setFingerPosition(float x, float y) {
		fingerX = x;
		fingerY = y;
	}
	
	private boolean isTouchOverMinimap(int x, int y) {
		return boundsInScreen.contains(x, y);
	}
	
	enum Position {
		TOP_LEFT,
		TOP_RIGHT,
	}
	
	private Position currentPosition = Position.TOP_LEFT;
	
	public void moveToNextPosition() { 
		// bAnimationing is true from onAnimationStart to onAnimationEnd, so calls made while the
		// slide runs are dropped.
		if(bAnimationing) // 避免连续多次移动.
			return; 
		
		View parent = (View) getParent();
		float start = 0f;
		float end = 0f;
		if(currentPosition == Position.TOP_LEFT) {
			start = 0f;
			// From the left the slide goes right by the parent width minus the minimap width: 1080
			// − 324 = 756.
			end = parent.getWidth() - boundsInScreen.width();
		} else if(currentPosition == Position.TOP_RIGHT) {
			start = 0f;
			end = - (float)(parent.getWidth() - boundsInScreen.width());
		}
		
		TranslateAnimation transAnim = new TranslateAnimation(start, end, 0f, 0f);
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(transAnim);
		animSet.setDuration(300);
		
		animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bAnimationing = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	// The layout change moves the view to the corner where the slide ended, and
            	// clearAnimation then removes the translation so the offset is not applied twice.
            	animation.setAnimationListener(null);
            	if(currentPosition == Position.TOP_LEFT)
            		moveToRight();
            	else if(currentPosition == Position.TOP_RIGHT)
            		moveToLeft();
            	
            	clearAnimation();
            	
                bAnimationing = false;
            }
		});
		startAnimation(animSet);
	}
	
	private volatile boolean bAnimationing = false;
	
	private void moveToLeft() {
		// New params carry only this size and one alignment rule, replacing any earlier rules.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		setLayoutParams(params);
		setBoundsInScreen(Position.TOP_LEFT);
	}
	
	private void moveToRight() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boundsInScreen.width(), boundsInScreen.height());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(params);
		setBoundsInScreen(Position.TOP_RIGHT);
	}
	
	/**
	 * Reads the parent's current width: with 1080 and a side of 324, TOP_RIGHT gives (756, 0,
	 * 1080, 324).
	 */
	private void setBoundsInScreen(Position position) {
		int width = ((View)getParent()).getWidth();
		switch (position) {
		case TOP_LEFT:
			boundsInScreen.set(0, 0, minimapLength, minimapLength);
			break;
		case TOP_RIGHT:
			boundsInScreen.set(width - minimapLength, 0, width, minimapLength);
			break;
		}
		currentPosition = position;
	}
}
