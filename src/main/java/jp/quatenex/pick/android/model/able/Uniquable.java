package jp.quatenex.pick.android.model.able;

/**
 * Tag가 아닌데도 고유한 아이템을 보유했을 때
 */
public interface Uniquable {

  /**
   * Key that stays unique for the item even when it is not a tag.
   */
  public String getUniqueKey();

}
