/*
 * Reverses a clear-all on stamps. It holds the caller's live stamp list and the list of cleared
 * stamps, and undo calls show on each cleared stamp still found in the live list.
 */
package jp.quatenex.pick.android.camera.deco.stamp.undo;

import java.util.ArrayList;
import java.util.ListIterator;

import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.StampSaveInstance;

public class UndoClearAllCommand implements UndoCommand {
	
	private ArrayList<StampObject> stampList;
	private ArrayList<StampObject> clearedStampList;

	public UndoClearAllCommand(ArrayList<StampObject> stampList,
			ArrayList<StampObject> clearedStampList) {
		this.stampList = stampList;
		this.clearedStampList = clearedStampList;
	}

	public void undo() {
		// show again only the cleared stamps that still exist
		ListIterator<StampObject> iter = clearedStampList.listIterator();
		StampObject stampObj = null;
		while (iter.hasNext()) {
			stampObj = iter.next();
			// contains compares with equals, and the loop modifies neither list.
			if (stampList.contains(stampObj)) {
				stampObj.show();
			}
		}
	}

	public boolean isUndoContinue() {
		return false;
	}

	@Override
	public StampObject getStampObject() {
		// Needs a non-empty live list, because get(0) on an empty ArrayList throws
		// IndexOutOfBoundsException.
		return stampList.get(0);
	}

	@Override
	public StampSaveInstance getSelectedStamp(StampSaveInstance ss) {
		return ss;
	}

}
