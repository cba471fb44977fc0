/*
 * Declares one callback that receives the StampObject that was added.
 */
package jp.quatenex.pick.android.camera.deco.listener;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;

public interface OnStampAddListener {
	void onStampAdd(StampObject stampObject);
}
