/*
 * Chooses which beauty popup to show and lazily creates one instance each of the tooltip,
 * smart-guide and warning dialogs, all sharing one sound controller. A static flag, set when a
 * warning opens and cleared by BeautyPopupDialogHelper's dismiss runnable, stops tooltips from
 * opening while another popup is up. A smart guide is shown once per tooltip id, as recorded in
 * preferences. It falls back to a plain tooltip when the type has no drawable, has already been
 * shown, or runs below API level 11.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import jp.quatenex.pick.android.camera.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.pick.camera.R;

public class BeautyTooltipController {

	private BeautySoundCountroller soundController;

	private BeautyTooltipPopupDialog tooltipPopupDialog;
	private BeautySmartPopupDialog smartPopupDialog;
	private BeautyWarningPopupDialog warningPopupDialog;

	Activity owner;
	private BeautyController beautyController;

  public BeautyTooltipController(Activity owner, BeautyController beautyController) {
      this.owner = owner;
      this.beautyController = beautyController;
      soundController = new BeautySoundCountroller(owner);
  }
  
  /**
   *    Smart Popup Viewer 가 보여져야 하는 상황이면 Smart Popup 을 보여주고,
   *    그렇지 않은 경우, 바로 Tooltip 을 보여주기 위한 함수
   */
  public void checkSmartPopup(BeautyTooltipType type, View scalePivotView) {
      boolean smartGuideShown = BeautyTooltipPreferenceAsyncImpl.instance().isSmartGuideShown(type.tooltipId);
      // A drawableId of 0 means the type has no smart guide, so the tooltip is shown directly.
      if (type.drawableId != 0 && !smartGuideShown) {
      	showSmartPopup(type, scalePivotView);
      }
      else {
      	showTooltip(type);
      }
  }

	public void showSmartPopup(BeautyTooltipType type, View scalePivotView) {
		if (smartPopupDialog == null) {
			smartPopupDialog = new BeautySmartPopupDialog(owner, beautyController);
		}

		// 스마트 가이드 이미지는 Honeycomb 이상에서만 보여주도록
		if (Build.VERSION.SDK_INT >= 11) {
			// The guide is recorded as shown before it is displayed, so it is not offered again
			// even if it is closed straight away.
			BeautyTooltipPreferenceAsyncImpl.instance().setSmartGuideShown(type.tooltipId, true);
			smartPopupDialog.showSmartGuide(type.drawableId, type.titleId, type.messageId, R.string.button_confirm, scalePivotView);
		} else {
			showTooltip(type);
		}
	}

  public void  showProgress(BeautyTooltipType beautyTooltipType) {
     if (tooltipPopupDialog == null) {
         tooltipPopupDialog = new BeautyTooltipPopupDialog(owner, soundController);
     }
     // Only the save-photo progress blocks back-key and outside-touch cancelling; every other type
     // can be cancelled both ways.
     boolean cancelable = beautyTooltipType != BeautyTooltipType.BEAUTY_GNB_SAVE_PHOTO;
     tooltipPopupDialog.setCancelable(cancelable);
     tooltipPopupDialog.setCanceledOnTouchOutside(cancelable);
     tooltipPopupDialog.showAnimationProgress(beautyTooltipType);
}

	public void showTooltip(BeautyTooltipType type) {
		showTooltip(type, true);
	}
	
	private void showTooltip(BeautyTooltipType type, boolean canceledOnTouchOutside) {
		if (tooltipPopupDialog == null) {
			tooltipPopupDialog = new BeautyTooltipPopupDialog(owner, soundController);
		}
		
		// 다른 Popup 이 이미 보여져 있는 경우에는 보여주지 않음.
		if (!isPopupShowing()) {
			tooltipPopupDialog.showTooltipIfPossible(type, canceledOnTouchOutside);
		}
	}

    public boolean isFaceDetectionProgressShowing() {
        // True only while the tooltip dialog is showing the BEAUTY_START_ANIMATION type.
        return tooltipPopupDialog != null && tooltipPopupDialog.isShowing()
                && tooltipPopupDialog.getBeautyTooltipType() == BeautyTooltipType.BEAUTY_START_ANIMATION;
    }

	public void showWarningPopup(BeautyTooltipType type) {
		if (warningPopupDialog == null) {
			warningPopupDialog = new BeautyWarningPopupDialog(owner, soundController);
		}

		// The flag is set before showing, so tooltips stay suppressed while the warning is up.
		setPopupShowing(true);
		warningPopupDialog.showWarningPopup(type);
	}
	
	private static final int MAX_CALL_INTERVAL = 500;
	private static final int MAX_SHOWN_COUNT = 3;
	long prevCallTime = 0;
	int shownCount = 0;
	/**
	 * Shows the original-photo tooltip only when the stored deco image count is 1, 3 or 5 and two
	 * calls arrive less than 500 ms apart, and at most 3 times per controller instance. For
	 * example, calls at 1000 and 1300 show it; a call at 2000 is 700 ms after the last one, so it
	 * shows nothing, but it still moves prevCallTime to 2000.
	 */
	public void showTooltipForOriginalPhotoView() {
			BeautyTooltipType type = BeautyTooltipType.BEAUTY_GUIDE_ORIGINAL_PHOTO_VIEW;
			int decoImageCount = BeautyTooltipPreferenceAsyncImpl.instance().getDecoImageCount();
			switch (decoImageCount) {
			case 1:
			case 3:
			case 5:
				long currentTime = System.currentTimeMillis();
	    		if (currentTime - prevCallTime < MAX_CALL_INTERVAL) {
	    			if (shownCount < MAX_SHOWN_COUNT) {
	    				showTooltip(type, false);
	    				shownCount++;
	    			}
	    		}
	    		prevCallTime = currentTime;
    		break;
			}
	}

	/**
	 * Each dialog's own dismiss runs; the smart guide's runs its leave animation first.
	 */
	public void hideAll() {
		if (warningPopupDialog != null) {
			warningPopupDialog.dismiss();
		}
		if (smartPopupDialog != null) {
			smartPopupDialog.dismiss();
		}
		if (tooltipPopupDialog != null) {
			tooltipPopupDialog.dismiss();
		}
	}
	
	/**
	 * Static, so the flag is shared by every controller instance and by the dialog helper's
	 * dismiss runnable.
	 */
	private static boolean isPopupShowing = false;
	public static void setPopupShowing(boolean ipShowing) {
		isPopupShowing = ipShowing;
	}
	
	public static boolean isPopupShowing() {
		return isPopupShowing;
	}
}
