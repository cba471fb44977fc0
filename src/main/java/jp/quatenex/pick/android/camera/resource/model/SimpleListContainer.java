package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that can be put into a Bundle as one Serializable.
 */
public class SimpleListContainer<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<T> list;

	public SimpleListContainer(List<T> list) {
		// The list is copied into an ArrayList, which is Serializable, so later changes to the
		// caller's list do not show. A null list throws.
		this.list = new ArrayList<T>(list);
	}

	public List<T> getList() {
		return list;
	}
}
