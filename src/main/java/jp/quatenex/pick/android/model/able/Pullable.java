/*
 * An item whose ItemType can be read and replaced.
 */
package jp.quatenex.pick.android.model.able;

import jp.quatenex.pick.android.model.type.ItemType;

public interface Pullable {
  
  public ItemType getItemType();
  
  public void setItemType(ItemType itemType);
  
}
