/*
 * Lists the four flash modes. Each mode carries its camera parameter string, its button and list
 * drawables, an nstatItemCode string, the view id of its menu button and its tooltip type. getType
 * maps a parameter string back to a mode.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.camera.R;

public enum FlashType {
    AUTO("auto", R.drawable.camera_selector_flash_btn_auto, R.drawable.camera_selector_flash_list_auto, "flashautobutton",
        R.id.flash_top_btn, TooltipType.TOOLTIP_CAMERA_FLASH_AUTO),
    ON("on", R.drawable.camera_selector_flash_btn_on, R.drawable.camera_selector_flash_list_on, "flashonbutton",
        R.id.flash_middle1_btn, TooltipType.TOOLTIP_CAMERA_FLASH_ON),
    OFF("off", R.drawable.camera_selector_flash_btn_off, R.drawable.camera_selector_flash_list_off, "flashoffbutton",
        R.id.flash_middle2_btn, TooltipType.TOOLTIP_CAMERA_FLASH_OFF),
    TORCH("torch", R.drawable.camera_selector_flash_btn_torch, R.drawable.camera_selector_flash_list_torch, "flashtorchbutton",
        R.id.flash_bottom_btn, TooltipType.TOOLTIP_CAMERA_FLASH_TORCH);

    public final String paramName;
    public final int btnDrawable;
    public final int listDrawable;
    public final String nstatItemCode;
    public final int btnResId;
    public final TooltipType tooltipType;

    private FlashType(String paramName, int btnDrawable, int listDrawable, String nstatItemCode, int btnResId, TooltipType type) {
        this.paramName = paramName;
        this.btnDrawable = btnDrawable;
        this.listDrawable = listDrawable;
        this.nstatItemCode = nstatItemCode;
        this.btnResId = btnResId;
        this.tooltipType = type;
    }

    /**
     * Exact, case-sensitive match, so "auto" gives AUTO, but "Auto" or an unknown string returns
     * null, which callers must handle; a null argument throws NullPointerException inside
     * compareTo.
     */
    public static FlashType getType(String paramName) {
        for (FlashType type : values()) {
            if (type.paramName.compareTo(paramName) == 0) {
                return type;
            }
        }
        return null;
    }
    
}
