/*
 * Lets a component report where its own item sits for a given tab scroll position.
 */
package jp.quatenex.pick.android.camera.deco.attribute;

import jp.quatenex.pick.android.camera.deco.model.TabScrollPosition;

public interface ItemPositionAware {
	/**
	 * 自分のアイテムの位置を返す
	 */
	public int getItemPosition(TabScrollPosition position);
}
