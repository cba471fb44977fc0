/*
 * Handles one font's zip download for a LocaledFont. It builds the download URL and destination
 * directory from the font's id, file name, version and format. checkResult finds the extracted
 * font file and moves it to its final path, and updateDb records the download time. lock stores a
 * locked flag in the font meta table after deleting font files: only the font file when preparing,
 * the whole font directory otherwise. Each database step opens its own DBContainer and closes it
 * in finally.
 */
package jp.quatenex.pick.android.camera.resource.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.resource.helper.FileHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipDownloaderHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipFontHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;

public class ZipFontDownloaderStrategy implements ZipDownloaderStrategy {
    
    /**
     * Log tag used by the profilers, which time steps only in debug builds.
     */
    static final LogObject LOG = new LogObject("njapp");
    /**
     * Supplies the id, format and file name behind every path and the URL; the constructor rejects
     * null.
     */
    private final LocaledFont localedFont;
    
    public ZipFontDownloaderStrategy(LocaledFont localedFont) {
        AssertException.assertNotNull(localedFont);
        this.localedFont = localedFont;
    }

    /**
     * With prepare true only the existing font file is deleted; with false the whole font
     * directory goes. In both cases prepare is then written as the locked flag.
     */
    @Override
    public void lock(boolean prepare) {
        if (prepare) {
            ZipFontHelper.getFontFile(localedFont.getId(), localedFont.getFontFormat()).delete();
        } else {
            FileHelper.deleteRecursively(ZipFontHelper.getFontDir(localedFont.getId()));
        }
        
        DBContainer db = new DBContainer();
        HandyProfiler profiler = new HandyProfiler(LOG);
        // The database is closed in finally, so a failed update does not leave it open.
        try {
            db.fontMetaDao.updateLocked(localedFont.getId(), prepare);
        } finally {
            db.close();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipFontDownloaderStrategy.lock");
            }
        }
    }

    /**
     * Looks for the extracted file by id, file name and format inside destination. A missing file
     * raises an exception that names the zip URL.
     */
    @Override
    public void checkResult(File destination) throws FileNotFoundException {
        HandyProfiler profiler = new HandyProfiler(LOG);

        try {
            File tempFile = ZipFontHelper.getDownlaodedFontFile(
                    destination, 
                    localedFont.getId(), 
                    localedFont.font.fileName, 
                    localedFont.getFontFormat());

            ZipDownloaderHelper.raiseExceptionIfNotExists(tempFile.exists(), getZipUrl());
            File realFile = ZipFontHelper.getFontFile(localedFont.getId(), localedFont.getFontFormat());
            // renameTo reports failure by returning false instead of throwing, so the failure is
            // turned into an exception here.
            if (!tempFile.renameTo(realFile)) {
                throw new RuntimeException("failed to rename");
            }
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipFontDownloaderStrategy.checkResult");
            }
        }
    }

    @Override
    public void updateDb() {
        DBContainer db = new DBContainer();
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            // Stores the current time as the font's download time.
            DownloadedFont downloadedFont = new DownloadedFont(localedFont.font, new Date());
            db.downloadedFontDao.update(downloadedFont);
        } finally {
            db.close();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipFontDownloaderStrategy.updateDb");
            }
        }
    }

    
    @Override
    public File getDestinationDir() {
        return ZipFontHelper.getFontDir(localedFont.getId());
    }

    /**
     * For id 12, file name abc and version 3 this yields the server followed by
     * font/12/12_abc_3.zip; 128 is only the builder's initial capacity.
     */
    @Override
    public String getZipUrl() {
        Font font = localedFont.font;
        return new StringBuilder(128)
        .append(CameraServerHelper.getServer()).append("font/").append(font.id).append("/")
        .append(font.id).append("_").append(font.fileName).append("_").append(font.version).append(".zip")
        .toString();   
    }
}
