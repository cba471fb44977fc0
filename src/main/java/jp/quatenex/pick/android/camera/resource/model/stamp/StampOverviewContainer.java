/*
 * Keeps an in-memory index of stamp categories, their section summaries and their stamps, plus the
 * store list and history items. Callers are expected to call populate(List) first to register
 * categories by id, then populate(Map, Map, Map) to fill the section and stamp indexes, attach
 * section metadata, and supply stamp lists and date/time fonts for manual-download sections.
 * setStores reuses the section metadata map saved by that second pass, so stores set before it get
 * null metadata. isNewmarkVisible checks every indexed section summary and then each store.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.resource.bo.DataVersionCheckable;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.Store;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;

/**
 * 스탬프 카테고리, 스탬프, 섹션 요약 정보를 한데 모아 조회할 수 있도록 하는 컨테이너.
 */
public class StampOverviewContainer implements DataVersionCheckable {
    
    static final LogObject LOG = new LogObject("njapp");
    HashMap<String, StampCategory> categoryMap;
    HashMap<String, Stamp> stampMap;
    HashMap<Long, StampSectionSummary> sectionSummaryMap;
    /**
     * Starts empty and is replaced only at the end of the second populate pass; setStores reads it
     * to attach metadata to each store's newmark sections.
     */
    volatile Map<Long, SectionMeta> sectionMetaMap;
    /**
     * Replaced as a whole by setStores rather than edited in place, so a reader sees either the
     * old list or the new one.
     */
    volatile List<Store> stores;
    List<HistoryDaoImpl.HistoryDaoItem> histories;
    
    private final String version;

    /**
     * Leaves the version null.
     */
    public StampOverviewContainer() {
        this(null);
    }
    public StampOverviewContainer(String version) {
        categoryMap = new HashMap<String, StampCategory>();
        stampMap = new HashMap<String, Stamp>();
        sectionSummaryMap = new HashMap<Long, StampSectionSummary>();
        sectionMetaMap = Collections.emptyMap();
        stores = Collections.emptyList();
        histories = Collections.emptyList();
        this.version = version;
    }
    
    public List<Store> getStores() {
        return stores;
    }
    
    /**
     * An identical list instance is ignored, so its sections are not re-linked; otherwise each
     * newmark section summary of every store gets its metadata looked up by section id. The list
     * must not be null because it is iterated.
     */
    public void setStores(List<Store> stores) {
        if (this.stores == stores)
            return;
        
        this.stores = stores;
        
        for (Store store : stores) {
            for (NewmarkSectionSummary summary : store.newmarkSectionSummaries) {
                summary.setSectionMeta(sectionMetaMap.get(summary.id));
            }
        }
    }
    
    public List<HistoryDaoImpl.HistoryDaoItem> getHistories() {
        return histories;
    }
    
    public void setHistories(List<HistoryDaoImpl.HistoryDaoItem> histories) {
        if (this.histories == histories)
            return;
        
        this.histories = histories;
    }
    
    @Override
    public String getVersion() {
        return version;
    }
    /**
     * Only the category index is checked, so a container holding stores or histories but no
     * categories still counts as empty.
     */
    public boolean isEmpty() {
        return categoryMap.isEmpty();
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("categoryMap - ").append(categoryMap.size());
        builder.append(", stampMap - ").append(stampMap.size());
        builder.append(", sectionSummaryMap - ").append(sectionSummaryMap.size());
        return builder.toString();
    }
    
    /**
     * Adds to the existing index without clearing it; a category whose id is already present
     * replaces the earlier entry.
     */
    public void populate(List<StampCategory> categoryList) {
        for (StampCategory category : categoryList) {
            categoryMap.put(category.id, category);
        }
    }
    
    /**
     * Linear scan over all categories; HashMap order is unspecified, so if two categories
     * contained the same section either id could be returned. Returns null when no category has
     * the section.
     */
    public String getCategoryIdBySectionId(long sectionId) {
        for (StampCategory c : categoryMap.values()) {
            if (c.getSectionSummary(sectionId) != null) {
                return c.id;
            }
        }
        return null;
    }
    
