/*
 * Static helpers for stamp data held by a StampOverviewBo from the shared bean container, and for
 * the stamp selection history in the database. One builds a flat list of downloadable items and
 * another looks up a category's section summaries. Two run history writes through a
 * DatabaseAsyncTask and return at once, leaving the database work to the task.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.bo.EmptyOnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;

public class StampShopHelper {

    /** スタンプと DateTime スタンプのフォント（フォント名ごとに1つ）をまとめた一覧を返す */
    public static ArrayList<? extends DownloadableItem> getAllDownloadableStampList() {
        // If the container is empty, a load is started with a listener that ignores the result,
        // and the container is read straight away; if the load has not filled it by then, an empty
        // list comes back.
        BeanContainer beanContainer = BeanContainerImpl.instance();
        StampOverviewBo bo = beanContainer.getBean(StampOverviewBo.class);

        if (bo.isContainerEmpty()) {
            bo.load(new EmptyOnLoadListener());
        }

        ArrayList<DownloadableItem> results;
        StampOverviewContainer container = bo.getContainer();
        if (container.isEmpty()) {
            results = new ArrayList<DownloadableItem>();
        } else {
            HashMap<String, Stamp> stampMap = container.getStampMap();
            if (stampMap.isEmpty()) {
                results = new ArrayList<DownloadableItem>();
            } else {
                results = new ArrayList<DownloadableItem>();

                // The result lists, in order, each section's shop representatives and then its
                // representatives, then all stamps, then the fonts; nothing is removed as a
                // duplicate across these groups.
                for (StampSectionSummary ssm : container.getSectionSummaryMap().values()) {
                    results.addAll(ssm.downloadableRepresentativeStampsForShop);
                    results.addAll(ssm.downloadableRepresentativeStamps);
                }

                results.addAll(stampMap.values());

                ArrayList<String> dateTimeFontNames = new ArrayList<String>();
                for (Stamp s : stampMap.values()) {
                    if (s.isDateTimeStamp()) {
                        for (DateTimeFont detail : s.details) {
                            // Fonts are kept once per font name, taking the first detail met in
                            // the HashMap's iteration order, which that map does not fix.
                            if (!dateTimeFontNames.contains(detail.font)) {
                                dateTimeFontNames.add(detail.font);
                                results.add(detail);
                            }
                        }
                    }
                }
            }
        }

        return results;
    }

    public static void deleteNormalStampHistory(final Stamp stamp, final StampShopGridAdapter adapter) {
        DatabaseAsyncTask historyTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {
                BeanContainer beanContainer = BeanContainerImpl.instance();
                DBContainer db = beanContainer.getBean(DBContainer.class);
                // Removes the stamp's history entry of type STAMP.
                db.historyDao.removeHistory(HistoryType.STAMP, stamp.id);
                return true;
            }

            @Override
            protected void onSucceeded() {
                // リストから削除する
                adapter.remove(stamp, HistoryType.STAMP);
            }

            @Override
            protected void onFailed() {
                // 失敗しても特に何もしない
            }
        };
        historyTask.execute();
    }

    public static void saveStampSelectionHistory(final Stamp stamp, final HistoryType type) {
        DatabaseAsyncTask historyTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainer beanContainer = BeanContainerImpl.instance();
                DBContainer db = beanContainer.getBean(DBContainer.class);
                // Stores the type, the stamp id and the stamp's effective scale; nothing is
                // reported back to the caller.
                db.historyDao.addHistory(type, stamp.id, stamp.getEffectiveScale(), 0);
                return true;
            }

            @Override
            protected void onSucceeded() {
                // nothing to do.
            }
        };
        historyTask.execute();
    }

    public static List<StampSectionSummary> getSectionSummaries(String targetStampCategoryId) {
        BeanContainer beanContainer = BeanContainerImpl.instance();
        StampOverviewBo stampOverviewBo = beanContainer.getBean(StampOverviewBo.class);
        StampOverviewContainer stampOverviewContainer = stampOverviewBo.getContainer();
        // Unlike getAllDownloadableStampList, this starts no load; an unknown id gives an empty,
        // unmodifiable list.
        StampCategory targetStampCategory = stampOverviewContainer.getCategoryById(targetStampCategoryId);
        return targetStampCategory == null ? Collections.<StampSectionSummary> emptyList() : targetStampCategory.getSectionSummaries();
    }
}
