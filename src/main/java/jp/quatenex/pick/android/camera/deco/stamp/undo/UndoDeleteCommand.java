/*
 * Reverts a stamp deletion by showing the stamp again and then notifying an optional listener. The
 * continue flag is kept from construction rather than fixed at false.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoDeleteCommand implements UndoCommand {
	
	private StampObject stampObj;
	private boolean isUndoContinue;
	private OnUndoDeleteListener onUndoDeleteListener;
	
	public UndoDeleteCommand(StampObject obj, boolean isUndoContinue,
			OnUndoDeleteListener onUndoDeleteListener) {
		stampObj = obj;
		this.isUndoContinue = isUndoContinue;
		this.onUndoDeleteListener = onUndoDeleteListener;
	}

	public void undo() {
		stampObj.show();
		// The listener may be null, and when it is present it runs only after show.
		if (onUndoDeleteListener != null) {
			onUndoDeleteListener.onUndoDelete();
		}
	}
	
	public boolean isUndoContinue() {
		return isUndoContinue;
	}

	@Override
	public StampObject getStampObject() {
		return stampObj;
	}
	
	@Override
	public StampSaveInstance getSelectedStamp(StampSaveInstance ss) {
		return ss;
	}
	
	public interface OnUndoDeleteListener {
		public void onUndoDelete();
	}

}
