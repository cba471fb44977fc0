/*
 * Stamp-section strategy for ZipDownloader: it locates the section directory by section id, builds
 * the versioned Android zip URL, toggles the section's locked flag in the database, and completes
 * the download record after commit. checkResult is handed the temporary directory before it is
 * renamed, and it requires each stamp's image and thumbnail and each date-time font file to be
 * present.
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
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.SectionDetailBo;
import jp.quatenex.pick.android.camera.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.pick.android.camera.resource.helper.ZipDownloaderHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;

public class ZipStampSectionDownloaderStrategy implements ZipDownloaderStrategy {
	
	static final LogObject LOG = new LogObject("njapp");

	private StampSectionDetail sectionDetail;

	public ZipStampSectionDownloaderStrategy(StampSectionDetail sectionDetail) {
		AssertException.assertNotNull(sectionDetail);
		this.sectionDetail = sectionDetail;
	}

	/**
	 * Opens a fresh DBContainer for each call and closes it in finally even if the update throws.
	 */
	public void lock(boolean locked) {
		DBContainer db = new DBContainer();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			db.stampSectionMetaDao.updateLocked(sectionDetail.id, locked);
		}
		finally {
			db.close();
			
			if( AppConfig.isDebug() ) {
				profiler.tockWithDebug("ZipSectionDownloader.lock " + locked);
			}
		}
	}

	/**
	 * Each required path goes to ZipDownloaderHelper.raiseExceptionIfNotExists with its exists
	 * result; any exception it raises propagates to ZipDownloader.run, which rolls back.
	 */
	public void checkResult(File destDir) throws FileNotFoundException {
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			for( Stamp stamp: sectionDetail.stamps ) {
				String imagePath = stamp.getImageUrl();
				ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destDir, imagePath), imagePath);
				
				String thumbPath = stamp.getThumbImageUrl();
				ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destDir, thumbPath), thumbPath);
			}

			for( DateTimeFont dateTimeFont: sectionDetail.getDateTimeFonts() ) {
				ZipDownloaderHelper.raiseExceptionIfNotExists(ZipSectionHelper.exists(destDir, dateTimeFont.getSubPath()), dateTimeFont.getSubPath());
			}
		}
		finally {
			if( AppConfig.isDebug() ) {
				profiler.tockWithDebug("ZipSectionDownloader.checkResult");
			}
		}
	}
	
	public void updateDb() {
		SectionDetailBo<StampSectionDetail> sectionDetailBo = new StampSectionDetailBoImpl();
		sectionDetailBo.completeDownload(sectionDetail);
	}
	
	public File getDestinationDir() {
		return ZipSectionHelper.getSectionDir(sectionDetail.id, ResourceType.STAMP);
	}
	
	public String getZipUrl() {
		// Example: section id 12 at version 3 yields server + "stamp/12/android_3.zip".
		return  CameraServerHelper.getServer() + "stamp/" + sectionDetail.id + "/android_" + sectionDetail.version + ".zip";		
	}

}
