/*
 * Reverts the addition of a stamp: undo unfocuses and destroys it, then removes it from the stamp
 * list that the caller passed in and still holds.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoAddCommand implements UndoCommand {
	
	private StampObject stampObj;
	private ArrayList<StampObject> stampList;

	public UndoAddCommand(StampObject obj, ArrayList<StampObject> stampList) {
		stampObj = obj;
		this.stampList = stampList;
	}

	public void undo() {
		stampObj.setFocus(false);
		stampObj.destroy();
		stampList.remove(stampObj);
		// Once the reference is dropped, getStampObject returns null after undo has run.
		stampObj = null;
	}

	public boolean isUndoContinue() {
		return false;
	}

	@Override
	public StampObject getStampObject() {
		return stampObj;
	}
	
	@Override
	public StampSaveInstance getSelectedStamp(StampSaveInstance ss) {
		return ss;
	}

}
