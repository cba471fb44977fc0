package jp.quatenex.pick.android.camera.common.tooltip;

/**
 * Shared tooltip constants.
 */
public class TooltipConst {
	/**
	 * Icon id that means the tooltip is shown without an icon.
	 */
    public static final int EMPTY_ICON_ID = -1;
}
