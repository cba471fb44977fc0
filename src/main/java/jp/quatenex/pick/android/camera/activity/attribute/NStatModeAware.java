/*
 * Exposes the NStatHelper.NStatMode value of whatever implements it.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

import jp.quatenex.pick.android.nstat.NStatHelper;

public interface NStatModeAware {
	NStatHelper.NStatMode getNStatMode();
}
