/*
 * Declares one check for whether an object holds no content.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

public interface EmptyCheckable {

	public boolean isEmpty();
	
}
