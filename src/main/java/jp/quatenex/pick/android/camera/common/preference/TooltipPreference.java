/*
 * Contract for per-tooltip show flags keyed by an integer id, plus clearing all of them.
 */
package jp.quatenex.pick.android.camera.common.preference;

public interface TooltipPreference {
    boolean getNeedToShowTooltipFlag(int genericTooltipId, boolean defaultValue);

    boolean getNeedToShowTooltipFlag(int genericTooltipId);

    void clearNeedToShowTooltipFlag(int genericTooltipId);

    void reset();
}
