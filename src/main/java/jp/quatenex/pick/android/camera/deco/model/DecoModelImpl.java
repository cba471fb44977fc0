/*
 * Keeps the deco screen's state for one session: the aspect ratio, with the initial and rotated
 * values stored separately, plus rotation, flip, the active deco type, input type, stamp tab,
 * preview and deco-area sizes, border edit model and mode flags. rotate keeps currentAspectRatio
 * in step with the rotation, and determineAspectRatio and setAspectRatio reset it to the initial
 * value. Margin queries are forwarded to a MarginController, which must be set before they are
 * used. Rotated preview sizes and scale come from DecoPreviewSizeHelper, which is given this model
 * to read.
 */
package jp.quatenex.pick.android.camera.deco.model;

import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.crop.model.BorderLastEdit;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.helper.DecoPreviewSizeHelper;

/**
 * <b>クラス名</b>：DecoModelImpl <br/>
 * <p>
 * <b>説明</b>： <br>
 * Activityの情報を登録しておくModel。<br>
 */
public class DecoModelImpl implements DecoModel {
    /**
     * Whether a stamp has been placed on the preview.
     */
    private boolean stampReserved;
    /**
     * Null until setMarginController is called; getLeftMargin and getTopMargin dereference it.
     */
    private MarginController marginController;

    // AspectRatio
    AspectRatio initialAspectRatio = AspectRatio.ONE_TO_ONE;
    /**
     * Ratio after rotation; initialAspectRatio above keeps the unrotated one that rotate swaps
     * from.
     */
    AspectRatio currentAspectRatio = AspectRatio.ONE_TO_ONE;
    int rotatedDegrees = 0;
    /**
     * Value of rotatedDegrees just before the latest rotate call.
     */
    int prevRotatedDegrees = 0;
    boolean flipped = false;

    private int originalImgPixelSize;
    /**
     * NONE until a tool is selected through setCurrentDecoType.
     */
    private DecoType currentDecoType = DecoType.NONE;
    private ImageDecoActivity.PhotoInputType photoInputType = ImageDecoActivity.PhotoInputType.CAMERA;
    // 最後に選択したスタンプタブ
    private StampTabType lastSelectedStampTab = null;
    /**
     * Owned instance, updated in place by setPreviewSize.
     */
    private Size previewSize = new Size();
    private Size decoAreaSize = new Size();
    
    // Bottom Border調整モデル
    BorderLastEdit borderLastEdit = new BorderLastEdit();
    
    // Decoのクロップ(切り抜き)中のフラグ
    boolean decoCropMode = false;
    boolean liveMode = false;
    private boolean beautyMode = false;

    @Override 
    public void determineAspectRatio(int width, int height) {
        // Also undoes any swap done by rotate, but leaves rotatedDegrees as it was.
        initialAspectRatio = AspectRatio.determineRatio(width, height);
        currentAspectRatio = initialAspectRatio;
    }

    @Override 
    public AspectRatio getAspectRatio() {
        return currentAspectRatio;
    }
    
    @Override
    public void setAspectRatio(AspectRatio type){
        // Both fields are set, so a later rotate swaps relative to this value.
        initialAspectRatio = type;
        currentAspectRatio = type;
    }

    @Override 
    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    @Override 
    public int getPrevRotatedDegrees() {
        return prevRotatedDegrees;
    }

    @Override 
    public boolean isFlipped() {
        return flipped;
    }

    @Override 
    public void flip(boolean flipped) {
        this.flipped = flipped;
    }

    @Override 
    public void rotate(int rotatedDegrees) {
        // Must run before the overwrite below, or the previous angle would be lost.
        this.prevRotatedDegrees = this.rotatedDegrees;
        this.rotatedDegrees = rotatedDegrees;
        // A square image keeps ONE_TO_ONE at every angle, so currentAspectRatio is left as it is.
        if (!initialAspectRatio.equals(AspectRatio.ONE_TO_ONE)) {
            // 90度単位で奇数回の回転なら縦横を入れ替える
            if (Math.abs(rotatedDegrees) / 90 % 2 == 1) {
                // The count of quarter turns uses integer division on the absolute angle. For
                // example, 90, -90 and 270 give 1, 1 and 3 (odd, so the ratio swaps), 180 gives 2
                // (even, so it keeps the initial ratio), and 135 gives 1, which also swaps.
                currentAspectRatio = initialAspectRatio.equals(AspectRatio.FOUR_TO_THREE) ? AspectRatio.THREE_TO_FOUR
                        : AspectRatio.FOUR_TO_THREE;
            } else {
                currentAspectRatio = initialAspectRatio;
            }
        }
    }

    @Override 
    public DecoType getCurrentDecoType() {
        return currentDecoType;
    }

