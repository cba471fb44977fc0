/*
 * Returns a stamp to its earlier transform by passing a StampSaveInstance, built when the command
 * was created, to the stamp's translate method.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoTransformCommand implements UndoCommand {
	
	private StampSaveInstance prevStampInfo;
	
	public UndoTransformCommand(StampSaveInstance ss) {
		prevStampInfo = new StampSaveInstance(ss);
	}

	public void undo() {
		prevStampInfo.stampObj.translate(prevStampInfo);
	}

	public boolean isUndoContinue() {
		return false;
	}

	@Override
	public StampObject getStampObject() {
		return prevStampInfo.stampObj;
	}

	@Override
	public StampSaveInstance getSelectedStamp(StampSaveInstance ss) {
		// The argument is ignored and the stored snapshot is returned.
		return prevStampInfo;
	}

}
