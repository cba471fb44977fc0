/*
 * Opens a photo picker for the crop flow, either the app's own gallery through AlbumToCropChannel
 * or the system gallery. When LibraryStrategy disables the app gallery, start always goes to the
 * system gallery. Otherwise the first start shows a dialog that lets the user choose, saves the
 * choice in BasicPreference and marks the intro as shown, and later starts reuse the saved choice.
 * Launch failures go to the fail listener or a toast, and when the app gallery launch returns
 * false the no-need-to-change listener runs.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.deco.util.GalleryOpenChecker;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.camera.R;

/**
 * 갤러리를 시작하고, 필요한 경우 갤러리 선택 다이얼로그를 보여줍니다.
 */
public class GalleryStarter {

	private static final LogObject LOG = new LogObject("GalleryStarter");

	private Activity owner;
	private AlbumToCropChannel cropChannel;
	/**
	 * Passed unchanged to every launch through cropChannel.
	 */
	PhotoStampParam photoStampParam;
	private GalleryStartFailListener startFailListener;
	private OnCancelListener dialogCancelListener;
	/**
	 * Optional; runs whenever the app gallery launch returns false, including after a caught
	 * exception.
	 */
	private final OnNoNeedToChangeActivityListener onNoNeedToChangeActivityListener;
    /**
     * Null until setTooltipController is called; passed only to the app gallery launch.
     */
    private TooltipController tooltipController;

	/**
	 * cropChannel must be non-null; the stamp parameter starts from its defaults. The
	 * listeners may be null.
	 */
	public GalleryStarter(Activity owner, AlbumToCropChannel cropChannel,
			GalleryStartFailListener startFailListener, OnCancelListener dialogCancelListener,
			OnNoNeedToChangeActivityListener onNoNeedToChangeActivityListener) {
		this(owner, cropChannel, new PhotoStampParam(), startFailListener, dialogCancelListener, onNoNeedToChangeActivityListener);
	}

    public void setTooltipController(TooltipController controller) {
        tooltipController = controller;
    }

	public GalleryStarter(Activity owner, AlbumToCropChannel cropChannel,
			PhotoStampParam photoStampParam,
			GalleryStartFailListener startFailListener, OnCancelListener dialogCancelListener,
			OnNoNeedToChangeActivityListener onNoNeedToChangeActivityListener) {
		this.owner = owner;
		this.cropChannel = cropChannel;
		this.photoStampParam = photoStampParam;
		this.startFailListener = startFailListener;
		this.dialogCancelListener = dialogCancelListener;
		this.onNoNeedToChangeActivityListener = onNoNeedToChangeActivityListener;
	}
	
	/**
	 * Leaves all three listeners null, so failures fall back to a toast and a false launch
	 * notifies no one.
	 */
	public GalleryStarter(Activity owner, AlbumToCropChannel cropChannel,
			PhotoStampParam photoStampParam) {
		this(owner, cropChannel, photoStampParam, null, null, null);
	}
	
	public void start() {
	    // Uses request code AlbumToCropChannel.REQ_CODE_PICK_PICTURE when the caller gives none.
	    start(AlbumToCropChannel.REQ_CODE_PICK_PICTURE);
	}

	/**
	 * 갤러리를 시작합니다.
	 * <br/><br/>
	 *
	 * 1. 라인 갤러리를 사용할 수 없으면 시스템 갤러리를 엽니다.<br/>
	 * 2. 기존에 갤러리를 오픈한 적이 없으면 갤러리 선택 다이얼로그를 띄웁니다.<br/>
	 * 3. 오픈한 적이 있으면 저장해뒀던 설정 값을 기준으로 갤러리를 오픈합니다.<br/>
	 */
	public void start(int requestCode) {
		BeanContainer container = BeanContainerImpl.instance();
		// The app gallery setting is read on each start, so a change takes effect without creating
		// a new GalleryStarter.
		if (container.getBean(LibraryStrategy.class).isLineGalleryEnabled() == false) {

			startSystemAlbumAcitivty(requestCode);

		} else {
			GalleryOpenChecker galleryOpenChecker = new GalleryOpenChecker(owner);

			// 갤러리를 열었었는지 체크하고 안열었으면 안내창을 띄우기.
			// 갤러리를 열었었으면 그낭 deco setting 값을 보고 갤러리 선정후 open
			if (galleryOpenChecker.isGalleryOpened() == false) {
				// 갤러리 선택 다이얼로그를 띄움
				showAlbumSelectDialog(galleryOpenChecker, requestCode);
			} else {
				// Only the app gallery path can return false; the system path always counts as
				// started.
				if (startSelectedAlbumActivity(requestCode) == false) {
					runNoNeedToChangeActivityListener();
				}
			}
		}
	}

