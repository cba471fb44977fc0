/*
 * Records a font the device has downloaded: its id, format, per-locale names, validity period and
 * download date. It can be built from a server Font and stores its locale names as JSON through
 * Gson. It finds its file through ZipFontHelper and answers expiry questions by passing its
 * status, available days and download date to ExpirableHelper with different extra-day offsets.
 * Instances sort by a sort order set after construction.
 */
package jp.quatenex.pick.android.camera.resource.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference.LocaleType;
import jp.quatenex.pick.android.camera.resource.helper.ExpirableHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipFontHelper;
import jp.quatenex.pick.android.common.model.BaseModel;

public class DownloadedFont extends BaseModel implements Serializable, Expirable, Comparable<DownloadedFont> {
	private static final long serialVersionUID = -5231759642397440637L;
	
	final static LogObject LOG = new LogObject("database");
	
	public long id;
	public String fileName;
	/**
	 * Per-locale display names. The full constructor replaces this list with the caller's list
	 * itself rather than a copy.
	 */
	public List<FontLocale> details = new ArrayList<FontLocale>();
	public FontFormat fontFormat = FontFormat.TTF;
	public int availableDays;
	public Date downloadedDate;
	public DownloadStatus downloadStatus = DownloadStatus.DOWNLOADED;
	
	/**
	 * No constructor sets this, so every instance sorts as 0 until setSortOrder is called.
	 */
	private int sortOrder = 0;
	
	public DownloadedFont() {
	}
	public DownloadedFont(long id, String fileName, FontFormat fontFormat,
			int availableDays, Date downloadedDate, List<FontLocale> details) {
		super();
		this.id = id;
		this.fileName = fileName;
		this.fontFormat = fontFormat;
		this.availableDays = availableDays;
		this.downloadedDate = downloadedDate;
		this.details = details;
	}
	public File getFontFile() {
		return ZipFontHelper.getFontFile(id, fontFormat);
	}
	
	public DownloadedFont(Font font, Date downloadedDate) {
		// Shares the Font's details list, so a change through either object shows in both.
		this(font.id, font.fileName, font.fontFormatType, font.availableDays, downloadedDate, font.details);
	}
	
	/**
	 * Returns the first entry whose language equals the given type, or null when none does. A null
	 * localeType matches nothing.
	 */
	public FontLocale getFontLocale (LocaleType localeType) {
		for (FontLocale detail : details) {
			if (detail.language.equals(localeType)) {
				return detail;
			}
		}
		return null;
	}
	
	public String getDetailsByJson() {
	  Gson gson = new Gson();
	  return gson.toJson(details);
	}
	
	/**
	 * A null parse result leaves the current list in place, and a parse failure is only logged, so
	 * a bad string never clears details.
	 */
	public void setDetailsByJson(String jsonArray) {
	  Gson gson = new Gson();
	    java.lang.reflect.Type type = new TypeToken<List<FontLocale>>(){}.getType();
	    
	    try {
	    	List<FontLocale> list = gson.fromJson(jsonArray, type);
	    	if (list != null) {
	    		this.details = list;
	    	}
	    } 
	    catch (Exception e) {
	    	LOG.warn(e);
	    }
	}
	
	@Override
	public boolean isReallyExpired() {
		return isExpired(EXPIRE_WARN_AVAILABLE_DAY);
	}
	
	@Override
	public boolean needToExpire() {
		// Expiry handling applies only to a font still marked DOWNLOADED. It reuses the
		// zero-offset check.
		return needToShowExpireWarnning() && downloadStatus.equals(DownloadStatus.DOWNLOADED);
	}
	
	@Override
	public boolean needToShowExpireWarnning() {
		return isExpired(0);
	}
	
	private boolean isExpired(int additionalDays) {
		return ExpirableHelper.isExpired(additionalDays, downloadStatus, availableDays, downloadedDate);
	}

	/**
	 * Compares by identity, which is enough for enum constants. Returns null when there is no
	 * English entry.
	 */
	public String getEnglishFontName () {
		for (FontLocale fontLocale : details) {
			if (fontLocale.language == LocaleType.ENGLISH) {
				return fontLocale.name;
			}				
		}

		return null;

	}
	
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	@Override
	public int compareTo(DownloadedFont another) {
		// Subtracts the sort orders, so lower values come first. For example, 2 against 5 gives
		// -3.
		return this.sortOrder - another.sortOrder;
	}
	

}
