/*
 * Contract for recording that the new-item marks of a set of objects of one NewMarkType have been
 * seen.
 */
package jp.quatenex.pick.android.camera.deco.adapter.newmark;

import java.util.Set;

import jp.quatenex.pick.android.camera.common.model.NewMarkType;

public interface NewMarkDisable<T> {
	public void disable(Set<T> disableNewMarkSet, NewMarkType type);
}
