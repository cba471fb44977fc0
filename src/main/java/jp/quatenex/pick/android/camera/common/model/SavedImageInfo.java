/*
 * Holds where a saved image ended up, as a content Uri and a file path, plus its orientation, in
 * public mutable fields.
 */
package jp.quatenex.pick.android.camera.common.model;

import android.net.Uri;

import jp.quatenex.pick.android.common.model.BaseModel;

public class SavedImageInfo extends BaseModel {

    public Uri uri;
    public String path;
    public int orientation;

    public SavedImageInfo() {
    }

    public SavedImageInfo(Uri uri, String path, int orientation) {
        this.uri = uri;
        this.path = path;
        this.orientation = orientation;
    }
}
