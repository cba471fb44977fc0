/*
 * Declares paired save and restore callbacks, each given a Bundle.
 */
package jp.quatenex.pick.android.common.attribute;

import android.os.Bundle;

public interface StateRestorable
{

	void onSaveState(Bundle outState);

	void onRestoreState(Bundle savedState);

}
