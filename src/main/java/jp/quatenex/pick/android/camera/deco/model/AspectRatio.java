/*
 * Models three image orientations (square, landscape and portrait), each holding a file-name
 * suffix and two ThumbResourceInfo objects built from dimension resources, one for filter
 * thumbnails and one for frame thumbnails. The landscape entries pass max, min, max, min. The
 * portrait entries pass the same values as min, max, min, max, and the square entries pass max for
 * all four. determineRatio maps a width and height to one of the three. computeAll walks every
 * constant and passes a Context and an optional DecoModel to compute on both of its
 * ThumbResourceInfo objects.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.content.Context;

import jp.quatenex.pick.camera.R;

public enum AspectRatio {
    // 原寸
    ONE_TO_ONE("_original", 
            new ThumbResourceInfo(
                    R.dimen.thumb_filter_image_max,
                    R.dimen.thumb_filter_image_max,
                    R.dimen.thumb_filter_bg_max,
                    R.dimen.thumb_filter_bg_max
                    ),
            new ThumbResourceInfo(
                    R.dimen.thumb_frame_image_max,
                    R.dimen.thumb_frame_image_max,
                    R.dimen.thumb_frame_bg_max,
                    R.dimen.thumb_frame_bg_max)), 
                    
                    
    // 4:3
    FOUR_TO_THREE("_horizontal", 
            new ThumbResourceInfo(
                    R.dimen.thumb_filter_image_max,
                    R.dimen.thumb_filter_image_min,
                    R.dimen.thumb_filter_bg_max,
                    R.dimen.thumb_filter_bg_min),
            
            new ThumbResourceInfo(
                    R.dimen.thumb_frame_image_max,
                    R.dimen.thumb_frame_image_min,
                    R.dimen.thumb_frame_bg_max,
                    R.dimen.thumb_frame_bg_min)),
                    
                    
    // 3:4
    THREE_TO_FOUR("_vertical", 
            new ThumbResourceInfo(
                    R.dimen.thumb_filter_image_min,
                    R.dimen.thumb_filter_image_max,
                    R.dimen.thumb_filter_bg_min,
                    R.dimen.thumb_filter_bg_max),
                    
            new ThumbResourceInfo(
                    R.dimen.thumb_frame_image_min,
                    R.dimen.thumb_frame_image_max,
                    R.dimen.thumb_frame_bg_min,
                    R.dimen.thumb_frame_bg_max));
    
    
    // 幅と高さの差がこの値未満なら正方形とみなす
    private static final int COMPARE_ERROR = 5;
    
    /**
     * Suffix chosen per orientation, for example "_horizontal" for FOUR_TO_THREE.
     */
    private final String suffix;
    /**
     * Held by the enum constant, so whatever compute sets on it is shared by every user of that
     * constant.
     */
    private final ThumbResourceInfo filterThumbInfo;
    private final ThumbResourceInfo frameThumbInfo;
    
    AspectRatio(String suffix, ThumbResourceInfo filterThumbInfo, ThumbResourceInfo frameThumbInfo) {
        this.suffix = suffix;
        this.filterThumbInfo = filterThumbInfo;
        this.frameThumbInfo = frameThumbInfo;
    }
    
    /**
     * Same as the two-argument form with a null DecoModel.
     */
    public static void computeAll(Context context) {
        computeAll(context, null);
    }
    /**
     * Iterates values() in declaration order, so every constant's filter and frame info are
     * computed in one call.
     */
    public static void computeAll(Context context, DecoModel decoModel) {
        for (AspectRatio aspectRatio : AspectRatio.values()) {
            aspectRatio.compute(context, decoModel);
        }
    }
    /**
     * AspectRatioの初期化処理を行う
     * @param decoModel 
     */
    private void compute(Context context, DecoModel decoModel) {
        // Filter info is computed first, then frame info, using the same context and model.
        filterThumbInfo.compute(context, decoModel);
        frameThumbInfo.compute(context, decoModel);
    }
    
    public String getSuffix() {
        return suffix;
    }
    
    public ThumbResourceInfo getFilterThumbInfo() {
        return filterThumbInfo;
    }
    
    public ThumbResourceInfo getFrameThumbInfo() {
        return frameThumbInfo;
    }
    
    /**
     * Near-square sizes map to ONE_TO_ONE when the width and height differ by less than
     * COMPARE_ERROR (5). Otherwise only the sign of the difference decides: 640x637 gives
     * ONE_TO_ONE, 640x480 and 1600x900 both give FOUR_TO_THREE, and 100x105 (difference exactly 5)
     * gives THREE_TO_FOUR.
     */
    public static AspectRatio determineRatio(int w, int h){
        AspectRatio aspectRatioResult;
        int diff = Math.abs(w - h);
        if (diff < COMPARE_ERROR) {
            aspectRatioResult = AspectRatio.ONE_TO_ONE;
        } else {
            if (w > h) {
                aspectRatioResult = AspectRatio.FOUR_TO_THREE;
            } else {
                aspectRatioResult = AspectRatio.THREE_TO_FOUR;
            }
        }
        return aspectRatioResult;
    }
}
