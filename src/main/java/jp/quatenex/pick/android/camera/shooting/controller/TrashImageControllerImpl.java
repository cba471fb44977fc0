/*
 * Deletes the most recently saved photo when an intent carries PARAM_KEY_TRASHED. notifyImageSaved
 * stores each saved URI in CameraPreference, and runDeleteAsyncIfRequested deletes the stored
 * image. If no URI is stored yet, it sets deleteReserved, so the next notifyImageSaved deletes
 * that image instead of storing it. Deletion runs through the ContentResolver as a serial async
 * task, and the listener is called afterwards.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

public class TrashImageControllerImpl implements TrashImageController {
    private static final LogObject LOG = new LogObject(TrashImageController.class.getSimpleName());

    /**
     * Marks that no image is stored; setUri writes it in place of null.
     */
    static final Uri EMPTY_URI = Uri.parse("");
    private CameraPreference cameraPreference;
    private Activity owner;
    private OnImageDeletedListener onImageDeletedListener;

    public TrashImageControllerImpl(Activity owner, OnImageDeletedListener onImageDeletedListener) {
        this.owner = owner;
        this.onImageDeletedListener = onImageDeletedListener;
        cameraPreference = CameraPreferenceAsyncImpl.instance();
    }

    /**
     * Set when a trash request arrives before the image URI is known; cleared when a delete is
     * scheduled or on reset.
     */
    boolean deleteReserved = false;

    public void notifyImageSaved(Uri uri) {
        if (AppConfig.isDebug()) {
            LOG.debug("notifyImageSaved " + uri);
        }

        // An empty URI means no image was saved, so neither a pending delete nor the stored URI
        // changes.
        if (EMPTY_URI.equals(uri)) {
            LOG.warn("TrashImageControllerImpl.notifyImageSaved uri is null");

        } else if (deleteReserved) {
            runDeleteAsnycInternal(uri);

        } else {
            setUri(uri);
        }
    }

    private void setUri(Uri uri) {
        if (uri == null) {
            uri = EMPTY_URI;
        }
        cameraPreference.setSavedImageUri(uri);
    }

    private Uri getUri() {
        return cameraPreference.getSavedImageUri();
    }

    /**
     * Returns true only when a stored image is scheduled for deletion now; returns false when the
     * intent lacks the trash flag or the delete is deferred.
     */
    public boolean runDeleteAsyncIfRequested(Intent intent) {
        boolean deleted = false;

        if (intent != null && intent.getBooleanExtra(PARAM_KEY_TRASHED, false)) {
            if (AppConfig.isDebug()) {
                LOG.info("=== runDeleteAsyncIfRequested ");
            }
            if (EMPTY_URI.equals(getUri())) {
                LOG.warn("=== runDeleteAsyncIfRequested reserved");
                deleteReserved = true;

            } else {
                runDeleteAsnycInternal(getUri());

                // Clears the stored URI, so a second trash intent reserves a new delete instead of
                // targeting this image again.
                setUri(null);

                deleted = true;
            }
        }
        return deleted;
    }

    private void runDeleteAsnycInternal(final Uri localUri) {
        // Cleared first so that only the pending image is deleted, not the save after it as well.
        deleteReserved = false;

        if (AppConfig.isDebug()) {
            LOG.info("=== runDeleteAsnycInternal " + localUri);
        }

        HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                ContentResolver cr = owner.getContentResolver();

                cr.delete(localUri, null, null);

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Called without checking result or e.
                onImageDeletedListener.onImageDeleted();
            }
        });
        // Runs on PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR rather than on the task's default
        // executor.
        task.executeOnExecutor(PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR);

    }

    /**
     * Drops both the stored URI and any pending reservation, so a later save is kept rather than
     * deleted.
     */
    public void reset() {
        setUri(null);
        deleteReserved = false;
    }
}
