/*
 * Contract for deleting a just-saved image on request: the caller reports saves, passes incoming
 * intents, and is notified after each deletion.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Intent;
import android.net.Uri;

public interface TrashImageController {
    public static interface OnImageDeletedListener {
        public void onImageDeleted();
    }

    public static final String PARAM_KEY_TRASHED = "param_trashed";

    public void notifyImageSaved(Uri uri);

    public boolean runDeleteAsyncIfRequested(Intent intent);

    public void reset();
}
