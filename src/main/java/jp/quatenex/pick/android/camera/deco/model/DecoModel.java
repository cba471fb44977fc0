package jp.quatenex.pick.android.camera.deco.model;

import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.crop.model.BorderLastEdit;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;

/**
 * Per-screen editing state: orientation, rotation and flip, the active tool, sizes, margins and
 * mode flags.
 */
public interface DecoModel {

    /**  
     * <b>メソッド名</b>：
     * <p>
     * <b>説明</b>：プレビューの幅と高さから最初の縦横比率を判定する
     * <br>
     * @param decoPreviewWidth
     * @param decoPreviewHeight
     */
    void determineAspectRatio(final int decoPreviewWidth, final int decoPreviewHeight);

    /**  
     * <b>メソッド名</b>：
     * <p>
     * <b>説明</b>：現在の縦横比率を取得する
     * <br>
     * @return
     */
    AspectRatio getAspectRatio();

    /**  
     * <b>メソッド名</b>：現在のプレビューが回転されている場合は、そのアスペクト比を返す。
     * <p>
     * <b>説明</b>：現在のプレビューが回転されている場合は、そのアスペクト比を返す。
     * <br>
     * @return
     */
    float getCurrentAspectRatio();

    /**  
     * <b>メソッド名</b>：AspectRatioを設定する
     * <p>
     * <b>説明</b>：AspectRatioを設定する
     * <br>
     * @param aspectRatio
     */
    void setAspectRatio(AspectRatio aspectRatio);

    /**  
     * <b>メソッド名</b>：前回回転の角度を取得する
     * <p>
     * <b>説明</b>：前回回転の角度を取得する
     * <br>
     * @return
     */
    int getPrevRotatedDegrees();

    /**  
     * <b>メソッド名</b>：現在の回転度を取得する
     * <p>
     * <b>説明</b>：現在の回転度を取得する
     * <br>
     * @return
     */
    int getRotatedDegrees();

    /**  
     * <b>メソッド名</b>：反転の有無を判定する
     * <p>
     * <b>説明</b>：反転の有無を判定する
     * <br>
     * @return
     */
    boolean isFlipped();

    /**  
     * <b>メソッド名</b>：写真を反転する
     * <p>
     * <b>説明</b>：写真を反転する
     * <br>
     * @param isFlipped
     */
    void flip(boolean isFlipped);

    /**  
     * <b>メソッド名</b>：写真を回転する
     * <p>
     * <b>説明</b>：写真を回転する
     * <br>
     * @param rotatedDegrees
     */
    void rotate(int rotatedDegrees);

    /**  
     * <b>メソッド名</b>：現在のDecoタイプを取得する
     * <p>
     * <b>説明</b>：現在のDecoタイプを取得する
     * <br>
     * @return
     */
    DecoType getCurrentDecoType();

    /**  
     * <b>メソッド名</b>：現在のDecoタイプを設定する
     * <p>
     * <b>説明</b>：現在のDecoタイプを設定する
     * <br>
     * @param decoType
     */
    void setCurrentDecoType(DecoType decoType);

    /**  
     * <b>メソッド名</b>：オリジナル画像のピクセル数を取得する
     * <p>
     * <b>説明</b>：オリジナル画像のピクセル数を取得する
     * <br>
     * @return
     */
    int getOriginalImgPixelSize();

    /**  
     * <b>メソッド名</b>：オリジナル画像のピクセル数を設定する
     * <p>
     * <b>説明</b>：オリジナル画像のピクセル数を設定する
     * <br>
     * @param size
     */
    void setOriginalImgPixelSize(int size);

    /**  
     * <b>メソッド名</b>：今回入力する画像タイプを設定する
     * <p>
     * <b>説明</b>：今回入力する画像タイプを設定する
     * <br>
     * @param photoInputType
     */
    void setPhotoInputType(ImageDecoActivity.PhotoInputType photoInputType);

    /**  
     * <b>メソッド名</b>：今回入力する画像タイプを取得する
     * <p>
     * <b>説明</b>：今回入力する画像タイプを取得する
     * <br>
     * @return
     */
    ImageDecoActivity.PhotoInputType getPhotoInputType();

    /**  
     * <b>メソッド名</b>：最後に選択したスタンプタブを取得する
     * <p>
     * <b>説明</b>：最後に選択したスタンプタブを取得する
     * <br>
     * @return
     */
    StampTabType getLastSelectedStampTab();

    /**  
     * <b>メソッド名</b>：最後に選択したスタンプタブを設定する.
     * <p>
     * <b>説明</b>：最後に選択したスタンプタブを設定する.
     * <br>
     * @param stampTabType
     */
    void setLastSelectedStampTab(StampTabType stampTabType);

