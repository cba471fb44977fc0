/*
 * Shows short decorative popups for the pick, follow and favorite actions over an activity's decor
 * view, each paired with a sound when that sound type is enabled. Every entry point inflates a
 * view, wraps it in a touch-consuming AnimationPopupWindow, shows it, and starts any
 * SpriteAnimationDrawable by posting to the view. Closing always goes through dismiss, which hides
 * the popup and frees the sprite bitmap on a Handler delay. Pick, follow-down and favorite-down
 * close after a fixed duration, and follow-up after its duration as well, while favorite-up closes
 * when its own animation ends.
 */
package jp.quatenex.pick.android.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager.BadTokenException;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.sound.SoundProvider.TYPE;
import jp.quatenex.pick.android.util.DeviceUtils;

public final class PopupAnimationProvider {

	/**
	 * Delays in milliseconds before dismiss runs for each popup, so each window stays up until its
	 * style animation has played.
	 */
	private static final int PICK_DOWN_DURATION = 600;

	private static final int PICK_UP_DURATION = 600;

	private static final int FOLLOW_DOWN_DURATION = 1200;

	private static final int FOLLOW_UP_DURATION = 1200;

	private static final int FAVORITE_DOWN_DURATION = 600;

	private static final int FAVORITE_UP_TRANSLATE_DURATION = 300;

	/**
	 * Scale applied to the favorite sprite size when centering its target; at 1f the pixel sizes
	 * stay unchanged.
	 */
	private static final float FAVORITE_UP_TRANSLATE_SCALE_RATIO = 1f;

