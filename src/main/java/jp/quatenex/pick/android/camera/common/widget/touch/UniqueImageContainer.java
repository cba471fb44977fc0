/*
 * Lets an image view record keys in a shared set, so each key counts as new once.
 */
package jp.quatenex.pick.android.camera.common.widget.touch;

import java.util.Set;

public interface UniqueImageContainer {

	public boolean hasUniqueKeySet();

	public void setUniqueKeySet(Set<String> uniqueKeySet);

	public boolean setUniqueKey(String uniqueKey);

	public interface Clearable {
		public void clearImageContainer();
	}
}
