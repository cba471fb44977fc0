/*
 * Runs the popup menu attached to each section header of a stamp list. It decides which actions
 * (website, detail, delete) apply to the tapped section, shows the popup, and then folds, unfolds,
 * deletes, opens detail or opens the section link. It wraps either a StampShopGridAdapter or a
 * StampGridAdapter, and the public constructors pass null for the other one. The private lookups
 * check that to find the row's position, section summary and generic id. Action callbacks resolve
 * their section from the separator view held by the popup helper, so that view must be the tapped
 * section when they run. History categories write fold state through GenericSectionDBUtil on the
 * calling thread, while other categories write it through the stamp section DAO on a
 * DatabaseAsyncTask.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.pick.android.camera.activity.StampShopSectionDetailActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.util.ShopSectioinHelper;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.helper.StampShopHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.WebBrowserHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class StampSectionPopupHandler implements ShopSectionPopupHandler {

    private final Activity owner;
    private final StampCategoryModel categoryModel;
    /**
     * Only one of adapter and gridAdapter is expected to be non-null; every lookup below tests
     * adapter first and falls back to gridAdapter.
     */
    private final StampShopGridAdapter adapter;
    private final StampGridAdapter gridAdapter;
    private final SectionPopupHelper popupHelper;
    /**
     * Area code attached to every NStatHelper event sent from this handler; the constructor picks
     * it from the calling screen.
     */
    private String nClickAreaCode;
    private final GenericSectionDBUtil genericSectionDBUtil;

    public StampSectionPopupHandler(Activity owner, StampCategoryModel categoryModel, StampShopGridAdapter adapter,
            ListView listView, GenericSectionDBUtil genericSectionDBUtil) {
        // Shop screen: no StampGridAdapter, and a fixed event area code.
        this(owner, categoryModel, adapter, null, listView, genericSectionDBUtil, "cmr_sss");
    }

    /**
     * The older stamp tab screen (StampGridActivity) drives the same popup over its StampGridAdapter.
     */
    public StampSectionPopupHandler(Activity owner, StampTabType tabType, StampGridAdapter gridAdapter,
            ListView listView, GenericSectionDBUtil genericSectionDBUtil, boolean fromLiveMode, boolean isBeautyMode) {
        // Tab screen: the tab type is wrapped in a new StampCategoryModel, and fromLiveMode
        // chooses between the two event area codes.
        this(owner, new StampCategoryModel(tabType, 0), null, gridAdapter, listView, genericSectionDBUtil,
                fromLiveMode ? "cmr_lss" : "cmr_ssm");
    }

    private StampSectionPopupHandler(Activity owner, StampCategoryModel categoryModel, StampShopGridAdapter adapter,
            StampGridAdapter gridAdapter, ListView listView, GenericSectionDBUtil genericSectionDBUtil, String nClickAreaCode) {
        this.owner = owner;
        this.categoryModel = categoryModel;
        this.adapter = adapter;
        this.gridAdapter = gridAdapter;
        this.genericSectionDBUtil = genericSectionDBUtil;
        // Each handler owns its own popup helper, bound to the given list view.
        this.popupHelper = new SectionPopupHelper(owner, listView);
        this.nClickAreaCode = nClickAreaCode;
    }

    /**
     * The separator view's tag is the ViewHolder of whichever adapter built it, so the cast only
     * succeeds when the tag's ViewHolder type matches the adapter that is set; the position
     * indexes that adapter's gridRowItemList.
     */
    private int positionOf(View separatorView) {
        Object holder = separatorView.getTag();
        return adapter != null ? ((StampShopGridAdapter.ViewHolder) holder).position : ((StampGridAdapter.ViewHolder) holder).position;
    }

    private StampSectionSummary sectionAt(int position) {
        // Reads the row from the active adapter's gridRowItemList, so a position outside that list
        // throws.
        return adapter != null ? adapter.gridRowItemList.get(position).section : gridAdapter.gridRowItemList.get(position).section;
    }

    private long genericIdAt(int position) {
        // The two row types name the generic section id field differently.
        return adapter != null ? adapter.gridRowItemList.get(position).genericId : gridAdapter.gridRowItemList.get(position).genericSectionId;
    }

    private BaseAdapter listAdapter() {
        return adapter != null ? adapter : gridAdapter;
    }

    @Override
    public void onClickPopupBtn(View v) {
        // The popup button sits two levels below the section's separator view, so the grandparent
        // is the section row.
        View sectionView = (View) v.getParent().getParent();
        int position = positionOf(sectionView);

        // Each getter returns null for an action that does not apply, and makeSectionPopupTypes
        // receives those nulls alongside the real entries.
        ArrayList<SectionPopupModel> popupTypes = SectionPopupModel.makeSectionPopupTypes(
                getHomepageSectionPopup(sectionAt(position).link),
                getDetailSection(sectionView),
                getDeletableSection(sectionView));

        View paddingTopView = sectionView.findViewById(R.id.separator_top_padding);
        int top = 0;
        // Only rows after the first add the top padding view's height. For example, with padding
        // 20, button top 10, bottom 50 and paddingTop 4, yOnTop is 20+10+4=34 and yOnButtom is
        // 20+50-4=66; at position 0 they are 14 and 46.
        if (position != 0) {
            top = paddingTopView.getHeight();
        }
        int yOnTop = top + v.getTop() + v.getPaddingTop();
        int yOnButtom = top + v.getBottom() - v.getPaddingTop();

        popupHelper.showPopup(v, sectionView, yOnTop, yOnButtom, popupTypes);
    }

    private SectionPopupModel getHomepageSectionPopup(String link) {
        SectionPopupModel sp;
        // A blank link means the popup gets no website entry.
        if (StringUtils.isBlank(link)) {
            sp = null;
        } else {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPopupHomepageBtn(v);
                }
            };
            sp = new SectionPopupModel(SectionPopupModel.SectionPopupType.WEBSITE, onClickListener);
        }
        return sp;
    }

    private SectionPopupModel getDeletableSection(View separatorView) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopupDeleteBtn(v);
            }
        };

        // History sections can always be deleted; other sections offer delete only when they are
        // not auto-download and are already downloaded.
        if (categoryModel.isHistoryCategory()) {
            return new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);

        } else {
            SectionPopupModel sp = null;
            StampSectionSummary section = sectionAt(positionOf(separatorView));
            if (section.getDownloadType() != DownloadType.AUTO) {
                SectionMeta sectionMeta = section.getSectionMeta();
                if (sectionMeta.isDownloaded()) {
                    sp = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
                }
            }
            return sp;
        }
    }

    private SectionPopupModel getDetailSection(View separatorView) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopupDetailBtn(v);
            }
        };

        // History sections never offer detail; others offer it once downloaded or when their
        // download type is AUTO.
        if (categoryModel.isHistoryCategory()) {
            return null;

        } else {
            SectionPopupModel sp = null;
            StampSectionSummary section = sectionAt(positionOf(separatorView));
            SectionMeta sectionMeta = section.getSectionMeta();
            if (sectionMeta.isDownloaded() || section.downloadType == DownloadType.AUTO) {
                sp = new SectionPopupModel(SectionPopupModel.SectionPopupType.DETAIL, onClickListener);
            }
            return sp;
        }
    }

    @Override
    public void dismissPopup() {
        popupHelper.dismissPopup();
    }

    @Override
    public void onClickPopupFoldBtn(View v) {
        View sectionView = (View) v.getParent().getParent();
        // Stored first so getSectionId and getSeparatorView below refer to the tapped section.
        popupHelper.setSeparatorView(sectionView);
        String sectionId = getSectionId();

        if (categoryModel.isHistoryCategory()) {
            long genericId = genericIdAt(positionOf(getSeparatorView()));
            Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
            // The cached entry is replaced with a folded meta, and updateFold then writes the same
            // state to the database and refreshes the list.
            genericSectionMap.put(genericId, new GenericSectionMeta(genericId, true));
            updateFold(genericId, true, genericSectionDBUtil);

        } else {
            NStatHelper.sendEvent(nClickAreaCode, "closeselect", sectionId);
            SectionMeta sectionMeta = getSectionMeta(getSeparatorView());

            // Flagged on the in-memory meta at once, while updateFold persists it asynchronously
            // for this category type.
            sectionMeta.folded = true;
            updateFold(sectionMeta.getSectionId(), true, genericSectionDBUtil);
        }
    }

    @Override
    public void onClickPopupUnFoldBtn(View v, boolean fromSeparatorView) {
        // set position on current view(dimiss popup) or first view(fold)
        Object tag = v.getTag(R.id.section_position_tag);
        // A view without a section position tag is ignored entirely.
        if (tag == null) {
            return;
        }
        // Tapped on a separator, the helper anchors to that section; otherwise it records the
        // first visible view and position.
        if (fromSeparatorView) {
            View sectionView = (View) v.getParent().getParent();
            popupHelper.setSeparatorView(sectionView);

        } else {
            popupHelper.setFirstVisibleViewAndPosition();
        }

        // Unlike fold, the position comes from the view's tag rather than from the separator's
        // ViewHolder.
        int position = (Integer) tag;

        if (categoryModel.isHistoryCategory()) {
            long genericId = genericIdAt(position);
            Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
            genericSectionMap.put(genericId, new GenericSectionMeta(genericId, false));
            updateFold(genericId, false, genericSectionDBUtil);

        } else {
            StampSectionSummary section = sectionAt(position);
            String sectionId = String.valueOf(section.id);
            NStatHelper.sendEvent(nClickAreaCode, "openselect", sectionId);
            SectionMeta sectionMeta = section.getSectionMeta();
            sectionMeta.folded = false;
            updateFold(section.id, false, genericSectionDBUtil);
        }
    }

    @Override
    public void onClickPopupDeleteBtn(View v) {
        NStatHelper.sendEvent(nClickAreaCode, "deleteselect", getSectionId());
        // Nothing is removed until the user confirms the dialog, and the section is resolved from
        // the stored separator view at that moment.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (categoryModel.isHistoryCategory()) {
                    deleteHistorySection();
                } else {
                    deleteSectionDetail();
                }
            }
        };
        popupHelper.showAlertDialogWithDeleteMsg(onClickListener);
    }

    public void onClickPopupDetailBtn(View v) {
        StampSectionSummary section = getSectionSummary(getSeparatorView());
        StampCategoryModel frameCategoryMode = categoryModel;
        // Detail parameters are built from this handler's category model and the section id.
        AbstractShopSectionDetailActivity.startActivity(owner,
                ShopSectioinHelper.getSectionDetailParamFromCategoryModel(frameCategoryMode, section.id),
                StampShopSectionDetailActivity.class);
    }

    @Override
    public void onClickPopupHomepageBtn(View v) {
        // Opens the stored section's link; the website entry is only offered when that link is not
        // blank.
        WebBrowserHelper.startWebBrowser(owner, sectionAt(positionOf(getSeparatorView())).link);
    }

    private String getSectionId() {
        StampSectionSummary section = getSectionForActivatedPopup();
        // Gives null only when the row holds no section summary.
        return section == null ? null : String.valueOf(section.id);
    }

    private View getSeparatorView() {
        return popupHelper.getSeparatorView();
    }

    private StampSectionSummary getSectionForActivatedPopup() {
        return sectionAt(positionOf(popupHelper.getSeparatorView()));
    }

    private void updateFold(final long sectionId, final boolean folded, final GenericSectionDBUtil genericSectionDBUtil) {
        // History fold state is written on the calling thread and the list is refreshed
        // immediately; other categories write through the stamp section DAO on a DatabaseAsyncTask
        // and refresh only in onSucceeded.
        if (categoryModel.isHistoryCategory()) {
            genericSectionDBUtil.update(sectionId, folded);
            popupHelper.refreshListView(listAdapter());
            updateAdapter();

        } else {
            DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
                @Override
                protected boolean executeDbWork() {
                    // The DBContainer comes from the shared bean container.
                    BeanContainer container = BeanContainerImpl.instance();
                    DBContainer dbContainer = container.getBean(DBContainer.class);
                    dbContainer.stampSectionMetaDao.update(sectionId, folded);
                    return true;
                }

                @Override
                protected void onSucceeded() {
                    // The shop adapter reloads its own list, while the grid adapter is handed
                    // fresh summaries for the category id.
                    if (adapter != null) {
                        adapter.refreshList();
                    } else {
                        gridAdapter.setSectionList(StampShopHelper.getSectionSummaries(categoryModel.getCategoryId()));
                    }
                    // Both paths refresh the list view and then rebuild the overall list, in that
                    // order, after the data changes.
                    popupHelper.refreshListView(listAdapter());
                    updateAdapter();
                }
            };

            dbTask.execute();
        }
    }

    private void updateAdapter() {
        // notifyDataSetChanged runs only in the onFinish callback, so the view redraws once the
        // overall list has been rebuilt.
        if (gridAdapter != null) {
            gridAdapter.makeOverallList(new StampGridAdapter.OnMakeOverallListListener() {
                @Override
                public void onFinish() {
                    gridAdapter.notifyDataSetChanged();
                }
            });
            return;
        }
        adapter.makeOverallList(new StampShopGridAdapter.OnMakeOverallListListener() {
            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private StampSectionSummary getSectionSummary(View separatorView) {
        return sectionAt(positionOf(separatorView));
    }

    private SectionMeta getSectionMeta(View separatorView) {
        return getSectionSummary(separatorView).getSectionMeta();
    }

    private void deleteSectionDetail() {
        StampSectionSummary section = getSectionSummary(getSeparatorView());
        if (adapter != null) {
            adapter.deleteSectionDetail(section);
        } else {
            // On the tab screen, removal goes through deleteManualSection instead of
            // deleteSectionDetail.
            gridAdapter.deleteManualSection(section);
        }
    }

    private void deleteHistorySection() {
        long genericId = genericIdAt(positionOf(getSeparatorView()));
        // generic ids of the stamp history and my-stamp photo history sections
        HistoryType type = genericId == 200L ? HistoryType.STAMP : genericId == 201L ? HistoryType.MYSTAMP_PHOTO : null;
        // Any other generic id maps to no history type, and nothing is removed.
        if (type != null && adapter != null) {
            adapter.removeAll(type);
        } else if (type != null) {
            gridAdapter.removeAll(type);
        }
    }
}
