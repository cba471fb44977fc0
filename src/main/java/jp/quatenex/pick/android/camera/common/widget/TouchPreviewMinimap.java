/*
 * Draws a square magnified view centred on the last point passed to show(), drawing the source
 * ImageView's drawable through a copied matrix with the TouchOperationView over it. show() stores
 * that centre and either runs showRunnable at once or posts it after a delay. hide() posts a
 * fade-out 300 ms later, and hideImmediately() cancels both runnables and sets GONE. When the
 * point from setFingerPosition falls inside boundsInScreen, showRunnable slides the minimap to the
 * other top corner, then swaps its RelativeLayout rule and bounds.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.deco.beauty.TouchOperationView;

public class TouchPreviewMinimap extends View {

	protected final int minimapLength;
	protected final float minimapHalfLength;
	protected ImageView sourceImageView;
	protected float previewX;
	protected float previewY;
	private float fingerX;
	private float fingerY;

	private int bgColor;
	private Paint borderPaint = new Paint();
	private Rect boundsInScreen = new Rect();

	protected final Matrix imageMatrix = new Matrix();

	private TouchOperationView touchOperationView;

	public TouchPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// Side is 30% of the shorter display side, truncated: a 1080x1920 display gives 324 px.
		minimapLength = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.3);

		minimapHalfLength = minimapLength / 2f;
		// Starts at the parent's top-left corner, matching the default currentPosition of
		// TOP_LEFT.
		boundsInScreen.set(0, 0, minimapLength, minimapLength);

		bgColor = context.getResources().getColor(R.color.camera_photo_bg_color);

		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Style.STROKE);
		final float borderWidth = context.getResources().getDimensionPixelSize(
				R.dimen.beauty_touch_preview_minimap_border);

		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs, so the view is always minimapLength square.
		setMeasuredDimension(minimapLength, minimapLength);
	}
	
	public void setSourceImageView(ImageView imageView) {
		this.sourceImageView = imageView;
	}

	public void setTouchOperationView(TouchOperationView touchOperationView) {
		this.touchOperationView = touchOperationView;
	}

	public void setMatrix(Matrix matrix) {
		// Copies the values, so later changes to the caller's matrix show only after another
		// setMatrix call.
		imageMatrix.set(matrix);
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		canvas.drawColor(bgColor);

		if (sourceImageView != null) {

			canvas.save();			// 시작
			// Shifts content so (previewX, previewY) lands at the centre: with half-length 162 and
			// a preview point of (500, 800), the translation is (-338, -638).
			canvas.translate(-previewX + minimapHalfLength, -previewY + minimapHalfLength);

			Drawable sourceDrawable = sourceImageView.getDrawable();
			if (sourceDrawable != null) {

				canvas.save(); 		// 이미지
				// imageMatrix is applied only inside this inner save block, so touchOperationView
				// below is drawn with the centring shift alone.
				canvas.concat(imageMatrix);
				sourceDrawable.draw(canvas);
				canvas.restore(); 	// 이미지
			}

			if (touchOperationView != null) {

				touchOperationView.draw(canvas);
			}
			canvas.restore(); 	// 시작

			// Drawn after the outer restore, so the border sits on the view's own edges.
			canvas.drawRect(0, 0, minimapLength, minimapLength, borderPaint);
		}
	}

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

	public void show(float screenX, float screenY, long firstShowDelay) {

		previewX = screenX;
		previewY = screenY;

		// A delay of -1 only updates the centre while hidden, and it never makes the minimap
		// appear.
		if (firstShowDelay == -1L && getVisibility() != View.VISIBLE) {
			return;
		}

		// A positive delay cancels any running animation, such as the fade-out, before showing
		// again.
		if (firstShowDelay > 0) {
			clearAnimation();
		}

		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);

		// If it is already visible or the delay is zero, it redraws synchronously; otherwise it
		// waits for the delay.
		if (firstShowDelay == 0L || getVisibility() == View.VISIBLE) {

			showRunnable.run();
		} else {

			postDelayed(showRunnable, firstShowDelay);
		}
	}

	public void setFingerPosition(float x, float y) {
		fingerX = x;
		fingerY = y;
	}

	private Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			
			// 숨기면서 애니메이션...
			AlphaAnimationHelper.show(TouchPreviewMinimap.this, false, true, 300);
		}
	};

	private Runnable showRunnable = new Runnable() {

		@Override
		public void run() {

			setVisibility(View.VISIBLE);

			// boundsInScreen follows the current corner in parent coordinates, so a finger over
			// the minimap moves it out of the way.
			if (isTouchOverMinimap((int) fingerX, (int) fingerY)) {

				moveToNextPosition();
			} else {

				invalidate();
			}
		}
	};

	private boolean isTouchOverMinimap(int x, int y) {
		return boundsInScreen.contains(x, y);
	}

	enum Position {

		TOP_LEFT, TOP_RIGHT
	}

	private Position currentPosition = Position.TOP_LEFT;
	private volatile boolean bAnimationing = false;

	public void moveToNextPosition() {

		// A new slide is refused while one is running.
		if (bAnimationing) {

			return;
		}

		View parent = (View) getParent();
		float startX = 0.0f;
		float toX = 0.0f;

		if (currentPosition == Position.TOP_LEFT) {

			startX = 0.0f;
			// TranslateAnimation offsets are relative to the current layout: a parent 1080 wide
			// with a 324 minimap slides by 756.
			toX = parent.getWidth() - boundsInScreen.width();

		} else if (currentPosition == Position.TOP_RIGHT) {

			startX = 0.0f;
			toX = -(parent.getWidth() - boundsInScreen.width());
		}

		Animation transAnim = new TranslateAnimation(startX, toX, 0.0f, 0.0f);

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

				// The listener is detached before the layout changes, so it cannot run again for
				// this animation.
				animation.setAnimationListener(null);

				if (currentPosition == Position.TOP_LEFT) {

					moveToRight();
				} else if (currentPosition == Position.TOP_RIGHT) {

					moveToLeft();
				}

				// Clearing the animation after the new layout params are set drops the slide
				// offset, so it is not added to the new corner position.
				clearAnimation();

				bAnimationing = false;
			}
		});

		startAnimation(animSet);
	}

	private void moveToLeft() {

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

	private void setBoundsInScreen(Position position) {

		int parentWidth = ((View) getParent()).getWidth();

		switch (position) {
		case TOP_LEFT:
			boundsInScreen.set(0, 0, minimapLength, minimapLength);
			break;

		case TOP_RIGHT:
			// With a parent 1080 wide and a side of 324, the bounds become (756, 0, 1080, 324).
			boundsInScreen.set(parentWidth - minimapLength, 0, parentWidth, minimapLength);
			break;
		}

		currentPosition = position;
	}
}
