/*
 * Lists the tooltip and popup kinds with their id, message string, title string, drawable,
 * close-button flag and sound. A resource id of 0 means that part is absent, and the dialogs check
 * this: showAnimationProgress returns on a drawableId of 0, showTooltipIfPossible returns on a
 * messageId of 0, and the warning popup hides its title or message. isClickCloseButton is mutable
 * state on these shared constants. The tooltip dialog's close button sets it, and
 * resetClickCloseButton clears it for every type.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import jp.quatenex.pick.camera.R;

public enum BeautyTooltipType
{
    BEAUTY_START_ANIMATION(
            1,
            0,
            0,
            R.drawable.beauty_animation_starting,
            false,
            BeautySoundCountroller.SoundType.BEAUTY_INTRO),
    /**
     * Has a message, a title and a drawable, so it fits the text tooltip, the progress view and
     * the warning popup.
     */
    BEAUTY_POPUP_FACE_DECTECT_FAILED(
            2,
            R.string.beauty_face_detection_fail_description_popup,
            R.string.beauty_face_detection_fail,
            R.drawable.beauty_animation_face_detection_fail,
            false,
            BeautySoundCountroller.SoundType.FACE_FAIL),
    /**
     * No drawable, so showAnimationProgress ignores it; it only works as a text tooltip with a
     * close button.
     */
    BEAUTY_FACE_MANUAL_SETTING(
            3,
            R.string.beauty_face_detection_fail_description_popup,
            0,
            0,
            true,
            BeautySoundCountroller.SoundType.NONE),
    /**
     * Drawable and sound only; with a messageId of 0 it never appears as a text tooltip.
     */
    BEAUTY_GNB_SAVE_PHOTO(
            4,
            0,
            0,
            R.drawable.beauty_animation_saving,
            false,
            BeautySoundCountroller.SoundType.SAVE_PHOTO),
    BEAUTY_PHOTO_TRANSLATABLE(
            11,
            R.string.beauty_tooltip_photo_translatable,
            0,
            0,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_SLIMMING(
            12,
            R.string.beauty_touch_tooltip_slimming,
            R.string.beauty_touch_slimming,
            R.drawable.beauty_animation_touch_popup_slim,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_EYE(
            13,
            R.string.beauty_touch_tooltip_big_eyes,
            R.string.beauty_touch_magnify_eyes,
            R.drawable.beauty_animation_touch_popup_big_eye,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_VOLUME_UP(
            14,
            R.string.beauty_touch_tooltip_volume_up,
            R.string.beauty_touch_magnify,
            R.drawable.beauty_animation_touch_popup_volume_up,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_NOISE(
            15,
            R.string.beauty_touch_tooltip_small_nose,
            R.string.beauty_touch_shrink,
            R.drawable.beauty_animation_touch_popup_small_nose,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_ANTI_BLEMISH(
            16,
            R.string.beauty_touch_tooltip_blemish,
            R.string.beauty_touch_smoothing,
            R.drawable.beauty_animation_touch_popup_blemish,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_TOUCH_POPUP_ANTI_DARKCIRCLE(
            17,
            R.string.beauty_touch_tooltip_dark_circle,
            R.string.beauty_touch_dark_circle,
            R.drawable.beauty_animation_touch_popup_dark_circle,
            true,
            BeautySoundCountroller.SoundType.NONE),
    BEAUTY_GUIDE_ORIGINAL_PHOTO_VIEW(
            18,
            R.string.beauty_tooltip_guide_original_photo_view,
            0,
            0,
            true,
            BeautySoundCountroller.SoundType.NONE),
    ;

    final int tooltipId;
    final int messageId;
    final int titleId;
    final int drawableId;
    boolean showCloseBtn;
    BeautySoundCountroller.SoundType soundType;
    /**
     * Starts false, is set by the tooltip close button, and while true makes showTooltipIfPossible
     * return early for this type.
     */
    boolean isClickCloseButton;

    BeautyTooltipType(int tooltipId, int messageId, int titleId, int drawableId, boolean showCloseBtn, BeautySoundCountroller.SoundType soundType)
    {
        this.tooltipId = tooltipId;
        this.messageId = messageId;
        this.titleId = titleId;
        this.drawableId = drawableId;
        this.showCloseBtn = showCloseBtn;
        this.soundType = soundType;
    }

    /**
     * Clears the flag on every constant so that closed tooltips can be shown again.
     */
    public static void resetClickCloseButton()
    {
        for (BeautyTooltipType tooltipType : values())
        {
            tooltipType.isClickCloseButton = false;
        }
    }
}
