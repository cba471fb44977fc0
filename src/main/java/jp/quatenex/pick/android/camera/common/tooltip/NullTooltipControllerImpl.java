/*
 * No-op TooltipController. Every void method has an empty body and every boolean method returns
 * false, so callers can hold it in place of a working controller without null checks.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.support.v4.view.StoppableViewPager;
import android.view.View;

import jp.quatenex.pick.android.camera.common.widget.SlidableCameraButton;

public class NullTooltipControllerImpl implements TooltipController {

	@Override
	public void checkTooltip(TooltipType tooltipType, View tooltipPosition) {
	}

	@Override
	public void checkTooltip(int tooltipId, View tooltipPosition, int icon, int stringId, TooltipPopup.PickerType pickerType,
			boolean isModeNormal, int yOffsetFactor, int yOffsetValue) {
	}

	@Override
	public void checkSmartTooltip(SmartTooltipType smartTooltipType, View tooltipPosition, int yPopupLocationFactor) {
	}

	@Override
	public void setCameraButton(SlidableCameraButton cameraButton) {
	}

	@Override
	public void checkCameraSmartTooltip() {
	}

	@Override
	public boolean checkGallerySmartToooltip() {
		return false;
	}

	@Override
	public void checkStampBrushSmartTooltip(View position) {
	}

	@Override
	public void setViewPager(StoppableViewPager viewPager) {
	}

	@Override
	public void setOrientation(int orientation, boolean animate) {
	}

	@Override
	public boolean checkGenericSmartTooltip(SmartTooltipType smartTooltipType, View tooltipPosition) {
		return false;
	}

	@Override
	public void clearNeedToShowSmartTooltipFlag(SmartTooltipType smartTooltipType) {
	}

	@Override
	public void checkHomeBtnSmartTooltip(View tooltipPosition) {
	}

	@Override
	public void setOnClickHomeSmartTooltipListener(View.OnClickListener listener) {
	}

	@Override
	public void hideAll() {
	}

	/**
	 * False reports the back press as not consumed, leaving back handling to the caller.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
