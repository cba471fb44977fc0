/*
 * Supplies blank canvases and a path shift that BorderPopulator draws into.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.graphics.Bitmap;
import android.graphics.Path;

public interface BitmapPopulatable {

	public Bitmap getNewBitmap();

	public void translatePath(Path p);

}
