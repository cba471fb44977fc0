/*
 * Declares storage for a decoration image counter and for per-id flags recording whether a smart
 * guide was shown.
 */
package jp.quatenex.pick.android.camera.common.preference;

public interface BeautyTooltipPreference {

    int getDecoImageCount();
    void increaseDecoImageCount();

    boolean isSmartGuideShown(Integer smartGuideId);
    void setSmartGuideShown(Integer smartGuideId, boolean shown);
}
