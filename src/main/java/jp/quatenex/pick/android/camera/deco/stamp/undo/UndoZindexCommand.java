/*
 * Reverses a layer-order change for one stamp. Undo makes the stamp the focus through the stamp
 * controller, has the layer controller move the focused stamp using the inverted upper flag, then
 * refreshes the layer button state.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.stamp.LayerZindexController;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoZindexCommand implements UndoCommand {
	
	private StampController stampController;
	private LayerZindexController layerZindexController;
	private StampObject stampObj;
	private boolean upper;
	
	public UndoZindexCommand(StampController stampController,
			LayerZindexController layerZindexController, 
			StampObject stampObj, boolean upper) {
		this.stampController = stampController;
		this.layerZindexController = layerZindexController;
		this.stampObj = stampObj;
		this.upper = upper;
	}

	public void undo() {
		// adjustFocusedStampZindex receives no stamp argument, so the focus is set first.
		stampController.setFocusStamp(stampObj);
		// move the stamp the opposite way of the original change
		layerZindexController.adjustFocusedStampZindex(!upper, true);
		layerZindexController.updateZindexBtnState();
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
		// This command returns null whatever the argument.
		return null;
	}

}
