/*
 * Holds one process-wide static value: the last chosen stamp tab, defaulting to KIRAKIRA.
 */
package jp.quatenex.pick.android.helper;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;

public class TemporarySharedMemory {
	public static StampTabType lastSelectedStampTab = StampTabType.KIRAKIRA;
}
