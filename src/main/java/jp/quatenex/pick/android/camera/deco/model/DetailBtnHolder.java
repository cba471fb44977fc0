package jp.quatenex.pick.android.camera.deco.model;

/**
 * <b>クラス名</b>：DETAILボタンHolder
 * <p>
 * <b>説明</b>：DETAILボタンHolder
 * <br>
 */
public interface DetailBtnHolder {

    /**  
     * <b>メソッド名</b>：DETAILボタンのクリッカブルを設定する
     * <p>
     * <b>説明</b>：DETAILボタンのクリッカブルを設定する
     * <br>
     * @param clickable
     */
    public void setDetailBtnClickable(boolean clickable);

    /**  
     * <b>メソッド名</b>：DETAILボタンの表示・非表示を設定する
     * <p>
     * <b>説明</b>：DETAILボタンの表示・非表示を設定する
     * <br>
     * @param visibility
     */
    public void setDetailBtnVisibility(int visibility);

    /**  
     * <b>メソッド名</b>：DETAILボタンをレイアウトする
     * <p>
     * <b>説明</b>：DETAILボタンをレイアウトする
     * <br>
     */
    public void setDetailBtnLayout();

    /**  
     * <b>メソッド名</b>：DETAILボタンをハイライトする
     * <p>
     * <b>説明</b>：DETAILボタンをハイライトする
     * <br>
     * @param highlighted
     */
    public void setDetailBtnHighlight(boolean highlighted);
}
