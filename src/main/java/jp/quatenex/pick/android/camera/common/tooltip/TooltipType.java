/*
 * Lists each tooltip the app can show as an id, an icon drawable, a text string and the side of
 * the anchor it appears on, plus close button, background alpha and duration. The fields match the
 * parameters of TooltipPopup.show one for one. Most entries take the short constructor and its
 * defaults; only TOOLTIP_BEAUTY_GNB_MORE passes all seven values.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import jp.quatenex.pick.android.camera.common.tooltip.TooltipPopup.PickerType;
import jp.quatenex.pick.camera.R;

public enum TooltipType {

    TOOLTIP_CAMERA_CONTINUOUS(1, R.drawable.tooltip_icon_camera, R.string.tooltip_camera_continuous, PickerType.BOTTOM),
    TOOLTIP_CAMERA_SINGLE(2, R.drawable.tooltip_icon_camera02, R.string.tooltip_camera_single, PickerType.BOTTOM),
    TOOLTIP_CAMERA_FLASH_AUTO(3, R.drawable.tooltip_icon_flash01, R.string.tooltip_camera_flash_auto, PickerType.TOP),
    TOOLTIP_CAMERA_FLASH_ON(4, R.drawable.tooltip_icon_flash02, R.string.tooltip_camera_flash_on, PickerType.TOP),
    TOOLTIP_CAMERA_FLASH_OFF(5, R.drawable.tooltip_icon_flash03, R.string.tooltip_camera_flash_off, PickerType.TOP),
    TOOLTIP_CAMERA_FLASH_TORCH(6, R.drawable.tooltip_icon_flash04, R.string.tooltip_camera_flash_torch, PickerType.TOP),
    TOOLTIP_CAMERA_TOUCH_SHOT(7, R.drawable.tooltip_icon_shot, R.string.tooltip_camera_touch_shot, PickerType.TOP),
    TOOLTIP_EDIT_CROP(8, R.drawable.tooltip_icon_crop, R.string.tooltip_edit_crop, PickerType.TOP),
    /**
     * Icon -1 means no icon; TooltipPopup then hides the icon view and caps the text width.
     */
    TOOLTIP_EDIT_TEXT_COLOR(9, -1, R.string.tooltip_edit_text_color, PickerType.BOTTOM),
    TOOLTIP_EDIT_TEXT_FONT(10, -1, R.string.tooltip_edit_text_font, PickerType.BOTTOM),
    TOOLTIP_EDIT_BRUSH_FILL(11, -1, R.string.tooltip_brush_fill, PickerType.BOTTOM),
    TOOLTIP_CAMERA_CHANGE_HOME(12, R.drawable.tooltip_icon_home, R.string.tooltip_camera_change_home, PickerType.BOTTOM),
    TOOLTIP_CAMERA_TOUCH_SHOT_2SEC_TIMER(13, R.drawable.tooltip_icon_2timer, R.string.tooltip_camera_touch_shot_2sec_timer, PickerType.TOP),
    TOOLTIP_CAMERA_MIRROR(14, R.drawable.tooltip_icon_mirror, R.string.tooltip_camera_mirror, PickerType.TOP),
    TOOLTIP_HOME_CHANGE_HOME(15, R.drawable.tooltip_icon_camera, R.string.tooltip_home_change_home, PickerType.BOTTOM),
    /**
     * No close button, fully opaque background (255) and 5000 ms on screen, against the defaults
     * of the short constructor.
     */
    TOOLTIP_BEAUTY_GNB_MORE(16, R.drawable.beauty_tooltip_icon_album, R.string.tooltip_beauty_gnb_more, PickerType.BOTTOM, false, 255, 5000),
    ;

    /**
     * Ids run 1 to 16 in declaration order with no repeats; icons do repeat, as two entries share
     * tooltip_icon_camera.
     */
    final int tooltipId;
    final int iconResId;
    final int stringResId;
    final PickerType pickerType;
    final boolean showCloseBtn;
    final int backgroundAlpha;
    final int duration;

    private TooltipType(int tooltipId, int iconResId, int stringResId, PickerType pickerType) {
        // Defaults: close button shown, background alpha 179 of 255, and hidden after 3000 ms.
        this(tooltipId, iconResId, stringResId, pickerType, true, 179, 3000);
    }
    
    private TooltipType(int tooltipId, int iconResId, int stringResId, PickerType pickerType, boolean showCloseBtn, int backgroundAlpha, int duration) {
        this.tooltipId = tooltipId;
        this.iconResId = iconResId;
        this.stringResId = stringResId;
        this.pickerType = pickerType;
        this.showCloseBtn = showCloseBtn;
        this.backgroundAlpha = backgroundAlpha;
        this.duration = duration;
    }
}