	/**
	 * Down and up use the same layer_pick image and sound type and differ only in window style and
	 * the boolean passed to play.
	 */
	public static void showPickDown(Activity owner) {
		ImageView animView = (ImageView) LayoutInflater.from(owner).inflate(R.layout.animation_popup, null);
		animView.setImageResource(R.drawable.layer_pick);
		showPopup(owner, R.style.animationPickDown, animView, PICK_DOWN_DURATION);
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_PICK)) {
			soundProvider.play(TYPE.TYPE_ACTION_PICK, false);
		}
	}

	public static void showPickUp(Activity owner) {
		ImageView animView = (ImageView) LayoutInflater.from(owner).inflate(R.layout.animation_popup, null);
		animView.setImageResource(R.drawable.layer_pick);
		showPopup(owner, R.style.animationPickUp, animView, PICK_UP_DURATION);
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_PICK)) {
			soundProvider.play(TYPE.TYPE_ACTION_PICK, true);
		}
	}

	// image layer only for Down
	public static void showFollowDown(Activity owner) {
		ImageView contentLayer = (ImageView) LayoutInflater.from(owner).inflate(R.layout.animation_popup, null);
		// Reads a 3 x 4 sprite grid from frame 10 down to frame 0, so the frames play backward;
		// frame 10 is column 10 % 4 = 2, row 10 / 4 = 2.
		contentLayer.setBackgroundDrawable(new SpriteAnimationDrawable(owner, R.drawable.sprite_img_follow,
				R.array.sprite_img_unfollow_duration, 3, 4, 10, 0));
		int width = owner.getResources().getDimensionPixelSize(R.dimen.sprite_img_follow_width);
		int height = owner.getResources().getDimensionPixelSize(R.dimen.sprite_img_follow_height);
		showPopup(owner, R.style.animationFollowDown, contentLayer, width, height, FOLLOW_DOWN_DURATION);
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_FOLLOW)) {
			soundProvider.play(TYPE.TYPE_ACTION_FOLLOW, false);
		}
	}

	// background layer + content layer for Up
	public static void showFollowUp(Activity owner) {
		// Builds the popup by hand rather than through showPopup, because the background layer
		// needs its own view animation and is hidden when that animation ends.
		ViewGroup animView = (ViewGroup) LayoutInflater.from(owner).inflate(R.layout.animation_popup_follow, null);
		final ImageView bgLayer = (ImageView) animView.findViewById(R.id.background_layer);
		bgLayer.setBackgroundResource(R.drawable.alert_img_follow_bg);
		ImageView contentLayer = (ImageView) animView.findViewById(R.id.content_layer);
		// Same 3 x 4 sprite as follow-down, but frames 0 to 10 in forward order with the follow
		// duration array.
		final SpriteAnimationDrawable animDrawable = new SpriteAnimationDrawable(owner, R.drawable.sprite_img_follow,
				R.array.sprite_img_follow_duration, 3, 4, 0, 10);
		contentLayer.setBackgroundDrawable(animDrawable);
		int width = owner.getResources().getDimensionPixelSize(R.dimen.sprite_img_follow_bg_width);
		int height = owner.getResources().getDimensionPixelSize(R.dimen.sprite_img_follow_bg_height);
		PopupWindow popupWindow = new AnimationPopupWindow(animView, width, height);
		popupWindow.setAnimationStyle(R.style.animationFollowUp);

		try {
			// A BadTokenException, for example when the activity window is no longer valid, is
			// logged and the rest of the method still runs.
			popupWindow.showAtLocation(owner.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		} catch (BadTokenException e) {
			Base.LOG.error(e.getMessage(), e);
		}

		// add bg_layer animation
		Animation animation = AnimationUtils.loadAnimation(owner, R.anim.follow_up_bg);
		bgLayer.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bgLayer.setVisibility(View.INVISIBLE);
			}
		});
		// Starting the sprite is posted to the view's message queue so it runs only after the
		// popup has attached the view.
		animView.post(new Runnable() {
			@Override
			public void run() {
				animDrawable.start();
			}
		});

		// contentLayer is passed because its background is the sprite, so dismiss can release that
		// sprite's bitmap.
		dismiss(popupWindow, contentLayer, FOLLOW_UP_DURATION);
		
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_FOLLOW)) {
			soundProvider.play(TYPE.TYPE_ACTION_FOLLOW, true);
		}
	}

	// image layer only for Down
	public static void showFavoriteDown(Activity owner, View clickedView) {
		ImageView contentLayer = (ImageView) LayoutInflater.from(owner).inflate(R.layout.animation_popup, null);
		contentLayer.setImageResource(R.drawable.layer_favorite);
		showPopup(owner, R.style.animationFavoriteDown, contentLayer, FAVORITE_DOWN_DURATION);
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_FAVORITE)) {
			soundProvider.play(TYPE.TYPE_ACTION_FAVORITE, false);
		}
	}

	// content layer for Up
	public static void showFavoriteUp(Activity owner, View clickedView) {
		ViewGroup animView = (ViewGroup) LayoutInflater.from(owner).inflate(R.layout.animation_popup_favorite, null);
		final ImageView contentLayer = (ImageView) animView.findViewById(R.id.content_layer);
		final SpriteAnimationDrawable animDrawable = new SpriteAnimationDrawable(owner, R.drawable.sprite_img_favorite,
				R.array.sprite_img_favorite_duration, 4, 4, 15, 0);
		contentLayer.setBackgroundDrawable(animDrawable);
		// A full-screen window shown with NO_GRAVITY at 0,0 lets window coordinates from the
		// clicked button be used directly as translate positions inside the popup.
		final PopupWindow popupWindow = new AnimationPopupWindow(animView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// location holds the button center x and y followed by the centered target x and y.
		int[] location = getFavoriteUpTranslateLocation(owner, clickedView);
		Animation animation = getFavoriteUpAnimation(owner, location[0], location[1], location[2], location[3]);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Delay 0 dismisses on the next message loop once the scale and move animation
				// finishes, instead of after a fixed time.
				dismiss(popupWindow, contentLayer, 0);
			}
		});
		try {
			popupWindow.showAtLocation(owner.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
		} catch (BadTokenException e) {
			Base.LOG.error(e.getMessage(), e);
		}
		contentLayer.startAnimation(animation);

		animView.post(new Runnable() {
			@Override
			public void run() {
				animDrawable.start();
			}
		});
		SoundProvider soundProvider = SoundProvider.getInstance(owner.getApplicationContext());
		if (true == soundProvider.isSoundEnable(TYPE.TYPE_ACTION_FAVORITE)) {
			soundProvider.play(TYPE.TYPE_ACTION_FAVORITE, true);
		}
	}

	private static int[] getFavoriteUpTranslateLocation(Context context, View buttonView) {
		int[] allLocation = new int[4];
		int sourceWidth = context.getResources().getDimensionPixelSize(R.dimen.sprite_img_favorite_width);
		sourceWidth *= FAVORITE_UP_TRANSLATE_SCALE_RATIO;
		int sourceHeight = context.getResources().getDimensionPixelSize(R.dimen.sprite_img_favorite_height);
		sourceHeight *= FAVORITE_UP_TRANSLATE_SCALE_RATIO;

		int[] tempLocation = new int[2];
		// getLocationInWindow gives the button's top-left in the window; half its width and height
		// are added to reach its center.
		buttonView.getLocationInWindow(tempLocation);
		// 버튼의 중점
		allLocation[0] = tempLocation[0] + (buttonView.getRight() - buttonView.getLeft()) / 2;
		allLocation[1] = tempLocation[1] + (buttonView.getBottom() - buttonView.getTop()) / 2;
		// 화면의 중점
		allLocation[2] = (DeviceUtils.getWidth() - sourceWidth) / 2;
		// Top-left at which a sprite-sized box is centered on the device screen; a 1080-pixel-wide
		// screen and 300-pixel sprite give (1080 - 300) / 2 = 390.
		allLocation[3] = (DeviceUtils.getHeight() - sourceHeight) / 2;
		return allLocation;
	}

	private static Animation getFavoriteUpAnimation(Context context, int xFrom, int yFrom, int xTo, int yTo) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.favorite_up);
		// The scale and translate are added only when the loaded resource is an AnimationSet;
		// otherwise the animation is returned unchanged.
		if (animation instanceof AnimationSet) {
			// add scale animation
			ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
			scaleAnimation.setDuration(FAVORITE_UP_TRANSLATE_DURATION);
			scaleAnimation.setInterpolator(new DecelerateInterpolator());
			((AnimationSet) animation).addAnimation(scaleAnimation);

			// add translate animation
			TranslateAnimation translateAnimation = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
			translateAnimation.setDuration(FAVORITE_UP_TRANSLATE_DURATION);
			translateAnimation.setInterpolator(new DecelerateInterpolator());
			((AnimationSet) animation).addAnimation(translateAnimation);
		}
		return animation;
	}

	/**
	 * Wraps the content so the popup sizes to it.
	 */
	private static void showPopup(Activity owner, int styleId, View animView, int popupDismissMillis) {
		showPopup(owner, styleId, animView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, popupDismissMillis);
	}

	private static void showPopup(Activity owner, int styleId, View animView, int width, int hegith,
			int popupDismissMillis) {
		// A null owner or view, or a style id of 0, shows nothing and schedules no dismiss.
		if (owner == null) {
			return;
		}
		if (styleId == 0) {
			return;
		}
		if (animView == null) {
			return;
		}
		final PopupWindow popupWindow = new AnimationPopupWindow(animView, width, hegith);
		popupWindow.setAnimationStyle(styleId);
		try {
			popupWindow.showAtLocation(owner.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		} catch (BadTokenException e) {
			Base.LOG.error(e.getMessage(), e);
		}
		// Only a view whose background is a SpriteAnimationDrawable gets its frames started;
		// image-only views rely on the window style animation alone.
		final Drawable drawable = animView.getBackground();
		if (drawable instanceof SpriteAnimationDrawable) {
			animView.post(new Runnable() {
				@Override
				public void run() {
					((SpriteAnimationDrawable) drawable).start();
				}
			});
		}
		// popupWindow안의 animation이 끝난 후에 popupWindow를 dismiss하도록 delay시간을 주어야 한다.
		dismiss(popupWindow, animView, popupDismissMillis);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the UI thread.
	 */
	private static void dismiss(final PopupWindow popupWindow, final View animView, int millis) {
		// After millis, the popup is dismissed and any sprite background is removed from the view
		// before its bitmap is recycled, so the view no longer draws from a recycled bitmap; any
		// exception here is logged instead of thrown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					Drawable drawable = animView.getBackground();
					if (drawable instanceof SpriteAnimationDrawable) {
						animView.setBackgroundDrawable(null);
						((SpriteAnimationDrawable) drawable).releaseBitmap();
					}
				} catch (Exception e) {
					Base.LOG.error(e.getMessage(), e);
				}
			}
		}, millis);
	}

	/**
	 * Popup that is focusable and touchable, and whose interceptor returns true so every touch is
	 * consumed by the window.
	 */
	private static class AnimationPopupWindow extends PopupWindow {
		public AnimationPopupWindow(View animView, int width, int height) {
			super(animView, width, height);
			this.setOutsideTouchable(true);
			this.setFocusable(true);
			this.setTouchable(true);
			this.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

	}

}
