/*
 * Common contract for stamp undo steps; getSelectedStamp may return its argument, a stored
 * StampSaveInstance, or null, depending on the command.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public interface UndoCommand {
	
	public void undo();
	public boolean isUndoContinue();
	public StampObject getStampObject();
	public StampSaveInstance getSelectedStamp(StampSaveInstance ss);

}
