/*
 * Handles one manual stamp section's zip download. It derives the section's download URL and
 * destination directory from its id and version. checkResult confirms the extracted files exist,
 * updateDb marks the download complete through ManualSectionBo, and lock stores a locked flag for
 * the section. No files are deleted here.
 */
package jp.quatenex.pick.android.camera.resource.service;

import java.io.File;
import java.io.FileNotFoundException;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBo;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBoImpl;
import jp.quatenex.pick.android.camera.resource.helper.ZipDownloaderHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;
import jp.quatenex.pick.android.camera.resource.model.DateFont;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.camera.resource.model.Stamp;

public class ZipSectionDownloaderStrategy implements ZipDownloaderStrategy {
    
    /**
     * Log tag for the profilers, which time steps only in debug builds.
     */
    static final LogObject LOG = new LogObject("njapp");
    /**
     * Its stamps and date fonts list the files that must be present after extraction; the
     * constructor rejects null.
     */
    private ManualSection manualSection;
    
    public ZipSectionDownloaderStrategy(ManualSection manualSection) {
        AssertException.assertNotNull(manualSection);
        this.manualSection = manualSection;
    }

    /**
     * Writes prepare as the section's locked flag, closing the database in finally even if the
     * update throws.
     */
    @Override
    public void lock(boolean prepare) {
        DBContainer db = new DBContainer();
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            db.sectionMetaDao.updateLocked(manualSection.id, prepare);
        } finally {
            db.close();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipSectionDownloader.lock " + prepare);
            }
        }
    }

    /**
     * Each stamp needs both its image and its thumbnail, and each date font its sub path. The
     * first missing file raises an exception naming that path. Empty lists pass without any check.
     */
    @Override
    public void checkResult(File destination) throws FileNotFoundException {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            for (Stamp stamp : manualSection.stamps) {
                ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destination, stamp.getImageUrl()), stamp.getImageUrl());
                ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destination, stamp.getThumbImageUrl()), stamp.getThumbImageUrl());
            }

            for (DateFont dateFont : manualSection.getDateFonts()) {
                ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destination, dateFont.getSubPath()), dateFont.getSubPath());
            }
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipSectionDownloader.checkResult");
            }
        }
    }

    @Override
    public void updateDb() {
        // Creates a new ManualSectionBoImpl on each call and gives it the whole section.
        ManualSectionBo manualSectionBo = new ManualSectionBoImpl();
        manualSectionBo.completeDownload(manualSection);
    }

    @Override
    public File getDestinationDir() {
        // Keyed by section id alone, so each version of a section extracts into the same
        // directory.
        return ZipSectionHelper.getSectionDir(manualSection.id);
    }
    
    /**
     * For section id 7 and version 2 this yields the server followed by stamp/7/android_2.zip.
     */
    @Override
    public String getZipUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(CameraServerHelper.getServer())
            .append("stamp/")
            .append(manualSection.id)
            .append("/android_")
            .append(manualSection.version)
            .append(".zip");

        return sb.toString();
    }
}
