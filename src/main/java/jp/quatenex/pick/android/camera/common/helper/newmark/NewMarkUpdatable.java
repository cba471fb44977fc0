/*
 * Implemented by anything that can be handed a new-mark value of type T.
 */
package jp.quatenex.pick.android.camera.common.helper.newmark;

public interface NewMarkUpdatable<T> {
	
	void updateNewMark(T newMark);
}
