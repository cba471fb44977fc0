/*
 * Wraps a result with an optional server error. It reports empty for a null result or for an
 * EmptyCheckable result that says it is empty.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.model.attribute.EmptyCheckable;

public class ResultContainer<T> {
	public ServerError error;

	public T result;

	public boolean isEmpty() {
		if (result == null) {
			return true;
		} else if (result instanceof EmptyCheckable) {
			return ((EmptyCheckable) result).isEmpty();
		}
		return false;
	}
}
