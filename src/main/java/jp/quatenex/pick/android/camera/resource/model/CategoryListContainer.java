package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.attribute.EmptyCheckable;

/**
 * The categories of an overview answer; an answer without categories is empty.
 */
public class CategoryListContainer<T> implements EmptyCheckable {

	public List<T> categories = new ArrayList<T>();

	@Override
	public boolean isEmpty() {
		// A null list counts as empty, just like a list with no categories.
		return categories == null || categories.isEmpty();
	}
}
