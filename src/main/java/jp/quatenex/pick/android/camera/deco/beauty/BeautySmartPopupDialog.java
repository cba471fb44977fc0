/*
 * Guide dialog that shows an image (animated when the drawable is an AnimationDrawable), a title,
 * a message and one button. showSmartGuide fills it in, hides the controller's undo/redo progress
 * layout and original-image toggle, and shows it. When the window gains focus, the panel grows out
 * of the centre of the pivot view. dismiss() shrinks it back toward that point, and only when that
 * 400 ms animation ends does it really dismiss and restore the two controls.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.pick.android.camera.common.helper.GlobalProfileHelper;
import jp.quatenex.pick.camera.R;

public class BeautySmartPopupDialog extends Dialog {
	private BeautyController beautyController;

	private ImageView image;

	private TextView titleText;

	private TextView messageText;

	private Button button;

	private AnimationDrawable animationDrawable;

	/**
	 * Built around this dialog; used here only to release the frame animation once the leave
	 * animation ends.
	 */
	private BeautyPopupDialogHelper helper = new BeautyPopupDialogHelper(this);

	private View popupWindow;

	/**
	 * getPivotPosition dereferences this, so showSmartGuide must set it before either the enter or
	 * the leave animation runs.
	 */
	private View scalePivotView;

	public BeautySmartPopupDialog(Context context, BeautyController beautyController) {
		super(context, R.style.beautySmartPopupDialog);
		this.beautyController = beautyController;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_beauty_smart_popup_layout);
		popupWindow = findViewById(R.id.beauty_popup_window);
		image = (ImageView) findViewById(R.id.beauty_popup_image);
		titleText = (TextView) findViewById(R.id.beauty_popup_title);
		messageText = (TextView) findViewById(R.id.beauty_popup_message);
		button = (Button) findViewById(R.id.beauty_popup_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeautySmartPopupDialog.this.dismiss();
			}
		});
		// Outside touches do not close the popup; the button closes it through the overridden,
		// animated dismiss().
		setCanceledOnTouchOutside(false);
	}

	public void showSmartGuide(int drawableId, int titleId, int messageId, int buttonId, View scalePivotView) {

		GlobalProfileHelper.tock("before getDrawable animation");
		Drawable drawable = getContext().getResources().getDrawable(drawableId);
		GlobalProfileHelper.tock("after getDrawable animation");
		// A drawable that is not an AnimationDrawable is shown as a still image. The field is
		// nulled so a previous guide's animation is neither restarted on focus nor released later.
		if (drawable instanceof AnimationDrawable) {
			animationDrawable = (AnimationDrawable) drawable;
		} else {
			animationDrawable = null;
		}
		
		this.scalePivotView = scalePivotView;
		image.setImageDrawable(drawable);

		titleText.setText(titleId);
		messageText.setText(messageId);
		button.setText(buttonId);
		// Both controls stay hidden while the guide is up; onAnimationEnd in animateWindowLeave
		// shows them again.
		beautyController.setUndoRedoProgressLayoutVisibility(false);
		beautyController.setOriginalImageToggleBtnVisibility(false);
		show();
	}
	
	@Override
	public void dismiss() {
		// Does nothing when not showing. The real Dialog.dismiss is deferred until the leave
		// animation finishes.
		if (isShowing()) {
			animateWindowLeave();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on focus gain rather than in show(), when the views are laid out and
		// getPivotPosition can read real positions. Each later focus gain replays the enter
		// animation and restarts the frames. Clearing one-shot makes the frames loop until
		// released.
		if (hasFocus) {
			animateWindowEnter();
			
			if (animationDrawable != null) {
				animationDrawable.setOneShot(false);
				animationDrawable.start();
			}
		}
	}

	private void animateWindowEnter() {
		Animation alpha = new AlphaAnimation(0.1f, 1.0f);

		int[] xyPivot = getPivotPosition();
		// Scales from nothing to full size about the pivot, given as absolute pixels within
		// popupWindow, while alpha rises from 0.1 to 1.
		Animation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, xyPivot[0], xyPivot[1]);

		AnimationSet windowAnimation = new AnimationSet(true);
		windowAnimation.addAnimation(alpha);
		windowAnimation.addAnimation(scale);
		windowAnimation.setDuration(400);
		// Fill-after keeps the panel at its final size and opacity instead of snapping back when
		// the animation ends.
		windowAnimation.setFillAfter(true);

		popupWindow.startAnimation(windowAnimation);
	}
	
	private void animateWindowLeave() {
		Animation alpha = new AlphaAnimation(1.0f, 0.5f);

		int[] xyPivot = getPivotPosition();
		// The reverse of the enter animation: the panel shrinks toward the same pivot while fading
		// only to half opacity, since the dialog is removed at the end anyway.
		Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, xyPivot[0], xyPivot[1]);

		AnimationSet windowAnimation = new AnimationSet(true);
		windowAnimation.addAnimation(alpha);
		windowAnimation.addAnimation(scale);
		windowAnimation.setDuration(400);
		windowAnimation.setFillAfter(true);

		popupWindow.startAnimation(windowAnimation);
		// The listener is attached right after start; the animation only begins on the next frame,
		// so its end callback still arrives.
		windowAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Releases the frames, which rewinds them only below API 11, and drops the image
				// drawable before the window goes away.
				helper.releaseAnimationDrawable(animationDrawable);
				image.setImageDrawable(null);
				
				beautyController.setUndoRedoProgressLayoutVisibility(true);
				beautyController.setOriginalImageToggleBtnVisibility(true);
				// Calls Dialog's own dismiss, bypassing the override so no second leave animation
				// starts.
				BeautySmartPopupDialog.super.dismiss();
			}
		});
	}
	
	/**
	 * Converts the pivot view's centre into popupWindow coordinates. For example, with the popup
	 * at (40, 200) and a 100x60 pivot view at (300, 900), the centre is (350, 930) and the result
	 * is (310, 730).
	 */
	private int[] getPivotPosition() {
		int[] xyPopupWindow = new int[2];
		popupWindow.getLocationInWindow(xyPopupWindow);
		
		int[] xyPivotView = new int[2];
		scalePivotView.getLocationInWindow(xyPivotView);
		xyPivotView[0] += scalePivotView.getWidth() / 2;
		xyPivotView[1] += scalePivotView.getHeight() / 2;
		
		int[] xyPivotViewInPopupWindow = new int[] {xyPivotView[0] - xyPopupWindow[0], xyPivotView[1] - xyPopupWindow[1]};
		return xyPivotViewInPopupWindow;
	}
	
}
