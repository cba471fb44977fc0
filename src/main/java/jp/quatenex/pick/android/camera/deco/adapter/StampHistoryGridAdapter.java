/*
 * Builds the history tab of the stamp picker as a grid of rows. makeOverallList reads three
 * history lists (normal stamps, photo stamps and draw stamps) from the database on a background
 * task. On success it stores them in the three list fields and calls makeGridRows, which rebuilds
 * gridRowItemList as separator rows followed by icon rows. getView then binds each row according
 * to its type. Folded state is read from the shared genericSectionMap, while removals edit the
 * in-memory lists and rebuild the rows; removeAll also clears stored history.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.MyScaledStamp;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl.HistoryDaoItem;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.camera.R;

/**
 * Grid adapter for the HISTORY tab. The column count, row list, view holders and the imageViewSet
 * used here are inherited from StampGridAdapter.
 */
public class StampHistoryGridAdapter extends StampGridAdapter {
    
    /**
     * The three history lists start empty, so makeGridRows can run before any load finishes. A
     * successful load replaces each list object whole.
     */
    private List<Stamp> stampHistoryList = new ArrayList<Stamp>();
    private List<MyScaledStamp> photoHistoryList = new ArrayList<MyScaledStamp>();
    private List<Stamp> drawHistoryList = new ArrayList<Stamp>();
    
    private final BeanContainer container = BeanContainerImpl.instance();
    /**
     * Section metadata keyed by section id, consulted only for the folded flag. A section with no
     * entry counts as unfolded.
     */
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    /**
     * Given to the parent's stamp rows, and set on photo and draw icons only after their bitmap
     * has loaded.
     */
    private final View.OnLongClickListener longClickListener;
    
    public StampHistoryGridAdapter(StampGridActivity activity, Map<Long, GenericSectionMeta> genericSectionMap, ImageDownloader imageDownloader,
            View.OnLongClickListener longClickListener, boolean isBeautyMode, boolean fromLiveMode) {
        super(activity, StampTabType.HISTORY, imageDownloader, isBeautyMode, fromLiveMode);
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
    }
    
    @Override
    public void makeOverallList(final OnMakeOverallListListener listener) {
        // The bean is fetched on the calling thread and handed to the background work.
        final StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        // The background work fills fresh lists instead of the fields, so rows currently on screen
        // keep their data until onSucceeded swaps the lists in.
        final List<Stamp> stampList = new ArrayList<Stamp>();
        final List<MyScaledStamp> photoList = new ArrayList<MyScaledStamp>();
        final List<Stamp> drawList = new ArrayList<Stamp>();
        
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                makeOverallListAsync(overviewBo, stampList, photoList, drawList);
                return true;
            }

            @Override
            protected void onSucceeded() {
                // The lists are swapped first, then the rows are rebuilt from them, and only after
                // that is the caller told the load is finished.
                StampHistoryGridAdapter.this.stampHistoryList = stampList;
                StampHistoryGridAdapter.this.photoHistoryList = photoList;
                StampHistoryGridAdapter.this.drawHistoryList = drawList;
                makeGridRows();
                listener.onFinish();
            }