    /**  
     * <b>メソッド名</b>：プレビューサイズを設定する.
     * <p>
     * <b>説明</b>：プレビューサイズを設定する
     * <br>
     * @param previewSize
     */
    void setPreviewSize(Size previewSize);

    /**  
     * <b>メソッド名</b>：プレビューサイズを取得する.
     * <p>
     * <b>説明</b>：プレビューサイズを取得する
     * <br>
     * @return previewSize
     */
    Size getPreviewSize();

    /**  
     * <b>メソッド名</b>：Decoエリアサイズを設定する
     * <p>
     * <b>説明</b>：Decoエリアサイズを設定する.
     * <br>
     * @param decoAreaSize
     */
    void setDecoAreaSize(Size decoAreaSize);

    /**  
     * <b>メソッド名</b>：Decoエリアサイズを取得する.
     * <p>
     * <b>説明</b>：Decoエリアサイズを取得する.
     * <br>
     * @return decoAreaSize
     */
    Size getDecoAreaSize();

    /**  
     * <b>メソッド名</b>：回転時のプレビューサイズを取得する。
     * <p>
     * <b>説明</b>：回転時のプレビューサイズを取得する
     * <br>
     * 
     * @param rotatedDegrees 回転角度
     * @return
     */
    Size getRotatedPreviewSize(float rotatedDegrees);

    /**  
     * <b>メソッド名</b>：回転時のプレビューの拡大率を取得する.
     * <p>
     * <b>説明</b>：回転時のプレビューの拡大率を取得する.
     * <br>
     * 
     * @param rotatedDegrees 回転角度
     * @return
     */
    float getScaleByRotation(float rotatedDegrees);

    /**  
     * <b>メソッド名</b>：MarginControllerを設定する
     * <p>
     * <b>説明</b>：MarginControllerを設定する
     * <br>
     * @param marginController
     */
    void setMarginController(MarginController marginController);

    /**  
     * <b>メソッド名</b>：
     * <p>
     * <b>説明</b>：現在のプレビューサイズの左マージンを取得する
     * <br>
     * @return
     */
    int getLeftMargin();

    /**  
     * <b>メソッド名</b>：
     * <p>
     * <b>説明</b>：現在のプレビューサイズの上マージンを取得する
     * <br>
     * @return
     */
    int getTopMargin();

    /**  
     * <b>メソッド名</b>：スタンプをプレビュー上に配置済みかをセットする
     * <p>
     * <b>説明</b>：スタンプをプレビュー上に配置済みかをセットする
     * <br>
     * @param hasPreviewStamp
     */
    void setStampReserved(boolean hasPreviewStamp);

    /**  
     * <b>メソッド名</b>：スタンプをプレビュー上に配置済みか
     * <p>
     * <b>説明</b>
     * <br>
     * @return
     */
    boolean isStampReserved();

    /**
     * Bottom Border倍率保存Modelを取得する
     * @return
     */
    BorderLastEdit getBorderLastEdit();

    /**
     * Bottom Border倍率保存Modelを設定する
     * @param borderLastEdit
     */
    void setBorderLastEdit(BorderLastEdit borderLastEdit);

    /**
     * Builds the parameters for stamping the photo from the current pixel size and border
     * settings.
     */
    PhotoStampParam getPhotoStampParam();
    /**
     * Bottom Border倍率保存Modelをリセットする
     */
    void resetBorderLastEdit();

    /**  
     * <b>メソッド名</b>：
     * <p>
     * <b>説明</b>：DecoでのCrop中かどうかを設定する
     * @param cropMode
     */
    public void setCropMode(boolean cropMode);

    /**  
     * <b>メソッド名</b>：DecoでのCrop中かどうかを取得する
     */
    public boolean isCropMode();

    /**  
     * <b>メソッド名</b>：ライブモードかどうかを設定する
     * <p>
     * <b>説明</b>：ライブモードかどうかを設定する
     * <br>
     * @param liveMode
     */
    void setLiveMode(boolean liveMode);

    /**  
     * <b>メソッド名</b>：ライブモードかどうかを取得する
     * <p>
     * <b>説明</b>：ライブモードかどうかを取得する
     * <br>
     * @return デコがライブモードかを返す
     */
    boolean isLiveMode();

    /**
     * Beautyモードに入っているかどうかを設定する
     * @param beautyMode
     */
    void setBeautyMode(boolean beautyMode);
    
    /**
     * Beautyモードに入っているかどうかを判定する
     * @return booleanのBeautyモードかそうじゃないか
     */
    boolean isBeautyMode();
}
