/*
 * Cleans up downloaded resources in the background: run hands a ResourceCleaner to a single-thread
 * executor unless one is already marked running. The cleaner opens a fresh database container and
 * expires or cancels unlocked sections and fonts, deleting the files of those left not downloaded.
 * It then closes the database, prunes the stamp file cache and slowly deletes two legacy folders
 * under the internal and external cache. The worker thread itself sets and clears the running
 * flag.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.os.SystemClock;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBo;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBoImpl;
import jp.quatenex.pick.android.camera.resource.dao.DownloadedFontDao;
import jp.quatenex.pick.android.camera.resource.dao.FontMetaDao;
import jp.quatenex.pick.android.camera.resource.dao.SectionMetaDao;
import jp.quatenex.pick.android.camera.resource.helper.FileHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipFontHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.FontFormat;
import jp.quatenex.pick.android.camera.resource.model.FontMeta;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

public class ResourceCleanerService implements Runnable {
	
	static final String OLD_TOP_DIR1 = "camera";
	static final String OLD_TOP_DIR2 = "resource";
	
	static final LogObject LOG = new LogObject("njapp");
	
	class ResourceCleaner implements Runnable {
		/**
		 * Sleep in milliseconds, taken after every STEP_CLEAN_UP_FILE deletions in
		 * clearOldResourceGracefully.
		 */
		static final int CHECK_INTERVAL = 200;
		static final int STEP_CLEAN_UP_FILE = 10;
		
		@Override
		public void run() {
			HandyProfiler profiler = new HandyProfiler(LOG);
			running = true;
			try {
				if (AppConfig.isDebug()) {
					LOG.debug("=== ResourceCleaner.run begin ===");
				}
				// Any exception ends this pass and is logged. The finally block always clears
				// running, so the next run call can start a new pass.
				runExceptionSafely();
			} catch (Exception e) {
				LOG.warn(e);
			} finally  {
				running = false;
				if (AppConfig.isDebug()) {
					profiler.tockWithDebug("=== ResourceCleaner.run end ===");
				}
			}
		}
		
		private void runExceptionSafely() {
			DBContainer dbContainer = new DBContainer();
			HandyProfiler profiler = new HandyProfiler(LOG);
			
			// The container is closed even if a database step throws. The file-cache and
			// legacy-folder steps below run only when both database steps finished without an
			// exception.
			try {
				expireAndclearUnusedSection(dbContainer);
				expireAndclearUnusedFont(dbContainer);
			} finally {
				if (AppConfig.isDebug()) {
					profiler.tockWithDebug("=== ResourceCleaner.clearUnusedSection ===");
				}
				dbContainer.close();
			}
			clearNotNecessaryFileCache();
			clearOldResource();
		}

		private void expireAndclearUnusedFont(DBContainer dbContainer) {
			FontMetaDao fontMetaDao = dbContainer.fontMetaDao;
			DownloadedFontDao downloadedFontDao = dbContainer.downloadedFontDao;
			
			DownloadedFontBo bo = new DownloadedFontBoImpl();
			// Only fonts found in the unlocked meta map are examined. Downloaded fonts missing
			// from it are left alone.
			Map<Long, FontMeta> map = fontMetaDao.getUnlockedMap();
			List<DownloadedFont> downloadedFonts = downloadedFontDao.getList();
			HashSet<Long> ids = new HashSet<Long>();
			
			for (DownloadedFont downloadedFont : downloadedFonts) {
				if (map.containsKey(downloadedFont.id)) {
					if (downloadedFont.isReallyExpired()) {
						// 한계치를 넘었다면, 삭제 해 버린다.
						bo.cancelDownload(downloadedFont.id);
						// Resetting the local status puts this font's files into the delete set
						// for this same pass. A font that only needs to expire keeps its files
						// unless it was already not downloaded.
						downloadedFont.downloadStatus = DownloadStatus.NOT_DOWNLOADED;
					} else if (downloadedFont.needToExpire()) {
						bo.expireDownload(downloadedFont.id);
					}
					if (DownloadStatus.NOT_DOWNLOADED.equals(downloadedFont.downloadStatus)) {
						ids.add(downloadedFont.id);
					}
				}
			}
			clearUnusedFontFiles(ids);
		}
		
		private void clearUnusedFontFiles(HashSet<Long> ids) {
			String baseFontDir = ZipFontHelper.getBaseFontDir();
			File[] files = new File(baseFontDir).listFiles();
			if (files == null) {
				return;
			}
			
			for (File file : files) {
				if (file.isDirectory()) {
					continue;
				}
				try {
					StringBuilder suffixBuilder = new StringBuilder();
					// The two extensions joined by '|' form a regex alternation, so replaceAll
					// strips either one from the name. A file named 42 plus the TTF extension
					// parses to 42.
					suffixBuilder.append(FontFormat.TTF.extension).append('|').append(FontFormat.OTF.extension);
					long id = Long.parseLong(file.getName().replaceAll(suffixBuilder.toString(), ""));
					
					if (ids.contains(id)) {
						if (AppConfig.isDebug()) {
							LOG.info("ResourceCleaner.clearUnusedFontFiles " + file);
						}
						file.delete();
					}
				} catch (Exception e) {
					// Reached for names that are not a number after stripping. Such files are kept
					// and the loop moves on.
					LOG.warn(e);
				}
			}
		}

		private void clearOldResource() {
			// Each legacy folder name is checked under both the internal and the external cache
			// root, four directories in all.
			String[] dirNames = {OLD_TOP_DIR1, OLD_TOP_DIR2};
			for (String dirName : dirNames) {
				clearOldResourceGracefully(getCacheDir(PlatformUtils.getInternalCacheDir(), dirName));
				clearOldResourceGracefully(getCacheDir(PlatformUtils.getExternalCacheDir(), dirName));
			}
		}

		private void clearNotNecessaryFileCache() {
			HandyProfiler profiler = new HandyProfiler(LOG);
			MyStampHelper.deleteNotNecessaryFileCache();
			
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("=== ResourceCleaner.clearNotNecessaryFileCache ===");
			}
		}

		private void clearOldResourceGracefully(File targetDir) {
			if (targetDir.isDirectory()) {
				HandyProfiler profiler = new HandyProfiler(LOG);
				File[] files = targetDir.listFiles();
				if (files != null) {
					int i = 0;
					for (File file : files) {
						i++;
						// File.delete removes only files and empty directories. A subdirectory
						// that still holds files stays, and then targetDir.delete leaves the
						// folder in place too.
						file.delete();
						
						// Pauses after every tenth deletion: 25 files give two pauses, after the
						// 10th and the 20th, for 400 ms in total.
						if (i % STEP_CLEAN_UP_FILE == 0) {
							SystemClock.sleep(CHECK_INTERVAL);
						}
					}
				}
				targetDir.delete();
				
				if (AppConfig.isDebug()) {
					profiler.tockWithInfo("=== ResourceCleaner.clearOldResourceGracefully " + targetDir);
				}
			}
		}
		
		private void expireAndclearUnusedSection(DBContainer dbContainer) {
			SectionMetaDao sectionMetaDao = dbContainer.sectionMetaDao;
			List<SectionMeta> sectionMetas = sectionMetaDao.getUnlockedList();
			
			ManualSectionBo bo = new ManualSectionBoImpl();
			HashSet<Long> ids = new HashSet<Long>();
			for (SectionMeta sectionMeta : sectionMetas) {
				// A really expired section is cancelled and its local status reset, so its folder
				// is deleted in this pass. A section that only needs to expire keeps its folder.
				if (sectionMeta.isReallyExpired()) {
					// 한계치를 넘었다면, 삭제 해 버린다.
					bo.cancelDownload(sectionMeta.getSectionId());
					sectionMeta.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
				} else if (sectionMeta.needToExpire()) {
					bo.expireDownload(sectionMeta.getSectionId());
				}
				if (DownloadStatus.NOT_DOWNLOADED.equals(sectionMeta.getDownloadStatus())) {
					ids.add(sectionMeta.getSectionId());
				}
			}
			clearUnusedSectionFiles(ids);
		}
		
		
		private void clearUnusedSectionFiles(HashSet<Long> ids) {
			String base = ZipSectionHelper.getBaseSectionDir();
			File[] files = new File(base).listFiles();
			if (files == null) {
				return;
			}
			
			for (File file : files) {
				// Only directories are considered, and each folder name is parsed as a section id.
				// Names that do not parse are logged and skipped.
				if (!file.isDirectory()) {
					continue;
				}
				
				try {
					long id = Long.parseLong(file.getName());
					if (ids.contains(id)) {
						LOG.debug("ResourceCleaner.clearUnusedSection.deleteRecursively " + id);
						FileHelper.deleteRecursively(file);
					}
				} catch (Exception e) {
					LOG.warn(e);
				}
			}
			
		}
		
	}
	
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because the executor thread writes it while callers of run read it on other
	 * threads.
	 */
	volatile boolean running = false;
	
	@Override
	public void run() {
		if (running) {
			LOG.debug("=== ResourceCleaner is already running ===");
			return; // allow only one cleaner is running
		}
		MyStampHelper.initOnce();
		executor.execute(new ResourceCleaner());
	}
	
	public static File getCacheDir(File parentDir, String dirName) {
		// Joins the absolute parent path and the name with '/', so /cache plus camera gives
		// /cache/camera.
		String path = String.format("%s/%s", parentDir.getAbsolutePath(), dirName);
		return new File(path);
	}
}
