/*
 * Lets a context-aware object swap in a new Bitmap through replace.
 */
package jp.quatenex.pick.android.camera.common.attribute;

import android.graphics.Bitmap;

import jp.quatenex.pick.android.common.helper.ContextAware;

public interface BitmapReplacable extends ContextAware {

    void replace(Bitmap bitmap);

}
