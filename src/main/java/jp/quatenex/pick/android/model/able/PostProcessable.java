package jp.quatenex.pick.android.model.able;

/**
 * 작업을 마치고 마무리 signal을 줄 때 사용
 */
public interface PostProcessable {

  /**
   * 작업이 끝나고 신호를 주고자 할 때 사용
   */
  public void onPostExecute();
}
