/*
 * Builds the lists a font screen shows: server fonts and downloaded fonts, each split three ways
 * by app language, system language and English. populate() must run first. It attaches stored meta
 * and downloading state to each server font, indexes the fonts by id, and then rebuilds the lists.
 * updateDownloadingStatus later flips a font's flag through that index, and every list sees the
 * change because all lists hold the same Font objects.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.pick.android.camera.common.preference.BasicPreference.LocaleType;

public class FontOverviewContainer {
    public List<LocaledDownloadedFont> downloadedListWithAppLang = new ArrayList<LocaledDownloadedFont>();
    public List<LocaledDownloadedFont> downloadedListWithSystemLang = new ArrayList<LocaledDownloadedFont>();
    public List<LocaledDownloadedFont> downloadedListWithEngLang = new ArrayList<LocaledDownloadedFont>();
    
    public List<LocaledFont> listWithAppLang = new ArrayList<LocaledFont>();
    public List<LocaledFont> listWithSystemLang = new ArrayList<LocaledFont>();
    public List<LocaledFont> listWithEngLang = new ArrayList<LocaledFont>();
    
    /**
     * Index from font id to Font, rebuilt by populate and read by updateDownloadingStatus.
     */
    Map<Long, Font> fontMap = new HashMap<Long, Font>();
    
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("FontContainer\n");
    	// Reports only the size of each list, one per line, not the fonts themselves.
    	sb.append("\tdownloadedListWithAppLang "+downloadedListWithAppLang.size()).append("\n");
    	sb.append("\tdownloadedListWithSystemLang "+downloadedListWithSystemLang.size()).append("\n");
    	sb.append("\tdownloadedListWithEngLang "+downloadedListWithEngLang.size()).append("\n");
    	sb.append("\tlistWithAppLang "+listWithAppLang.size()).append("\n");
    	sb.append("\tlistWithSystemLang "+listWithSystemLang.size()).append("\n");
    	sb.append("\tlistWithEngLang "+listWithEngLang.size());
    	
    	return sb.toString();
    }
    
	public void updateDownloadingStatus(long sectionId, boolean downloading) {
		// The section id is looked up as a font id. Ids not in the map are silently ignored.
		Font font = fontMap.get(sectionId);
		if (font != null) {
			font.setDownloading(downloading);
		}
	}
	
	public boolean isEmpty() {
		// True only when all six lists are empty.
		return (listWithAppLang.isEmpty() && listWithSystemLang.isEmpty() && listWithEngLang.isEmpty())
					&&
			(downloadedListWithAppLang.isEmpty() && downloadedListWithSystemLang.isEmpty() && downloadedListWithEngLang.isEmpty());
	}
	

	public void populate (List<Font> fontList, List<DownloadedFont> downloadedList, Map<Long, FontMeta> fontMetaMap, LocaleType appLocale, LocaleType systemLocale, Set<Long> downloadingSectionIdSet) {
		// Cleared first so that fonts from an earlier populate can no longer be updated once they
		// are gone from the list.
		fontMap.clear();
		for (Font font : fontList) {
			FontMeta fontMeta = fontMetaMap.get(font.id);
			// Without a stored meta, the font keeps its own default FontMeta.
			if (fontMeta != null) {
				font.setFontMeta(fontMeta);
			}
			
			font.populate();
			
			// Every font's flag is set from the set, so a font that finished downloading since the
			// last call goes back to false.
			boolean isDownloading = downloadingSectionIdSet.contains(font.id);
			font.setDownloading(isDownloading);
			
			fontMap.put(font.id, font);
		}
		
		populateDownloadedFontList(downloadedList, appLocale, systemLocale);
		populateServerFontList(fontList, appLocale, systemLocale);
	}

	private void populateServerFontList (List<Font> fontList,  LocaleType appLocale, LocaleType systemLocale) {
		listWithAppLang = populateServerFontList(fontList, appLocale, true);
		// When the app and system locales are the same, the system list is not rebuilt, so the
		// same fonts are not listed twice.
		if (appLocale != systemLocale) {
			listWithSystemLang = populateServerFontList(fontList, systemLocale, true);
		}
		// The English list passes false, so it is always built, even when English is also the app
		// or system language.
		listWithEngLang = populateServerFontList(fontList, LocaleType.ENGLISH, false);
	}
	
	
	private void populateDownloadedFontList (List<DownloadedFont> downloadedList,  LocaleType appLocale, LocaleType systemLocale) {
		downloadedListWithAppLang = populateDownloaedFontList(downloadedList, appLocale, true);
		if (appLocale != systemLocale) {
			downloadedListWithSystemLang = populateDownloaedFontList(downloadedList, systemLocale, true);			
		}
		downloadedListWithEngLang = populateDownloaedFontList(downloadedList, LocaleType.ENGLISH, false);
	}
	
	private List<LocaledDownloadedFont> populateDownloaedFontList (List<DownloadedFont> downloadedList, LocaleType localeType, boolean needToCheckAlreadyUsed) {
		List<LocaledDownloadedFont> localedDownloadedList = null;
		// With the check on, English yields an empty list because the English list is built
		// separately. For example, an app locale of ENGLISH leaves the app list empty, and those
		// fonts appear only in the English list.
		if (!(needToCheckAlreadyUsed && localeType.equals(LocaleType.ENGLISH))) {
			localedDownloadedList = new ArrayList<LocaledDownloadedFont>();
			for (DownloadedFont downloadedFont : downloadedList) {
				FontLocale fontLocale = downloadedFont.getFontLocale(localeType);
				// Fonts with no name for this locale are left out of the list.
				if (fontLocale != null)
					localedDownloadedList.add(new LocaledDownloadedFont(downloadedFont, fontLocale));
			}
		}
		else {
			localedDownloadedList = new ArrayList<LocaledDownloadedFont>();			
		}
		return localedDownloadedList;
	}
	
	private List<LocaledFont> populateServerFontList (List<Font> fontList, LocaleType localeType, boolean needToCheckAlreadyUsed) {
		List<LocaledFont> localedList = null;
		// Same rule as the downloaded lists: a locale-specific request for English returns an
		// empty list.
		if (!(needToCheckAlreadyUsed && localeType.equals(LocaleType.ENGLISH))) {
			localedList = new ArrayList<LocaledFont>();
			for (Font font : fontList) {
				FontLocale fontLocale = font.getFontLocale(localeType);
				if (fontLocale != null)
					localedList.add(new LocaledFont(font, fontLocale));
			}
		}
		else {
			localedList = new ArrayList<LocaledFont>();			
		}
		return localedList;		
	}	
	
	

	
}
