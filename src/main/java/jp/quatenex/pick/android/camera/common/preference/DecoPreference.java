package jp.quatenex.pick.android.camera.common.preference;

/**
 * Flags for the deco screen's GNB animation and for the bottom and left stamp handles.
 */
public interface DecoPreference {

    /**
     * GNB 애니메이션 플래그를 가져온다
     * @return boolean : true, false
     */
    boolean getGNBAnimationEnable();

    /**
     * GNB 애니메이션 플래그를 셋팅 한다
     */
    void setGNBAnimationEnable(boolean enable);

    /**
     * 아래쪽스탬프핸들의 플래그를 가져온다
     * @return boolean : true, false
     */
    boolean getBottomStampHandleEnable();

    /**
     * 아래쪽스탬프핸들의 플래그를 셋팅 한다
     */
    void setBottomStampHandleEnable(boolean enable);

    /**
     * 왼쪽스탬프핸들의 플래그를 가져온다
     * @return boolean : true, false
     */
    boolean getLeftStampHandleEnable();

    /**
     * 왼쪽스탬프핸들의 플래그를 셋팅 한다
     */
    void setLeftStampHandleEnable(boolean enable);
}
