package jp.quatenex.pick.android.camera.deco.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

/**  
 * <b>クラス名</b>：DecoレイアウトHolder
 * <p>
 * <b>説明</b>：DecoレイアウトHolder
 * <br>
 */
public interface DecoLayoutHolder extends DetailBtnHolder{

    /**  
     * <b>メソッド名</b>：Decoのエリアを取得
     * <p>
     * <b>説明</b>：Decoのエリアを取得
     * <br>
     * @return
     */
    public Rect getDecoArea();

    /**  
     * <b>説明</b>：ZIndex変更ボタンが表示可能かを判定する
     * <p>
     * <b>説明</b>：ZIndex変更ボタンが表示可能かを判定する
     * <br>
     * @return
     */
    public boolean ableToShowZIndexControllerAndDetailBtn();

    /**  
     * <b>メソッド名</b>：Bottomレイアウトを最前面へ表示
     * <p>
     * <b>説明</b>：Bottomレイアウトを最前面へ表示する
     * <br>
     */
    void bringToFrontBottomLayout();

    /**  
     * <b>メソッド名</b>：スタンプが追加できる領域かを判定
     * <p>
     * <b>説明</b>：スタンプが追加できる領域かを判定
     * <br>
     * @param premadePos
     * @return
     */
    public boolean isStampAddableArea(Point premadePos);

    /**  
     * <b>メソッド名</b>：Bottomレイアウトの領域判定
     * <p>
     * <b>説明</b>：Bottomレイアウトの領域判定
     * <br>
     * @param premadePos
     * @return
     */
    boolean isBottomArea(Point premadePos);

    /**  
     * <b>メソッド名</b>：長押し処理除外ボタンの領域かを判定する
     * <p>
     * <b>説明</b>：長押し処理除外ボタンの領域かを判定する
     * <br>
     * @param point
     * @return
     */
    public boolean isIgnoreLongClickArea(Point point);
    
    /**  
     * <b>メソッド名</b>：ブラシモードかを判定する
     * <p>
     * <b>説明</b>：ブラシモードかを判定する
     * <br>
     * @return
     */
    public boolean isBrushMode();
    
    
    /**  
     * <b>メソッド名</b>：マニュアルモードかを判定する
     * <p>
     * <b>説明</b>：マニュアルモードかを判定する
     * <br>
     * @return
     */
    public boolean isManualMode();
    
    /**  
     * <b>メソッド名</b>：文字色変更モードかを判定する
     * <p>
     * <b>説明</b>：文字色変更モードかを判定する
     * <br>
     * @return
     */
    public boolean isTextColorChangeMode();

    /**  
     * <b>メソッド名</b>：ParentLayoutを取得する
     * <p>
     * <b>説明</b>：ParentLayoutを取得する
     * <br>
     * @return
     */
    ViewGroup getParentLayout();

    /**  
     * <b>メソッド名</b>：「文字スタンプの色変更」のボタンの活性・非活性を変更する
     * <p>
     * <b>説明</b>：「文字スタンプの色変更」のボタンの活性・非活性を変更する
     * <br>
     * @param enable
     */
    void setTextStampColorBtnEnabled(boolean enable);

    /**  
     * <b>メソッド名</b>：「文字スタンプのフォント変更」のボタンの活性・非活性を変更する
     * <p>
     * <b>説明</b>：「文字スタンプのフォント変更」のボタンの活性・非活性を変更する
     * <br>
     * @param enable
     */
    void setTextStampFontBtnEnabled(boolean enable);

    /**  
     * <b>メソッド名</b>：「スタンプ削除」のボタンの活性・非活性を変更する
     * <p>
     * <b>説明</b>：「スタンプ削除」のボタンの活性・非活性を変更する
     * <br>
     * @param enable
     */
    void setStampDeleteBtnEnabled(boolean enable);

    /**  
     * <b>メソッド名</b>：「スタンプ削除」のロングタップ処理を設定する
     * <p>
     * <b>説明</b>：「スタンプ削除」のロングタップ処理を設定する
     * <br>
     */
    void setStampDeleteBtnLongClickListener();

    /**  
     * <b>メソッド名</b>：「スタンプ削除」のボタン状態を変更する.
     * <p>
     * <b>説明</b>：「スタンプ削除」のボタンの押下状態を変更する.
     * <br>
     * @param pressed
     */
    void setStampDeleteBtnPressed(boolean pressed);

    /**  
     * <b>メソッド名</b>：スタンプ取り消しのボタンの活性・非活性を変更する
     * <p>
     * <b>説明</b>：スタンプ取り消しのボタンの活性・非活性を変更する
     * <br>
     * @param enable
     */
    void setStampUndoBtnEnabled(boolean enable);

    /**  
     * <b>メソッド名</b>：スタンプ取り消しのボタンをクリックできるかを設定する
     * <p>
     * <b>説明</b>：スタンプ取り消しのボタンをクリックできるかを設定する
     * <br>
     * @param clickable
     */
    void setStampUndoBtnClickable(boolean clickable);
}
