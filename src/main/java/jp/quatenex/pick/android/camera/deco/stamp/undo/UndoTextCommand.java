/*
 * Restores a text stamp from a StampSaveInstance built when the command was created. Its text
 * info, image URI and effective width, height and scale are reapplied, and then the stamp is
 * shown.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoTextCommand implements UndoCommand {
	
	private StampSaveInstance prevStampInfo;
	
	public UndoTextCommand(StampSaveInstance ss) {
		prevStampInfo = new StampSaveInstance(ss);
	}

	public void undo() {
		TextInfo undoTextInfo = prevStampInfo.textInfo;
		String undoUri = prevStampInfo.imageUri;
		int width = prevStampInfo.stampItem.getEffectiveWidth();
		int height = prevStampInfo.stampItem.getEffectiveHeight();
		float scale = prevStampInfo.stampItem.getEffectiveScale();
		
		// Text info is set before updateStampFormForUndo receives the URI and sizes read from the
		// stored stamp item.
		prevStampInfo.stampObj.setTextInfo(undoTextInfo);
		prevStampInfo.stampObj.updateStampFormForUndo(undoUri, width, height, scale);
		prevStampInfo.stampObj.show();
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
		return ss;
	}

}
