/*
 * Supplies the long key that findIndex and findIndexEffective compare.
 */
package jp.quatenex.pick.android.model.able;

public interface Searchable {
  
  public long getKey();
  
}