    /**
     * categoryList 데이터가 완성된 후의 초기화를 실시.
     */
    public void populate(Map<Long, SectionMeta> sectionMetaMap,
                         Map<Long, List<Stamp>> manualStampListMap,
                         Map<String, List<DateTimeFont>> dateTimeFontsMap) {
        
        // For each section: index it, attach its metadata (null if the map has none), build its
        // representative entries, swap in the manual stamp list, then populate and index each
        // stamp.
        for (StampCategory category : categoryMap.values()) {
            
            for (StampSectionSummary sectionSummary : category.getSectionSummaries()) {
                sectionSummaryMap.put(sectionSummary.id, sectionSummary);
                sectionSummary.setSectionMeta(sectionMetaMap.get(sectionSummary.id));
                // StampSectionSummary.populate appends to its lists, so running this pass twice
                // would duplicate representative entries.
                sectionSummary.populate();
                
                // 수동 다운로드의 것에 대해서는 여기서 후설정
                if (DownloadType.MANUAL.equals(sectionSummary.downloadType)) {
                    // A missing entry yields null, which setStamps ignores, leaving the section's
                    // existing stamp list.
                    sectionSummary.setStamps(manualStampListMap.get(sectionSummary.id));
                }
                
                for (Stamp stamp : sectionSummary.getStamps()) {
                    stamp.populate(sectionSummary.id, sectionSummary.detailControlEnabled);
                    // A stamp id seen in an earlier section is overwritten by the later one.
                    stampMap.put(stamp.id, stamp);
                    // 수동 다운로드의 것에 대해서는 여기서 후설정
                    if (DownloadType.MANUAL.equals(sectionSummary.downloadType)) {
                        stamp.setDateTimeFonts(dateTimeFontsMap.get(stamp.id));
                    }
                }
            }
            // Runs after all of the category's sections have their stamps in place.
            category.populate();
        }
        
        // Saved only after every section is processed, so a setStores call made after this point
        // can attach metadata.
        this.sectionMetaMap = sectionMetaMap;
    }
    
    public StampCategory getCategoryById(String id) {
        return categoryMap.get(id);
    }
    
    public Stamp getStampById(String id) {
        return stampMap.get(id);
    }
    
    /**
     * These getters return the live maps, so changes made through them alter the container's
     * indexes.
     */
    public HashMap<String, StampCategory> getCategoryMap() {
        return categoryMap;
    }
    
    public HashMap<String, Stamp> getStampMap() {
        return stampMap;
    }
    
    public HashMap<Long, StampSectionSummary> getSectionSummaryMap() {
        return sectionSummaryMap;
    }
    
    /**
     * Scans every section of every category and returns the first category whose section list
     * contains the stamp, or null.
     */
    public StampCategory getCategoryByStamp(Stamp selectedStamp) {
        for (String each : categoryMap.keySet()) {
            StampCategory category = categoryMap.get(each);
            for (StampSectionSummary sectionSummary : category.getSectionSummaries()) {
                if (sectionSummary.getStamps().contains(selectedStamp)) {
                    return category;
                }
            }
        }
        return null;
    }
    /**
     * 스티커 섹션이나 스토어 중 신작(new) 아이콘이 보여야 할 것이 있는지 여부를 구한다.
     */
    public boolean isNewmarkVisible() {
        // 스티커 섹션 요약 정보들 확인
        for (StampSectionSummary sectionSummary : getSectionSummaryMap().values()) {
            // Section summaries are checked before stores, and the first hit returns true; the
            // current time is read again for each section.
            if (SectionDateHelper.isNewMarkVisible(sectionSummary, new Date(System.currentTimeMillis()))) {
                if (AppConfig.isDebug()) {
                    LOG.info("sectionSummary isNewmarkVisible at " + sectionSummary.getSectionId());
                }
                return true;
            }
        }
        // 스토어 정보들 확인
        for (Store store : getStores()) {
            if (store.isNewmarkVisible()) {
                if (AppConfig.isDebug()) {
                    LOG.info("store isNewmarkVisible at " + store.id);
                }
                return true;
            }
        }
        return false;
    }
    
}
