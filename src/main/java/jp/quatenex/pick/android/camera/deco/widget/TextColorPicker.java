package jp.quatenex.pick.android.camera.deco.widget;

import android.view.View;

/**
 * A text color and stroke picker control. Thickness is handled as seek-bar progress, with the
 * maximums given below.
 */
public interface TextColorPicker {

    /**
     * ColorPicker의 속성이 변했을 때 발생하는 event에 대한 listener
     * 
     */
    public interface OnStatusChangedListener {
        
        /**
         * Color Picker에서 색상을 변경하였을 때 발생하며, 변경된 색상값을 통보한다.
         */
        void onColorChanged(int color);
        
        /**
         * Stroke의 굵기가 바뀌었을 때 발생한다.
         */
        void onStrokeWidthChanged(int width);
        
        /**
         * 외곽선 굵기를 변경하였을 경우 발생하고, 변경된 값을 통보한다.
         */
        void onOutlineWidthChanged(int width);
        
        /**
         * HSV 메뉴를 보여줄 때 발생한다.
         */
        void onMoveHSVColorPicker();
    }
    
    /** 글씨 외곽선 최대치 */
    public static final int OUT_LINE_MAX_PROGRESS = 50;
    /** 글씨 외곽선 초기설정치 */
    public static final int DEFAULT_OUT_LINE_PROGRESS = 25;
    /** 글씨 외곽선 기본 두께 */
    public static final int DEFAULT_OUT_LINE_WIDTH = 5;
    /** 글씨 테두리 최대 두께 */
    public static final int STROKE_MAX_PROGRESS = 20;

    public void setOnColorChangedListener(OnStatusChangedListener listener);

    public void setColor(int argb);
    
    public void setSeekbarEnabled(boolean enabled);
    
    /**
     * The max value here is expected to be one of the maximums defined above, such as
     * OUT_LINE_MAX_PROGRESS or STROKE_MAX_PROGRESS.
     */
    public void setThicknessSeekBarProperties(int max, int progressToSet,
            boolean autoSeekEnabled);

    /**
     * ColorFillType 선택 버튼 및 Stroke 컬러 조절 버튼을 표시할지 여부를 설정한다.
     */
    public void setFillTypeEnabled(boolean isEnabled);

    /**
     * 색상 및 두께 조절 메뉴가 나타나고 사라질 때, 컨트롤러 전체 레이아웃을 애니메이션 하기 위해서 필요한 레이아웃
     */
    public View getAnimationLayout();
    
}
