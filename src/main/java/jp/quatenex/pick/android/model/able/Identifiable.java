package jp.quatenex.pick.android.model.able;

import java.io.Serializable;

/**
 * id를 기본 속성으로 가지는 클래스인지 확인하기 위한 Interface
 */
public interface Identifiable extends Serializable {

  /**
   * The id that list containers and sync lookups rely on to identify an item.
   */
  public long getId();

}
