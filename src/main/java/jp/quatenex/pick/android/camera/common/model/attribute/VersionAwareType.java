/*
 * Declares a type that reports a version code and a type id.
 */
package jp.quatenex.pick.android.camera.common.model.attribute;

public interface VersionAwareType {
    int getVersionCode();
    int getTypeId();
}
