/*
 * Lists the smart tooltips. Each constant binds a numeric id, an icon drawable, a message string
 * and a SmartPickerType for placement, plus baseThresholdCount and countOffset. Constants built
 * with four arguments get DEFAULT_SHOW_CONDITION (5) and an offset of 0. Ids run from 1 to 9
 * without repeats.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipPopup.SmartPickerType;
import jp.quatenex.pick.camera.R;

public enum SmartTooltipType {
	SMART_TOOLTIP_CAMERA_CONTINUOUS(1, R.drawable.smarttooltip_icon_shot, R.string.smart_tooltip_camera_continuous,
			SmartPickerType.BOTTOM),
	SMART_TOOLTIP_SLIDE_GALLERY(2, R.drawable.smarttooltip_icon_drag, R.string.smart_tooltip_slide_gallery,
			SmartPickerType.RIGHT),
	SMART_TOOLTIP_STAMP_BRUSH(3, R.drawable.smarttooltip_icon_stampbrush, R.string.smart_tooltip_stamp_brush,
			SmartPickerType.BOTTOM),
	SMART_TOOLTIP_STAMP_DETAIL(4, R.drawable.smarttooltip_icon_stampdetail, R.string.smart_tooltip_stamp_detail,
			SmartPickerType.BOTTOM),
	/**
	 * FILTER_DETAIL and FRAME_DETAIL share the icon, the message and the threshold of 10, and
	 * differ only in id.
	 */
	SMART_TOOLTIP_FILTER_DETAIL(5, R.drawable.smarttooltip_icon_detail, R.string.smart_tooltip_filter_frame_detail,
			SmartPickerType.BOTTOM, 10, 0),
	SMART_TOOLTIP_FRAME_DETAIL(6, R.drawable.smarttooltip_icon_detail, R.string.smart_tooltip_filter_frame_detail,
			SmartPickerType.BOTTOM, 10, 0),
	/**
	 * Both long-press constants use NONE placement, the same icon and message, and a threshold of
	 * 3.
	 */
	SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE(7, R.drawable.smarttooltip_icon_longpress, R.string.smart_tooltip_stamp_long_press,
			SmartPickerType.NONE, 3, 0),
	SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE(8, R.drawable.smarttooltip_icon_longpress, R.string.smart_tooltip_stamp_long_press,
			SmartPickerType.NONE, 3, 0),
	SMART_TOOLTIP_HOME(9, R.drawable.camera_take_icon_home_tooltip_beauty, R.string.smart_tooltip_home_btn,
			SmartPickerType.BOTTOM, 5, 0);

	/**
	 * Threshold for constants that give none. SMART_TOOLTIP_HOME passes the same 5 explicitly.
	 */
	static final int DEFAULT_SHOW_CONDITION = 5;
	public final int tooltipId;
	public final int iconResId;
	public final int stringResId;
	SmartPickerType pickerType;
	public final int baseThresholdCount;
	/**
	 * Every constant shown sets this to 0.
	 */
	public final int countOffset;

	SmartTooltipType(int tooltipId, int iconResId, int stringResId, SmartPickerType pickerType) {
		this(tooltipId, iconResId, stringResId, pickerType, DEFAULT_SHOW_CONDITION, 0);
	}

	SmartTooltipType(int tooltipId, int iconResId, int stringResId, SmartPickerType pickerType, int baseThresholdCount, int countOffset) {
		this.tooltipId = tooltipId;
		this.iconResId = iconResId;
		this.stringResId = stringResId;
		this.pickerType = pickerType;
		this.baseThresholdCount = baseThresholdCount;
		this.countOffset = countOffset;
	}
}
