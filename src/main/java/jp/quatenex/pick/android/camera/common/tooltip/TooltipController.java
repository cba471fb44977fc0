/*
 * Declares the tooltip operations the camera screens call, on top of back-press handling and
 * rotation: one-shot tooltips keyed by an id or a TooltipType, smart tooltips keyed by a
 * SmartTooltipType, and hiding. Callers pass the anchor view for each popup. setViewPager and
 * setCameraButton hand an implementation the widgets that some of its checks depend on.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.support.v4.view.StoppableViewPager;
import android.view.View;

import jp.quatenex.pick.android.camera.common.widget.SlidableCameraButton;
import jp.quatenex.pick.android.common.attribute.BackPressable;
import jp.quatenex.pick.android.common.widget.Rotatable;

public interface TooltipController extends BackPressable, Rotatable {

    public void setViewPager(final StoppableViewPager pager);

    public void setOnClickHomeSmartTooltipListener(View.OnClickListener listener);

    public void checkCameraSmartTooltip();

    public void setCameraButton(SlidableCameraButton cameraButton);

    /**
     * Low-level form of the one-shot check: every display detail is passed explicitly rather than
     * taken from a TooltipType.
     */
    public void checkTooltip(final int tooltipId, final View tooltipPosition, final int iconResId, final int stringResId,
            final TooltipPopup.PickerType type, final boolean showCloseBtn, int backgroundAlpha, int duration);

    public void checkTooltip(TooltipType tooltipType, final View tooltipPosition);

    public void hideAll();

    public void checkSmartTooltip(SmartTooltipType smartTooltipType, final View tooltipPosition, int yPopupBaseLocation);

    public void clearNeedToShowSmartTooltipFlag(SmartTooltipType type);

    public boolean checkGenericSmartTooltip(SmartTooltipType type, View tooltipPosition);

    public boolean checkGallerySmartToooltip();

    public void checkHomeBtnSmartTooltip(View homeBtn);

    public void checkStampBrushSmartTooltip(View brushMenu);

}
