/*
 * Loads the font list asynchronously; getList returns it after the listener reports that the data
 * loaded.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.Font;

public interface FontServerApi {
	void load(OnLoadListener listener);
	List<Font> getList();

}
