/*
 * Records a downloaded font as cancelled (NOT_DOWNLOADED) or expired (DOWNLOADED_BUT_EXPIRED) and
 * removes what depended on it. Both public methods share one routine. It updates the download row,
 * drops the font from font history, and moves the font's text-history names into the clean-up
 * reservation table.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;

public class DownloadedFontBoImpl implements DownloadedFontBo {
	static final LogObject LOG = new LogObject("njapp");
	
	@Override
	public void cancelDownload(long id) {
		this.updateDownloadStatusAndClearHistory(id, DownloadStatus.NOT_DOWNLOADED);
	}

	@Override
	public void expireDownload(long id) {
		this.updateDownloadStatusAndClearHistory(id, DownloadStatus.DOWNLOADED_BUT_EXPIRED);
	}

	void updateDownloadStatusAndClearHistory(long id, DownloadStatus downloadStatus) {
		DBContainer dbContainer = new DBContainer();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			dbContainer.downloadedFontDao.update(id, downloadStatus);
			// History rows for downloaded fonts are keyed by the DOWNLOADED type plus the id as a
			// string, and the text-history lookup below uses the same key.
			dbContainer.fontHistoryDao.delete(new GenericFont(FontType.DOWNLOADED, null, Long.toString(id), null));
			List<TextHistory> textHistoryList = dbContainer.textHistoryDao.getList(FontType.DOWNLOADED, Long.toString(id));
	        List<String> myStampFileNames = new ArrayList<String>();
	        for (TextHistory textHistory : textHistoryList) {
	            myStampFileNames.add(textHistory.name);
	        }
	        // The names are reserved for clean-up before the text-history rows are deleted, so
	        // they stay recorded once the rows that held them are gone.
	        dbContainer.cleanUpReservedMyStampDao.insert(myStampFileNames);
	        for (TextHistory textHistory : textHistoryList) {
	        	dbContainer.textHistoryDao.delete(textHistory.name);
	        }
		} finally {
			// The database is closed even when a step throws; the timing is logged only in debug
			// builds.
			dbContainer.close();
	        if (AppConfig.isDebug()) {
	        	profiler.tockWithDebug(String.format("DownloadedFontBoImpl.updateDownloadStatusAndClearHistory(%d, %s)", id, downloadStatus));
	        }
		}
	}
}
