/*
 * Stores a single boolean flag in a SharedPreferences file and reads it back as false when it is
 * absent. Writes go through setIntroOpenInfo, which hands the check and the save to HandyExecutor,
 * so the value may be written after the call returns; clearGalleryOpened wipes the whole file.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class GalleryOpenChecker {

    static final String PREFS_GALLERY_OPEN_INFO = "galleryOpenInfo";
    static final String PREF_IS_GALLERY_OPENED = "isGalleryOpened";

    private Context context;

    public GalleryOpenChecker(Context context) {
        this.context = context;
    }

    public boolean isGalleryOpened() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GALLERY_OPEN_INFO,
                Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(PREF_IS_GALLERY_OPENED, false);
    }

    public void clearGalleryOpened() {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS_GALLERY_OPEN_INFO,
                Context.MODE_MULTI_PROCESS).edit();
        // clear() removes every key in this preferences file, not just the flag, and commit()
        // writes the change synchronously.
        e.clear();
        e.commit();
    }

    public void setIntroOpenInfo(final boolean opened) {
        HandyExecutor.execute(new Runnable() {

            public void run() {
                // Once true is stored, this check turns later calls into no-ops; a stored false
                // can still be replaced, so false then true leaves true.
                if (!isGalleryOpened()) {
                    saveGalleryOpenInfo(opened);
                }
            }
        });
    }

    private void saveGalleryOpenInfo(boolean opened) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS_GALLERY_OPEN_INFO,
                Context.MODE_PRIVATE).edit();

        e.putBoolean(PREF_IS_GALLERY_OPENED, opened);
        e.commit();
    }

}
