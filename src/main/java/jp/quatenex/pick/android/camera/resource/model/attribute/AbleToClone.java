/*
 * Exposes clone as a public method on a type, so holders of this interface can copy instances.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

public interface AbleToClone extends Cloneable {
	Object clone() throws java.lang.CloneNotSupportedException;
}
