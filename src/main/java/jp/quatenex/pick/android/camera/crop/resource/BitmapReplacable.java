/*
 * Takes a bitmap to swap in; border styles pass their pattern bitmap or null.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import android.graphics.Bitmap;

import jp.quatenex.pick.android.camera.common.helper.ContextAware;

public interface BitmapReplacable extends ContextAware {
    void replace(Bitmap bitmap);
}
