/*
 * Holds the section summaries shown in the store. populate stores the given list, then for each
 * section attaches its metadata, writes the section id back into that metadata, builds the
 * representative entries, swaps in the manual stamp list, and populates each stamp with the
 * section id and detail-control flag. Unlike StampOverviewContainer, it builds no id indexes and
 * sets no date/time fonts.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

public class StoreOverviewContainer {
    
    public List<StampSectionSummary> sectionSummaries = Collections.emptyList();
    
    public boolean isEmpty() {
        return sectionSummaries.isEmpty();
    }
    
    /**
     * 섹션 요약 목록을 설정하고 각 섹션의 초기화를 실시.
     */
    public void populate(List<StampSectionSummary> sectionSummaries,
                         Map<Long, SectionMeta> sectionMeta,
                         Map<Long, List<Stamp>> manualStampListMap) {
        // The caller's list is kept as given, so later changes to it show up here.
        this.sectionSummaries = sectionSummaries;
        
        for (StampSectionSummary sectionSummary : sectionSummaries) {
            sectionSummary.setSectionMeta(sectionMeta.get(sectionSummary.id));
            // The metadata fetched from the map is tagged with the section id it belongs to.
            sectionSummary.getSectionMeta().setSectionId(sectionSummary.id);
            sectionSummary.populate();
            
            // 수동 다운로드의 것에 대해서는 여기서 후설정
            if (DownloadType.MANUAL.equals(sectionSummary.downloadType)) {
                // A null entry from the map leaves the section's existing stamps unchanged.
                sectionSummary.setStamps(manualStampListMap.get(sectionSummary.id));
            }
            
            for (Stamp stamp : sectionSummary.getStamps()) {
                stamp.populate(sectionSummary.id, sectionSummary.detailControlEnabled);
            }
        }
    }
    
}
