/*
 * A contract for views that can receive a new thumbnail bitmap.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import jp.quatenex.common.android.image.SafeBitmap;

public interface ThumbnailUpdatable {

	boolean updateThumbnail(SafeBitmap thumbSafeBitmap);

}
