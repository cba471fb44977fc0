/*
 * Holds a store list that starts as an empty immutable list. It reports empty when the list has no
 * stores, which lets ResultContainer.isEmpty check it.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.Collections;
import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.attribute.EmptyCheckable;

public class StoreListContainer implements EmptyCheckable {
	/** 스토어 리스트. */
	public List<Store> stores = Collections.emptyList();

	@Override
	public boolean isEmpty() {
		return stores.isEmpty();
	}
}