            @Override
            protected void onFailed() {
                // On failure the previous lists and rows stay as they were, and listener.onFinish
                // is not called; only an error toast is shown.
                CustomToastHelper.showExceptionTemporalError();
            }                    
        };
        
        dbTask.execute();
    }
    
    /**
     * Fills the three output lists in the order the history DAO returns entries. Photo entries
     * keep their name and scale. Each draw entry is a URI turned into a bare Stamp.
     */
    private void makeOverallListAsync(StampOverviewBo overviewBo, List<Stamp> stampList, List<MyScaledStamp> photoList, 
            List<Stamp> drawStampList) {
        DBContainer dbContainer = container.getBean(DBContainer.class);
        
        StampOverviewContainer overviewContainer = overviewBo.getContainer();

        // gen stamps
        List<String> stampHistory = HistoryDaoItem.getNameList(dbContainer.historyDao.getList(HistoryType.STAMP));
        // Stamp ids are resolved through the overview container. An id it no longer knows is
        // skipped, and a null or empty container leaves stampList empty even when history exists.
        if (overviewContainer != null && ! overviewContainer.isEmpty()) {
            for (String stampId : stampHistory) {
                Stamp stamp = overviewContainer.getStampById(stampId);
                if (stamp != null) {
                    stampList.add(stamp);
                }
            }
        }

        // photo stamps
        List<HistoryDaoItem> photoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO);
        if (photoHistory != null && ! photoHistory.isEmpty()) {
            for (HistoryDaoItem item : photoHistory) {
                photoList.add(new MyScaledStamp(item.name, item.scale));
            }
        }

        // draw stamps
        List<String> drawStampHistory = dbContainer.historyDao.getMyStampBrushList();
        for (String uri : drawStampHistory) {
            // Draw stamps have no overview entry, so a plain Stamp is built whose id carries the
            // URI that loadDrawStampBitmap later loads.
            Stamp stamp = new Stamp();
            stamp.id = uri;
            stamp.isDownloadableItem = false;
            drawStampList.add(stamp);
            
        }
    }

    /**
     * Rebuilds gridRowItemList from scratch in a fixed order: normal, photo, draw. Each non-empty
     * list gets one separator row and then its icon rows; an empty list adds neither. Callers must
     * call notifyDataSetChanged afterwards, as the remove methods do.
     */
    public void makeGridRows() {
        gridRowItemList = new ArrayList<GridRowItem>();
        
        // 일반 스탬프
        if ( ! stampHistoryList.isEmpty()) {
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionDBUtil.SS_ID_0_HISTORY);
            gridRowItemList.add(rowItem);
            addStampRow(stampHistoryList);
        }

        // 포토 스탬프
        if ( ! photoHistoryList.isEmpty() ) {
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY);
            gridRowItemList.add(rowItem);
            addPhotoStampRow(photoHistoryList);
        }
        
        // 그리기 스탬프
        if ( ! drawHistoryList.isEmpty() ) {
            // This section id must match the one used by addDrawStampRow and looked up by
            // isFoldedHistory.
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, 1);  // sectionId : 1
            gridRowItemList.add(rowItem);
            addDrawStampRow(drawHistoryList);
        }
    }
    
    /**
     * Splits the list into rows of columnsNum stamps. For example, with 4 columns and 10 stamps,
     * an unfolded section gives rows of 4, 4 and 2. A folded one stops when the fifth stamp
     * arrives and gives a single row of 4. The last row is added after the loop; the caller
     * guarantees the list is non-empty.
     */
    private void addStampRow(List<Stamp> stampList) {
        boolean isFolded = isFoldedHistory(GenericSectionDBUtil.SS_ID_0_HISTORY);
        GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionDBUtil.SS_ID_0_HISTORY);
        for (Stamp stamp : stampList) {
            // A full row is flushed only when another item is waiting, so 8 stamps in 4 columns
            // give exactly two rows and no empty trailing row.
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionDBUtil.SS_ID_0_HISTORY);
            }
            rowItem.stampList.add(stamp);
        }
        gridRowItemList.add(rowItem);
    }
    
    /**
     * Same chunking as addStampRow. Each MyScaledStamp is converted into a Stamp whose id is the
     * stored name and whose scale is copied over.
     */
    private void addPhotoStampRow(List<MyScaledStamp> photoStampList) {
        boolean isFolded = isFoldedHistory(GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY);
        GridRowItem rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY);
        for (MyScaledStamp photoStamp : photoStampList) {
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY);
            }
            Stamp stamp = new Stamp();
            stamp.id = photoStamp.name;
            stamp.setScale(photoStamp.scale);
            stamp.isDownloadableItem = false;
            rowItem.stampList.add(stamp);
        }
        gridRowItemList.add(rowItem);
    }
    
    /**
     * Same chunking as addStampRow, applied to the draw section.
     */
    private void addDrawStampRow(List<Stamp> drawList) {
        boolean isFolded = isFoldedHistory(1);  // sectionId:1
        GridRowItem rowItem = new GridRowItem(GridRowType.DRAW_STAMP, 1);
        for (Stamp stamp : drawList) {
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.DRAW_STAMP, 1);
            }
            rowItem.stampList.add(stamp);
        }
        gridRowItemList.add(rowItem);
    }

    /**
     * Rows that are not SEPARATOR, PHOTO_STAMP or DRAW_STAMP go to this class's getStampView
     * override. The override lets the parent bind the row, then adjusts icon backgrounds.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup view = (ViewGroup) convertView;
        GridRowItem gridRowItem = gridRowItemList.get(position);

        if (gridRowItem.type == GridRowType.SEPARATOR) {
            return getSeparatorView(position, view, gridRowItem);
        } else if (gridRowItem.type == GridRowType.PHOTO_STAMP) {
            return getPhotoStampView(position, view, gridRowItem);
        } else if (gridRowItem.type == GridRowType.DRAW_STAMP) {
            return getDrawStampView(position, view, gridRowItem);
        } else {
            return getStampView(position, view, gridRowItem, longClickListener);
        }
    }
    
    /**
     * A view without a tag is inflated fresh; otherwise its holder is reused. Slots past the row's
     * size are cleared so a recycled view shows no leftover icon. Filled slots are registered in
     * imageViewSet and start an asynchronous bitmap load.
     */
    private View getDrawStampView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder;
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = super.inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        // A recycled holder may come from a row of another type, so the type is set on every bind.
        holder.type = GridRowType.DRAW_STAMP;
        List<Stamp> innerList = gridRowItem.stampList;

        for (int i = 0; i < columnsNum; i++) {
            if (i >= innerList.size()) {
                // The long-click listener is removed along with the image, so an empty slot cannot
                // start a long click.
                holder.imgIcon[i].setOnLongClickListener(null);
                holder.imgIcon[i].setLongClickable(false);
                holder.imgIcon[i].setImageDrawable(null);
                holder.stampArray[i] = null;
                continue;
            }
            imageViewSet.add(holder.imgIcon[i]);
            holder.stampArray[i] = innerList.get(i);
            if (holder.stampArray[i] == null || holder.stampArray[i].id == null) {
                break;
            }

            loadDrawStampBitmap(holder, i);
        }
        
        // The fade-out overlay shows only on rows of a folded section. It is tagged with the row
        // position under section_position_tag.
        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img); 
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);
        
        return view;
    }
    
    /**
     * Captures the stamp the slot holds when the request starts. When the bitmap arrives, it is
     * applied only if the slot still holds that same object. If the view was recycled in the
     * meantime, the bitmap does not overwrite the newer icon.
     */
    private void loadDrawStampBitmap(final ViewHolder viewHolder, final int index) {
        final Stamp stamp = viewHolder.stampArray[index];
        String uri = stamp.id;
        MyStampHelper.getBitmapAsync(activity, uri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                // Identity is compared, not equals, because a recycled slot may hold a different
                // Stamp object with an equal id.
                if (myStampBitmap != null && stamp == viewHolder.stampArray[index]) {
                    viewHolder.imgIcon[index].setImageBitmap(myStampBitmap.getBitmap());
                    viewHolder.imgIcon[index].setTag(R.id.safe_bitmap_tag, myStampBitmap);
                    viewHolder.imgIcon[index].setLongClickable(true);
                    viewHolder.imgIcon[index].setOnLongClickListener(longClickListener);
                } else if (myStampBitmap != null) {
                    // The cell shows another stamp by now, so this bitmap is released unused.
                    myStampBitmap.release();
                }
            }

            @Override
            public boolean isShowingProgress() {
                // No progress indicator is shown while the draw stamp bitmap loads.
                return false;
            }
        });
    }
    
    /**
     * The parent binds the row and must leave a ViewHolder in the view's tag. Each icon then gets
     * a transparent background and a brightness based on its section's background type, read from
     * the overview container's summary map. Slots are filled from the left, so the first empty
     * slot ends the loop.
     */
    @Override
    protected ViewGroup getStampView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {
        ViewGroup v = super.getStampView(position, view, gridRowItem, longClickListener);
        
        BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        StampOverviewContainer overviewContainer = overviewBo.getContainer();
        ViewHolder holder = (ViewHolder)v.getTag();
        
        for (int i = 0; i < columnsNum; i++) {
            holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
            Stamp stamp = holder.stampArray[i];
            if (stamp != null) {
                StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(stamp.sectionId);
                setViewBrightness(holder.imgIcon[i], section.getBackgroundType());
            } else {
                break;
            }
        }
        
        return v;
    }
    
    /**
     * The title is chosen by section id. Any id other than the two history constants gets the
     * draw-history title. The popup button receives the folded flag together with its negation.
     */
    private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        Resources res = activity.getResources();
        String title;
        if (gridRowItem.genericSectionId == GenericSectionDBUtil.SS_ID_0_HISTORY) {
            title = res.getString(R.string.stamp_narmal_history_section);
        } else if (gridRowItem.genericSectionId == GenericSectionDBUtil.SS_ID_1_PHOTO_HISTORY) {
            title = res.getString(R.string.stamp_mystamp_history_section);
        } else {
            title = res.getString(R.string.stamp_draw_history_section);
        }

        ViewGroup separatorViewAndTitle = getSeparatorViewAndTitle(position, view, gridRowItem, title);
        setPadding(gridRowItem.genericSectionId, separatorViewAndTitle);  
        
        boolean isFolded = isFoldedHistory(gridRowItem.genericSectionId);
        SectionPopupHelper.setPopupButton(position, separatorViewAndTitle, isFolded, ! isFolded);
        
        return separatorViewAndTitle;
    }
    
    /**
     * Binds a photo stamp row the same way getDrawStampView binds a draw row. The difference is
     * that bitmaps load through loadMyStampBitmap.
     */
    private ViewGroup getPhotoStampView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder;
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = super.inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        holder.type = GridRowType.PHOTO_STAMP;
        List<Stamp> innerList = gridRowItem.stampList;

        for (int i = 0; i < columnsNum; i++) {
            if (i >= innerList.size()) {
                holder.imgIcon[i].setLongClickable(false);
                holder.imgIcon[i].setOnLongClickListener(null);
                holder.imgIcon[i].setImageDrawable(null);
                holder.stampArray[i] = null;
                continue;
            }
            imageViewSet.add(holder.imgIcon[i]);
            holder.stampArray[i] = innerList.get(i);
            if (holder.stampArray[i] == null || holder.stampArray[i].id == null) {
                break;
            }

            loadMyStampBitmap(holder, i);
        }
        
        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img); 
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);
        
        return view;
    }
    
    /**
     * History rows inflate their own item layout instead of the parent's.
     */
    @Override
    protected int getStampItemInflateLayoutId() {
        return R.layout.camera_history_grid_item_layout;
    }
    
    /**
     * Loads a photo stamp bitmap with the same identity check as loadDrawStampBitmap. A late
     * result is released rather than shown.
     */
    private void loadMyStampBitmap(final ViewHolder holder, final int index) {
        final Stamp stamp = holder.stampArray[index];
        String uri = stamp.id;
        MyStampHelper.getBitmapAsync(activity, uri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap != null && stamp == holder.stampArray[index]) {
                    holder.imgIcon[index].setImageBitmap(myStampBitmap.getBitmap());
                    holder.imgIcon[index].setTag(R.id.safe_bitmap_tag, myStampBitmap);
                    holder.imgIcon[index].setLongClickable(true);
                    holder.imgIcon[index].setOnLongClickListener(longClickListener);
                } else if (myStampBitmap != null) {
                    // The cell shows another stamp by now, so this bitmap is released unused.
                    myStampBitmap.release();
                }
            }

            @Override
            public boolean isShowingProgress() {
                return false;
            }
        });
    }
    
    /**
     * Separator views are recycled, so both padding views are set on every bind rather than only
     * changed once.
     */
    private void setPadding(long sectionId, ViewGroup view) {
        View paddingTopView = view.findViewById(R.id.separator_top_padding);
        View paddingBottomView = view.findViewById(R.id.separator_bottom_padding);
        
        paddingBottomView.setVisibility(View.VISIBLE);
        // Section GenericSectionDBUtil.SS_ID_0_HISTORY is always the first section when it is
        // present, so it needs no top padding. If it is absent, the first separator shown keeps its
        // top padding.
        if (sectionId == GenericSectionDBUtil.SS_ID_0_HISTORY) {
            paddingTopView.setVisibility(View.GONE);  // 최상위에 위치하므로 top padding 불필요
        } else {
            paddingTopView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Folded state for history rows comes from genericSectionMap, keyed by the row's section id.
     */
    @Override
    protected boolean isFolded(GridRowItem gridRowItem) {
        return isFoldedHistory(gridRowItem.genericSectionId);
    }
    
    /**
     * A missing meta entry counts as unfolded.
     */
    private boolean isFoldedHistory(long sectionId) {
        GenericSectionMeta sectionMeta = genericSectionMap.get(sectionId); 
        return sectionMeta != null && sectionMeta.folded;
    }
    
    /**
     * MYSTAMP_PHOTO and MYSTAMP_BRUSH have their own lists. Every other type, STAMP included,
     * removes from the normal stamp list.
     */
    @Override
    public void remove(Stamp stamp, HistoryType type) {
        if (type == HistoryType.MYSTAMP_PHOTO) {
            removePhotoStamp(stamp);
        } else if (type == HistoryType.MYSTAMP_BRUSH) {
            removeDrawStamp(stamp);
        } else {
            removeNormalStamp(stamp);
        }
    }
    
    /**
     * Removes by equals from memory only; nothing is deleted from the database here. Rows are
     * rebuilt and the grid refreshed even when the stamp was not in the list.
     */
    private void removeNormalStamp(Stamp stamp) {
        stampHistoryList.remove(stamp);
        makeGridRows();
        this.notifyDataSetChanged();
    }
    
    /**
     * The photo list holds MyScaledStamp, so the stamp is matched by name against stamp.id and
     * only the first match is removed. When nothing matches, rows are not rebuilt.
     */
    private void removePhotoStamp(Stamp stamp) {
        MyScaledStamp deleteStamp = null;
        for (MyScaledStamp myStamp : photoHistoryList) {
            if (myStamp.name.equals(stamp.id)) {
                deleteStamp = myStamp;
                break;
            }
        }
        if (deleteStamp != null) {
            photoHistoryList.remove(deleteStamp);
            makeGridRows();
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Removes by equals from memory only, then rebuilds and refreshes the grid like
     * removeNormalStamp.
     */
    private void removeDrawStamp(Stamp stamp) {
        drawHistoryList.remove(stamp);
        makeGridRows();
        this.notifyDataSetChanged();
    }
    
    /**
     * The matching in-memory list is cleared at once, so the grid empties before storage is
     * touched. For STAMP, the database rows are removed on a background task, and a failure shows
     * a toast without restoring the list. The two my-stamp types delete their stored history
     * through MyStampHelper instead.
     */
    @Override
    public void removeAll(final HistoryType type) {
        if (type == HistoryType.STAMP) {
            stampHistoryList.clear();
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    DBContainer dbContainer = container.getBean(DBContainer.class);
                    dbContainer.historyDao.removeAllHistory(type);
                    return true;
                }
                
                @Override
                public void onResult(boolean result, Exception e) {
                    if ( ! result) {
                        CustomToastHelper.showExceptionTemporalError();
                    }
                }
            });
            task.execute();
        } else if (type == HistoryType.MYSTAMP_PHOTO) {
            photoHistoryList.clear();
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_PHOTO, false);
        } else if (type == HistoryType.MYSTAMP_BRUSH) {
            drawHistoryList.clear();
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_BRUSH, false);
        }
        // This runs for every type, including types no branch handles, so the grid is always
        // rebuilt and refreshed.
        makeGridRows();
        this.notifyDataSetChanged();
    }
}
