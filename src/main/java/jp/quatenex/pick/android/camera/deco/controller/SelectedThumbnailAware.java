/*
 * Supplies the bitmap of the currently selected thumbnail.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import jp.quatenex.common.android.image.SafeBitmap;

public interface SelectedThumbnailAware {
    SafeBitmap getSelectedThumbnail();
}
