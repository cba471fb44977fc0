/*
 * Unwraps a SafeBitmap, returning null when the wrapper is null, holds no bitmap, or its bitmap is
 * recycled, so callers check one value.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.graphics.Bitmap;

import jp.quatenex.common.android.image.SafeBitmap;

public class SafeBitmapChecker {
    public static Bitmap getBitmapSafely(SafeBitmap bm) {
        if (bm == null) {
            return null;
        }
        Bitmap bitmap = bm.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }
}
