/*
 * Restores a stamp's image properties, image URI and manual-edit flag from a StampSaveInstance
 * built when the command was created. It then shows the stamp and sets the detail button
 * highlight.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DetailBtnHolder;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoBHSTCommand implements UndoCommand {
	
	private StampSaveInstance prevStampInfo;
	private DetailBtnHolder detailBtnHolder;
	
	public UndoBHSTCommand(StampSaveInstance ss, DetailBtnHolder detailBtnHolder) {
		// Keeps a new StampSaveInstance built from ss, not ss itself.
		prevStampInfo = new StampSaveInstance(ss);
		this.detailBtnHolder = detailBtnHolder;
	}

	public void undo() {
		DecoImageProperties undoProperties = prevStampInfo.imageProperties;
		String undoUri = prevStampInfo.imageUri;
		
		prevStampInfo.stampObj.setImageProperties(undoProperties);
		prevStampInfo.stampObj.imgUrl = undoUri;
		prevStampInfo.stampObj.isManualEditStamp = prevStampInfo.isManualEditStamp;
		prevStampInfo.stampObj.show();
		
		// The highlight follows the restored properties, so it turns off when they report no
		// change.
		detailBtnHolder.setDetailBtnHighlight(undoProperties.isPropertiesChanged());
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
		// Ignores ss and returns the stored snapshot as the selection.
		return prevStampInfo;
	}

}