	private void runNoNeedToChangeActivityListener() {
		if (this.onNoNeedToChangeActivityListener != null) {
			this.onNoNeedToChangeActivityListener.onNoNeedToChangeActivity();
		}
	}

	private void showAlbumSelectDialog(final GalleryOpenChecker checker, final int requestCode) {
		final Dialog dialog = createDaialog(R.layout.camera_custom_dialog_button_vertical);
		TextView titleText = (TextView) dialog
				.findViewById(R.id.title_text);
		titleText.setText(R.string.setting_basic_select_gallery);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.message_text);
		messageText.setText(R.string.setting_basic_select_gallery_desc);

		final BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any button other than positive_btn, which here can only be negative_btn, selects
				// the system gallery.
				boolean userSelectLineGallery = false;

				if (v.getId() == R.id.positive_btn) {
					userSelectLineGallery = true;
				}

				// The choice and the intro flag are saved before launching, so even a failed
				// launch keeps this dialog from showing again.
				basicPreference.setUseLineGallery(userSelectLineGallery);
				checker.setIntroOpenInfo(true);
				
				if (startAlbumActivity(requestCode, userSelectLineGallery) == false) {
					runNoNeedToChangeActivityListener();
				}

				dialog.dismiss();
			}
		};

		// Cancelling the dialog saves nothing, so the dialog appears again on the next start.
		dialog.setOnCancelListener(dialogCancelListener);
		
		Button positiveBtn = (Button) dialog.findViewById(R.id.positive_btn);
		positiveBtn.setText(R.string.setting_basic_line_camera_gallery);
		positiveBtn.setOnClickListener(onClickListener);
		Button negativeBtn = (Button) dialog.findViewById(R.id.negative_btn);
		negativeBtn.setText(R.string.setting_basic_other_gallery);
		negativeBtn.setOnClickListener(onClickListener);
		
		AlertDialogHelper.showDialogSafely(dialog, owner);
	}

	private Dialog createDaialog(int layoutId) {
		Dialog dialog = new Dialog(owner, R.style.changeableMessageDialog);
		LayoutInflater layoutInflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.camera_custom_dialog_button_vertical, null);
		dialog.setContentView(layout);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		return dialog;
	}

	private boolean startSelectedAlbumActivity(int requestCode) {
		BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();
		boolean userSelectLineGallery = basicPreference.getUseLineGallery();
		return startAlbumActivity(requestCode, userSelectLineGallery);
	}


	private boolean startAlbumActivity(int requestCode, boolean userSelectLineGallery) {
		if (userSelectLineGallery) {
			return startLineCameraAlbumActivity(requestCode);
		} else {
			startSystemAlbumAcitivty(requestCode);
			// startSystemAlbumAcitivty handles its own failures, so true is returned even when the
			// system gallery did not open.
			return true;
		}
	}

	private boolean startLineCameraAlbumActivity(int requestCode) {
		try {
			return cropChannel.startLineCameraAlbumAcitivy(photoStampParam, requestCode, tooltipController);
		} catch (Exception e) {
			LOG.warn(e);
			if (startFailListener == null) {
				CustomToastHelper.show(R.string.failed_to_load_galley);
			} else {
				startFailListener.onFailed(e);
			}
			// Returning false after reporting the failure makes the caller also run the
			// no-need-to-change listener, so both listeners can fire for one start.
			return false;
		}
	}

	private void startSystemAlbumAcitivty(int requestCode) {
		try {
			cropChannel.startSystemAlbumActivity(photoStampParam, requestCode);
		} catch (Exception e) {
			LOG.warn(e);
			// Without a fail listener the user sees a toast; with one, the listener alone reports
			// the error.
			if (startFailListener == null) {
				CustomToastHelper.show(R.string.failed_to_load_galley);
			} else {
				startFailListener.onFailed(e);
			}
		}
	}

	/**
	 * 앨범과 크롭 화면을 연결해주는 Activity 를 시작하지 않아도 될 경우 실행되는 리스너입니다.
	 * 
	 */
	public static interface OnNoNeedToChangeActivityListener {
		void onNoNeedToChangeActivity();
	}

	/**
	 * 앨범과 크롭 화면을 열 수 없는 경우에 실행되는 리스너입니다.
	 * 
	 */
	public static interface GalleryStartFailListener {
		void onFailed(Exception e);
	}

}
