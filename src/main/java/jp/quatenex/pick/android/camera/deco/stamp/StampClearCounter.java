/*
 * Counts successive delete actions and reports a clear-all state on the fifth one, provided the
 * number of deletable stamps is not exactly one; resetDeleteCount starts the count over.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class StampClearCounter {

	private static final int MAX_DELETE_COUNT = 5;

	private int deleteCount = 0;

	public void resetDeleteCount() {
		deleteCount = 0;
	}

	public boolean incrementAndGetClearAllState(ArrayList<StampObject> stampList, Vector<StampObject> deleteReservedList) {
		deleteCount = deleteCount + 1;
		// The check is for equality, so calls after the fifth return false until the count is
		// reset.
		return (deleteCount == MAX_DELETE_COUNT && getDeletableCount(stampList, deleteReservedList) != 1 ? true : false);
	}

	private int getDeletableCount(ArrayList<StampObject> stampList, Vector<StampObject> deleteReservedList) {
		int ret = 0;
		Iterator<StampObject> it = stampList.iterator();
		while (it.hasNext()) {
			StampObject deleteTestStampObj = it.next();
			ret = (deleteTestStampObj.isVisible ? ret + 1 : ret);

		}

		// Visible stamps minus reserved deletions; for example, 3 visible and 1 reserved gives 2.
		ret = ret - deleteReservedList.size();

		return ret;
	}
}
