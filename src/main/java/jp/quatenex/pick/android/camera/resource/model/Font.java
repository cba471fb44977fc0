/*
 * Server-side font listing: metadata, per-locale names, format and dates, plus client state
 * attached afterwards. The reported download status combines a stored status with a volatile
 * downloading flag that takes precedence. New-mark read state lives in a FontMeta object that
 * populate() links to this font's id.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference.LocaleType;
import jp.quatenex.pick.android.common.model.BaseModel;

public class Font extends BaseModel implements Serializable{
	private static final long serialVersionUID = -5231759642397440637L;
	
	final static LogObject LOG = new LogObject("njapp");
	
	public long id;
	public String fileName;
	public long fileSize;
	public int availableDays;
	public int version;
	public List<FontLocale> details = new ArrayList<FontLocale>();
	public FontFormat fontFormatType;
	public String copyright;
	public String author;
	public String description;
	public Date downloadableDate;
	public Date newMarkDate;
	/**
	 * Starts with a fresh FontMeta so the getters and setters work before setFontMeta is called.
	 */
	private FontMeta fontMeta = new FontMeta();
	
	private DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
	public int sortOrder = 0;
	private volatile boolean downloading;
	
	public FontLocale getFontLocale(LocaleType localeType) {
		for (FontLocale detail : details) {
			if (detail.language.equals(localeType)) {
				return detail;
			}
		}
		return null;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public boolean isDownloadableExpired() {
		return DateHelper.isDownloadableExpired(downloadableDate);
	}
	
	public DownloadStatus getDownloadStatus () {
		// While downloading is true, the stored status is hidden. For example, a stored DOWNLOADED
		// with downloading set reports DOWNLOADING.
		return downloading ? DownloadStatus.DOWNLOADING : downloadStatus;
	}

	public void setDownloading (boolean downloading) {
		this.downloading = downloading;
	}


	public String getEnglishFontName () {
		for (FontLocale fontLocale : details) {
			if (fontLocale.language == LocaleType.ENGLISH) {
				return fontLocale.name;
			}				
		}

		return null;
	}

	public Date getLastReadDateOfNewMark() {
		return fontMeta.lastReadDateOfNewMark;
	}

	public void setFontMeta(FontMeta fontMeta) {
		this.fontMeta = fontMeta;
	}

	public void setLastReadDateOfNewMark(Date lastReadDateOfNewMark) {
		// Writes into the current FontMeta object, which may be the same object held in the map
		// given to FontOverviewContainer.populate.
		fontMeta.lastReadDateOfNewMark = lastReadDateOfNewMark;
	}

	public FontMeta getFontMeta () {
		return fontMeta;
	}

	public void populate() {
		// Ties the meta to this font. Call it after setFontMeta; otherwise a replaced meta keeps
		// whatever fontId it had.
		fontMeta.fontId = id;
	}

}
