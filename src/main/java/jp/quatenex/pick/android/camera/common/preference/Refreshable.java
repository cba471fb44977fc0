/*
 * Shared by the cached settings wrappers: sendBroadcast announces a change, and refresh reloads
 * the cached values.
 */
package jp.quatenex.pick.android.camera.common.preference;

public interface Refreshable {

	void sendBroadcast();

	void refresh();

}
