/*
 * Decodes a cached preview image through the base file cacher, then passes the bitmap to
 * PreviewHelper and returns its rounded-corner result to the caller.
 */
package jp.quatenex.pick.android.camera.shooting.controller.preview;

import android.graphics.Bitmap;

import java.io.FileInputStream;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageFileCacherImpl;

public class PreviewImageFileCacherImpl extends ImageFileCacherImpl {
	@Override
	protected Bitmap decodeStream(FileInputStream fis, CancelledAware owner) {
		Bitmap originalBitmap = super.decodeStream(fis, owner);
		Bitmap roundedCornerBitmap = PreviewHelper.getRoundedCornerBitmap(originalBitmap);
		return roundedCornerBitmap;
	}
}
