/*
 * Loads the frame list, with a subset of free-ratio frames and a stored fold state for each frame.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.Frame;

public interface FrameBo {
	void load(OnLoadListener listener);
	List<Frame> getList();
	List<Frame> getFreeSupportedList();
	void setFolded(String frameName, boolean folded);
}