    @Override 
    public void setCurrentDecoType(DecoType decoType) {
        currentDecoType = decoType;
    }

    @Override 
    public int getOriginalImgPixelSize() {
        return originalImgPixelSize;
    }

    @Override 
    public void setOriginalImgPixelSize(int originalImgWidth) {
        this.originalImgPixelSize = originalImgWidth;
    }

    @Override 
    public void setPhotoInputType(ImageDecoActivity.PhotoInputType photoInputType) {
        this.photoInputType = photoInputType;
    }

    @Override 
    public ImageDecoActivity.PhotoInputType getPhotoInputType() {
        return photoInputType;
    }

    @Override
    public StampTabType getLastSelectedStampTab(){
        // Default resolved lazily on first read: KIRAKIRA when ExternalLibraryStrategy is enabled,
        // otherwise SHOP. The choice is then kept, and setting null makes the next read resolve it
        // again.
        if (lastSelectedStampTab == null) {
            if (ExternalLibraryStrategy.isEnabled()) {
                lastSelectedStampTab = StampTabType.KIRAKIRA;
            } else {
                lastSelectedStampTab = StampTabType.SHOP;
            }
        }
        return lastSelectedStampTab;
    }
    
    @Override
    public void setLastSelectedStampTab(StampTabType stampTabType){
        lastSelectedStampTab = stampTabType;
        
    }

    @Override
    public void setPreviewSize(Size previewSize) {
        // Calls set on the model's own Size, so the field keeps the same object. getPreviewSize
        // hands that object out, and a caller that changes it changes the model.
        this.previewSize.set(previewSize);
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }
    
    @Override
    public void setDecoAreaSize(Size decoAreaSize) {
        this.decoAreaSize.set(decoAreaSize);
    }

    @Override
    public Size getDecoAreaSize() {
        return decoAreaSize;
    }

    @Override
    public Size getRotatedPreviewSize(float rotatedDegrees) {
        // Passes this model, so the helper reads the current preview size and related state from
        // it.
        return DecoPreviewSizeHelper.getRotatedPreviewSize(this, rotatedDegrees);
    }
    
    @Override
    public float getScaleByRotation(float rotatedDegrees){
        return DecoPreviewSizeHelper.getScaleByRotation(this, rotatedDegrees);
    }
    
    @Override
    public void setMarginController(MarginController marginController) {
        this.marginController = marginController;
    }
    
    @Override
    public int getLeftMargin(){
        // Requires setMarginController to have been called first.
        return marginController.getLeftMargin();
    }
    
    @Override
    public int getTopMargin(){
        return marginController.getTopMargin();
    }
    
    /**
     * プレビュー回転時のアスペクト比
     */
    @Override
    public float getCurrentAspectRatio() {
        // Uses the current rotation. For a rotated size of 400 by 300 this returns about 1.333.
        Size previewSize = getRotatedPreviewSize(rotatedDegrees);
        return previewSize.width/(float)previewSize.height;
    }
    
    @Override
    public void setStampReserved(boolean stampReserved) {
        this.stampReserved = stampReserved;
    }
    
    @Override
    public boolean isStampReserved() {
        return stampReserved;
    }
    
    /**
     * Bottom Border倍率保存Modelを取得する
     * @return Bottom Border倍率保存Model
     */
    @Override
    public BorderLastEdit getBorderLastEdit() {
        return borderLastEdit;
    }
    
    @Override
    public void setBorderLastEdit(BorderLastEdit borderLastEdit) {
        // A null argument is ignored, so the existing border model stays.
        if(borderLastEdit != null) {
            this.borderLastEdit = borderLastEdit;
        }
    }
    
    @Override
    public PhotoStampParam getPhotoStampParam() {
        // Builds a new parameter object on each call from the current pixel size and border model.
        return new PhotoStampParam(originalImgPixelSize, borderLastEdit);
    }
    
    @Override
    public void resetBorderLastEdit() {
        // Resets the existing border model in place rather than replacing it.
        if(borderLastEdit != null) {
            borderLastEdit.reset();
        }
    }

    @Override
    public void setCropMode(boolean cropMode) { 
        this.decoCropMode = cropMode;  
    }
    
    @Override
    public boolean isCropMode() {
        return decoCropMode;
    }

    @Override
    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }
    
    @Override
    public boolean isLiveMode() {
        return liveMode;
    }
    
    @Override
    public void setBeautyMode(boolean beautyMode) {
        this.beautyMode = beautyMode;
    }
    
    /**
     * Beautyモードに入っているかどうかを判定する
     * @return booleanのBeautyモードかそうじゃないか
     */
    @Override
    public boolean isBeautyMode() {
        return beautyMode;
    }
}
