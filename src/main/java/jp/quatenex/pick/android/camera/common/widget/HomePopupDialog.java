/*
 * Shows a borderless, untitled popup with camera, album and close buttons, built through the
 * nested Builder. The Builder stores the context and two click listeners, and the dialog keeps the
 * Builder to forward button taps to them. The close button and taps outside the dialog only
 * dismiss it.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import jp.quatenex.pick.android.common.helper.TouchDelegateHelper;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.camera.R;

public class HomePopupDialog extends Dialog {
	private Builder param;

	public HomePopupDialog(Builder param) {
		super(param.context);
		this.param = param;
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window features asked for after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_beauty_popup);
		// A transparent window background leaves only the layout's own shapes visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		init();
	}

	private void init() {
		this.setCanceledOnTouchOutside(true);

		ImageButton btn = (ImageButton) findViewById(R.id.camera_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera button reports BUTTON_NEGATIVE and the album button BUTTON_POSITIVE,
				// so one listener can tell them apart. Each listener must have been set on the
				// Builder, since it is called without a null check.
				param.cameraBtnOnClickListener.onClick(HomePopupDialog.this, DialogInterface.BUTTON_NEGATIVE);
			}
		});

		ImageButton albumBtn = (ImageButton) findViewById(R.id.album_btn);
		albumBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				param.albumBtnOnClickListener.onClick(HomePopupDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});

		Button closeBtn = (Button) findViewById(R.id.close_btn);
		TouchDelegateHelper.extendClickRect(closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialogHelper.dismissDialogSafely(HomePopupDialog.this);
			}
		});
	}

	/**
	 * Listeners may be set in any order before create or show; each setter returns the Builder for
	 * chaining.
	 */
	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener cameraBtnOnClickListener;
		private DialogInterface.OnClickListener albumBtnOnClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setAlbumButton(DialogInterface.OnClickListener listener) {
			albumBtnOnClickListener = listener;
			return this;
		}

		public Builder setCameraButton(DialogInterface.OnClickListener listener) {
			cameraBtnOnClickListener = listener;
			return this;
		}

		/**
		 * Create the HomePopupDialog
		 */
		public HomePopupDialog create() {
			return new HomePopupDialog(this);
		}

		/**
		 * Create & Show the HomePopupDialog
		 */
		public HomePopupDialog show() {
			// show both builds and displays the dialog and returns it so the caller can dismiss it
			// later.
			HomePopupDialog dialog = create();
			AlertDialogHelper.showDialogSafely((dialog));
			return dialog;
		}

	}
}
