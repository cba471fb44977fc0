/*
 * Builds one list of every downloadable stamp-related item from the stamp overview container: each
 * section's shop and regular representative stamps, then all stamps, then the fonts used by date
 * stamps. The container is loaded first if it is empty. An empty container or stamp map yields a
 * new empty list.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.resource.bo.EmptyOnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;

public class StampHelper {
    public static ArrayList<? extends DownloadableItem> getAllDownloadableStampList() {

        BeanContainer beanContainer = BeanContainerImpl.instance();
        StampOverviewBo sob = beanContainer.getBean(StampOverviewBo.class);
        // The load is started with a listener that does nothing with the result.
        if (sob.isContainerEmpty()) {
            sob.load(new EmptyOnLoadListener());
        }
        StampOverviewContainer container = sob.getContainer();

        if (container.isEmpty()) {
            return new ArrayList<DownloadableItem>();
        }

        HashMap<String, Stamp> stampMap = container.getStampMap();
        if (stampMap.isEmpty()) {
            return new ArrayList<DownloadableItem>();
        }

        ArrayList<DownloadableItem> downloadableList = new ArrayList<DownloadableItem>();

        // Sections are added first, then every stamp, so one stamp may appear more than once.
        for (StampSectionSummary sectionSummary : container.getSectionSummaryMap().values()) {
            downloadableList.addAll(sectionSummary.downloadableRepresentativeStampsForShop);
            downloadableList.addAll(sectionSummary.downloadableRepresentativeStamps);
        }
        downloadableList.addAll(stampMap.values());

        ArrayList<String> fonts = new ArrayList<String>();

        for (Stamp stamp : stampMap.values()) {
            if (stamp.isDateStamp()) {
                for (DateTimeFont font : stamp.details) {
                    // Fonts are deduplicated by name: two date stamps sharing a font add it once.
                    if (!fonts.contains(font.font)) {
                        fonts.add(font.font);
                        downloadableList.add(font);
                    }
                }
            }
        }
        return downloadableList;
    }
}
