/*
 * Interface for objects that expose their data's version as a string.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public interface DataVersionCheckable {

	String getVersion();

}
