/*
 * Contract for smart tooltips: a show flag per id and a count of checks, which together decide
 * when a tooltip is due and record each check.
 */
package jp.quatenex.pick.android.camera.common.preference;

public interface TooltipPreferenceBo {
    boolean getNeedToShowSmartTooltipFlag(int smartTooltipId, boolean defaultValue);

    void setNeedToShowSmartTooltipFlag(int smartTooltipId, boolean needToShowTooltipFlag);

    /**
     * 이 tooltip을 보여줄 시점인지 확인
     */
    boolean isTimeToShowSmartTooltip(int smartTooltipId, int baseThresholdCount, int lastCountAdded);

    /**
     * 확인한 이후에 호출
     */
    void updateTimeToShowSmartTooltip(int smartTooltipId);

    void clearNeedToShowSmartTooltipFlag(int smartTooltipId);
}
