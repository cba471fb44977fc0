/*
 * Turns the sections of one stamp shop category into a flat list of grid rows and binds each row
 * to a view for a list widget. refreshList loads the section summaries, makeOverallList expands
 * them into GridRowItem rows (a separator per section followed by stamp, download, expired or
 * valid-date rows), and getView dispatches on each row's type to a builder that inflates or reuses
 * a view tagged with a ViewHolder. Thumbnails come from a remote downloader or, for downloaded
 * manual sections, a local one. doPreload fetches thumbnails for the rows next to the visible
 * range into detached image views. Column count and cell size are computed once from the display
 * width in the constructor, and every row builder relies on them.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.StampShopGridActivity;
import jp.quatenex.pick.android.camera.activity.StampShopSectionDetailActivity;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.common.model.ResourceType.LocationType;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.attribute.ItemPositionAware;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.StampShopHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.ErrorType.ErrorTypeWithException;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.TabScrollPosition;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.SectionDetailBo;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.DownloadableRepresentativeStamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.android.common.widget.RoundedColorDrawable;
import jp.quatenex.pick.android.nstat.NStatHelper;

/**
 * 스탬프상점 그리드
 */
public class StampShopGridAdapter extends NewMarkAdapter<SectionMeta> implements ItemPositionAware {
    
    private static final LogObject LOG = new LogObject("StampGridAdapter");

    /**
     * Number of rows fetched ahead above or below the visible range; with 1, only the single
     * neighbouring row is preloaded.
     */
    protected static final int PRELOAD_SIZE = 1;

    protected StampShopGridActivity owner;

    /**
     * Flat row list that getCount, getItem and getView read; makeOverallList replaces it with a
     * new list on each rebuild, and click handlers index it by bound position.
     */
    public ArrayList<GridRowItem> gridRowItemList = new ArrayList<GridRowItem>();

    /**
     * Every image view that has been handed a thumbnail, both on-screen cells and detached preload
     * views.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    /**
     * Only the detached preload views; doPreload releases their bitmaps before each new preload
     * round.
     */
    public HashSet<ImageView> imageViewSetForPreload = new HashSet<ImageView>();

    /**
     * Section summaries of the current category as last loaded by refreshList; makeOverallList
     * walks it in order.
     */
    protected List<StampSectionSummary> sectionItemList = new ArrayList<StampSectionSummary>();

    /**
     * Cells per row, set by initNumColumns; the ViewHolder preload array and every per-column loop
     * depend on it.
     */
    protected int columnsNum;
    protected int itemPadding;
    protected int itemWidth;

    public StampCategoryModel categoryModel;

    /**
     * Built in a field initializer, so it runs before the constructor body assigns owner; the
     * constructor supplies the activity afterwards through setCurrentContext.
     */
    public DownloadSectionThumbListener downloadSectionThumbListener = new DownloadSectionThumbListener();
    protected ImageDownloader remoteImageDownloader;
    
    /**
     * True when the helper returned no section list for the category, false once sections were
     * copied in.
     */
    protected boolean loadingSection;
    /**
     * Area code sent with each NStatHelper event raised from this grid.
     */
    private String nClickAreaCode;
    
    /**
     * Row kinds; the ordinal doubles as the view type so each kind recycles only its own views.
     */
    public enum GridRowType {
        SEPARATOR, 
        STAMP, 
        PHOTO_STAMP, 
        VALID_DATE, 
        DOWNLOAD, 
        EXPIRED, 
        EMPTY, 
        ERROR, 
        BANNER, 
        BANNER_BOTTOM_SPACE, 
        GOODS, 
        REDOWNLOADABLE_MESSAGE, 
        LAST_ROW_SPACE
    }
    
    /**
     * One grid row: its type, the section it belongs to and, for stamp rows, the up to columnsNum
     * stamps it shows; unused collections start empty rather than null.
     */
    public class GridRowItem {
        public GridRowType type;
        public StampSectionSummary section;
        public long genericId;
        public List<Stamp> stampList;
        public List<StampSectionSummary> bannerSectionList;
        
        GridRowItem(GridRowType type, StampSectionSummary section) {
            this.type = type;
            this.section = section;
            this.genericId = 0L;
            this.stampList = new ArrayList<Stamp>();
            this.bannerSectionList = new ArrayList<StampSectionSummary>();
        }
        
        /**
         * Row with a placeholder section summary and an explicit generic id.
         */
        GridRowItem(GridRowType type, long genericId) {
            this.type = type;
            this.section = new StampSectionSummary();
            this.genericId = genericId;
            this.stampList = new ArrayList<Stamp>();
            this.bannerSectionList = new ArrayList<StampSectionSummary>();
        }

        /**
         * Row carrying a caller-supplied banner section list, with a placeholder section.
         */
        GridRowItem(GridRowType type, List<StampSectionSummary> bannerSectionList) {
            this.type = type;
            this.section = new StampSectionSummary();
            this.genericId = 0L;
            this.stampList = new ArrayList<Stamp>();
            this.bannerSectionList = bannerSectionList;
        }
    }
    
    /**
     * Per-row view state stored as the view's tag; position is rewritten on every bind and is what
     * click handlers use to look the row up again.
     */
    public class ViewHolder {
        public ImageView[] imgIcon;

        public Stamp[] stampArray;

        public DownloadableRepresentativeStamp[] representativeArray;

        public View[] separatorPaddingViewArray;

        public GridRowType type;

        public int position;

        /**
         * Sized PRELOAD_SIZE * columnsNum when the holder is created, so initNumColumns must have
         * run first; with 4 columns and PRELOAD_SIZE 1 this holds 4 views.
         */
        public ImageView[] preloadedImageViews = new ImageView[PRELOAD_SIZE * columnsNum];
    }
    
    private final StampOverviewBo overviewBo; 
    
    public StampShopGridAdapter(StampShopGridActivity activity, StampCategoryModel categoryModel, ImageDownloader remoteImageDownloader) {
        this.owner = activity;
        this.categoryModel = categoryModel;
        this.remoteImageDownloader = remoteImageDownloader;
        this.nClickAreaCode = "cmr_ssm";
        
        // Gives the thumbnail listener the activity, since it was constructed while owner was
        // still null.
        downloadSectionThumbListener.setCurrentContext(activity);
        // Must precede creation of any ViewHolder, because holder arrays are sized from
        // columnsNum.
        initNumColumns(activity);
        
        final BeanContainer container = BeanContainerImpl.instance();
        overviewBo = container.getBean(StampOverviewBo.class);
        // Registers a DAO-backed disabler with the NewMarkAdapter base so sections shown with a
        // new mark can be marked as seen.
        this.addNewMarkDisabler(new DaoNewMarkDisabler<SectionMeta>());
    }

    /**
     * Reloads the section list of the current category
     */
    public void refreshList() {
        // Cleared first so a failed load leaves an empty list rather than stale sections.
        sectionItemList.clear();
        
        List<StampSectionSummary> sectionList = StampShopHelper.getSectionSummaries(categoryModel.getCategoryId());
        // A null list means the category's sections are not available yet; makeOverallList then
        // builds from the empty list.
        if (sectionList == null) {
            loadingSection = true;
        } else {
            sectionItemList.addAll(sectionList);
            loadingSection = false;
        }
    }

    /**
     * Fits as many design-width cells as the screen allows, then stretches them to fill it.
     * Example: display 1080, design width 200, interval 10, side margin 20 gives 5 columns,
     * padding 5, total margin 10*4 + 20*2 = 80, so each cell is (1080 - 80) / 5 = 200 pixels wide.
     */
    private void initNumColumns(Activity activity) {
      int designWidth = activity.getResources().getDimensionPixelSize(R.dimen.stamp_download_detail_grid_item_width);
      AssertException.assertTrue(designWidth != 0);
      int itemInterval = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_interval);
      AssertException.assertTrue(itemInterval != 0);
      int leftRightMargin = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_left_right_margin);
      AssertException.assertTrue(leftRightMargin != 0);
      
      Display display = activity.getWindowManager().getDefaultDisplay();
      int displayWidth = display.getWidth();
      columnsNum = displayWidth / designWidth;
      itemPadding = itemInterval / 2;
      int totalMargin = itemInterval * (columnsNum - 1) + leftRightMargin * 2;
      itemWidth = (displayWidth - totalMargin) / columnsNum;
      
      // Shared HistoryType setting: the stamp history holds maxLine full rows, so with 5 columns
      // and 2 lines it keeps 10 stamps.
      HistoryType.STAMP.max = columnsNum * HistoryType.STAMP.maxLine;
    }

    /**
     * Rebuilds every row from sectionItemList and calls listener.onFinish synchronously on the
     * same thread before returning.
     */
    public void makeOverallList(OnMakeOverallListListener listener) {
        // A fresh list instead of clear, so the old list object is left as it was.
        gridRowItemList = new ArrayList<GridRowItem>();
        
        // An error row is shown only when the category reports an error and there is nothing to
        // display; with sections present the error is ignored.
        if (categoryModel.getReservedErrorType() != ErrorType.NO_ERROR && sectionItemList.isEmpty()) {
            GridRowItem rowItem = new GridRowItem(GridRowType.ERROR, new StampSectionSummary());
            gridRowItemList.add(rowItem);
            listener.onFinish();
        } else {
            for (StampSectionSummary section : sectionItemList) {
                SectionMeta sectionMeta = section.getSectionMeta();
                // Sections past their download window are left out entirely, and their new-mark
                // read date is reset.
                if (SectionDateHelper.isDownloadableExpired(section)) {
                    resetLastReadDate(sectionMeta);
                    continue;
                }
                //add separator
                GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, section);
                gridRowItemList.add(rowItem);
                
                //add sub grid row
                insertSubGridRow(section);
                if (section.getSectionMeta().folded) {
                }
            }
            
            if (gridRowItemList.isEmpty()) {
                GridRowItem rowItem = new GridRowItem(GridRowType.EMPTY, new StampSectionSummary());
                gridRowItemList.add(rowItem);
            } else {
                // A non-empty grid always ends with a spacer row; an empty one gets a single EMPTY
                // row instead.
                GridRowItem rowItem = new GridRowItem(GridRowType.LAST_ROW_SPACE, new StampSectionSummary());
                gridRowItemList.add(rowItem);
            }
            listener.onFinish();
        }
    }

    /**
     * Auto-download sections always show stamps; manual sections show a download row until
     * downloaded, then an expired row when its warning applies, otherwise stamps.
     */
    protected void insertSubGridRow(StampSectionSummary section) {
        if (section.getDownloadType() == DownloadType.AUTO) {
            addStampAndValidRow(section);
        } else {
            SectionMeta sectionMeta = section.getSectionMeta();
            if (sectionMeta.isDownloaded() == false) {
                addDownloadRow(section);
            } else {
                if (sectionMeta.needToShowExpireWarnning()) {
                    gridRowItemList.add(new GridRowItem(GridRowType.EXPIRED, section));
                } else {
                    addStampAndValidRow(section);
                }
            }
        }
        
    }
    
    /**
     * Sets the in-memory read date to the epoch, then writes it to the section meta table on a
     * background task; the task's outcome is not acted on.
     */
    protected void resetLastReadDate(final SectionMeta sectionMeta) {
        sectionMeta.lastReadDateOfNewMark = new Date(0);

        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            public boolean executeExceptionSafely() throws Exception {
                final BeanContainer container = BeanContainerImpl.instance();
                final DBContainer dbContainer = container.getBean(DBContainer.class);

                dbContainer.stampSectionMetaDao.update(sectionMeta.getSectionId(), sectionMeta.lastReadDateOfNewMark);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
            }
        });
        task.execute();
    }

    /**
     * Splits the section's stamps into rows of columnsNum. Example with 4 columns and 10 stamps:
     * rows of 4, 4 and 2; if the section is folded the loop stops at the first full row, so only 4
     * stamps appear.
     */
    private void addStampAndValidRow(StampSectionSummary section) {
        GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, section);
        for (Stamp stamp : section.getStamps()) {
            // A row is flushed only when the next stamp arrives, so a full row never leaves an
            // empty row behind it.
            if (rowItem.stampList.size() == columnsNum) {
                if (section.getSectionMeta().folded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.STAMP, section);
            }
            rowItem.stampList.add(stamp);
        }
        // The pending row is always added, so a section with no stamps still yields one empty
        // STAMP row.
        gridRowItemList.add(rowItem);
        SectionMeta sectionMeta = section.getSectionMeta();
        // Expiry line only for sections with a positive validity period that are fully downloaded.
        if (sectionMeta.availableDays > 0 && sectionMeta.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
            gridRowItemList.add(new GridRowItem(GridRowType.VALID_DATE, section));
        }
    }
    
    private void addDownloadRow(StampSectionSummary section) {
        GridRowItem rowItem = new GridRowItem(GridRowType.DOWNLOAD, section);
        gridRowItemList.add(rowItem);
    }
    
    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a whole; interaction goes through listeners on individual
        // buttons and cells.
        return false;
    }
    
    @Override
    public int getViewTypeCount() {
        // One view type per GridRowType value, matching the ordinals from getItemViewType.
        return GridRowType.values().length;
    }
    
    @Override
    public int getItemViewType(int position) {
        GridRowItem gridRowItem = gridRowItemList.get(position);
        return gridRowItem.type.ordinal();
    }
    
    
    @Override
    public final int getCount() {
        return gridRowItemList.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView, when given, is a view of the same row type because view types are keyed by
        // the type ordinal.
        ViewGroup view = (ViewGroup)convertView;
        GridRowItem gridRowItem = gridRowItemList.get(position);
        View rowView;
        switch (gridRowItem.type) {
            case SEPARATOR :
                rowView = getSeparatorView(position, view, gridRowItem);
                break;
            case EMPTY :
                rowView = getEmptyView(position, view, gridRowItem);
                break;
            // makeOverallList in this class produces only SEPARATOR, STAMP, VALID_DATE, DOWNLOAD,
            // EXPIRED, EMPTY, ERROR and LAST_ROW_SPACE rows, so ERROR is the type that lands here.
            default :
                rowView = getErrorView(position, view, gridRowItem);
                break;
            case VALID_DATE :
                rowView = getValidDateView(position, view, gridRowItem);
                break;
            case STAMP :
                rowView = getStampView(position, view, gridRowItem, null);
                break;
            case DOWNLOAD :
                rowView = getDownloadView(position, view, gridRowItem);
                break;
            case EXPIRED :
                rowView = getExpiredView(position, view, gridRowItem);
                break;
            case REDOWNLOADABLE_MESSAGE :
                rowView = getMessageView(position, view);
                break;
            case LAST_ROW_SPACE :
                rowView = getLastRowView(position, view);
                break;
        }
        return rowView;
    }


    private View getLastRowView(int position, ViewGroup view) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_stamp_shop_grid_last_row_layout, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.LAST_ROW_SPACE;
        return view;
    }
    
    private View getExpiredView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_stamp_shop_grid_expired_layout, null);
            TextView expiredTitle = (TextView) view.findViewById(R.id.expired_text);
            expiredTitle.setText(R.string.stamp_expired);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.EXPIRED;
        Button deleteBtn = (Button) view.findViewById(R.id.expired_delete_btn);
        // Re-attached on every bind so the handler matches this row; it looks the row up again by
        // position when clicked, sends an "okselect" event with the section id and deletes the
        // section's downloaded data.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridRowItem rowItem = gridRowItemList.get(position);
                String id = String.valueOf(rowItem.section.id);
                NStatHelper.sendEvent(nClickAreaCode, "okselect", id);
                GridRowItem gridRowItem = gridRowItemList.get(position);
                deleteSectionDetail(gridRowItem.section);
            }
        });
        setFadeOutView(R.id.expired_fadeout_img, position, view, gridRowItem);
        return view;
    }
    
    private View getMessageView(int position, ViewGroup view) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_general_shop_grid_message_layout, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.REDOWNLOADABLE_MESSAGE;
        return view;
    }

    private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        // Builds the common header, then adds the new mark, top and bottom padding, and the popup
        // button state.
        ViewGroup separatorViewAndTitle = getSeparatorViewAndTitle(position, view, gridRowItem, gridRowItem.section.name);
        setNewMark(separatorViewAndTitle, gridRowItem);
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        setPadding(position, separatorViewAndTitle);
        DownloadType downloadType = gridRowItem.section.getDownloadType();
        boolean showPopupBtn = false;
        // The popup button shows for auto sections, for downloaded manual sections, and for
        // undownloaded manual sections only when they have a non-empty link.
        if (downloadType == DownloadType.MANUAL) {
            if (sectionMeta.isDownloaded() == true) {
                showPopupBtn = true;
            } else {
                if(StringUtils.isEmpty(gridRowItem.section.link) == false){
                    showPopupBtn = true;
                }
            }
        } else if (downloadType == DownloadType.AUTO) {
            showPopupBtn = true;
        }
        // Passes the fold state and whether the section counts as available (auto or downloaded)
        // along with the visibility decided above.
        SectionPopupHelper.setPopupButton(position, "",
                                        separatorViewAndTitle, sectionMeta.folded,
                                        downloadType == DownloadType.AUTO || sectionMeta.isDownloaded(),
                                        showPopupBtn, false);
        return separatorViewAndTitle;
    }

    protected ViewGroup getSeparatorViewAndTitle(int position, ViewGroup view, GridRowItem gridRowItem, String title) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_stamp_shop_grid_separator, null);
            holder = new ViewHolder();
            // Top and bottom padding views are cached once per inflated separator; setPadding
            // reads them back from the holder.
            holder.separatorPaddingViewArray = new ImageView[2];
            holder.separatorPaddingViewArray[0] = (ImageView) view.findViewById(R.id.separator_top_padding);
            holder.separatorPaddingViewArray[1] = (ImageView) view.findViewById(R.id.separator_bottom_padding);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag(); 
        }
        holder.position = position;
        holder.type = GridRowType.SEPARATOR;
        
        TextView titleView = (TextView)view.findViewById(R.id.separator_title_text);
        // Guarded so layouts without a title view can still use this builder.
        if(titleView != null){
            titleView.setText(title);
        }
        setBackground(view, gridRowItem.section.getBackgroundColorCode());
        return view;
    }

    /**
     * The bottom padding is always shown in the bright shop background; the top padding is hidden
     * for the first row so the list does not start with a gap.
     */
    private void setPadding(int position, ViewGroup view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        View paddingTopView = holder.separatorPaddingViewArray[0];
        View paddingBottomView = holder.separatorPaddingViewArray[1];
        int white = view.getResources().getColor(R.color.shop_bg_for_bright);
        paddingBottomView.setBackgroundColor(white);
        paddingBottomView.setVisibility(View.VISIBLE);
        
        if (position == 0) {
            paddingTopView.setVisibility(View.GONE);
        } else {
            paddingTopView.setVisibility(View.VISIBLE);
            paddingTopView.setBackgroundColor(white);
        }
    }

    protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
        View newMarkView = view.findViewById(R.id.new_mark);
        // When the category marks this section as new, its meta is handed to addDisableNewMark so
        // the mark can be cleared after being shown.
        if (categoryModel.isNewmarkVisible(gridRowItem)) {
            newMarkView.setVisibility(View.VISIBLE);
            addDisableNewMark(gridRowItem.section.getSectionMeta());
        } else {
            newMarkView.setVisibility(View.GONE);
        }
    }

    private ViewGroup getValidDateView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_stamp_shop_grid_valid_date_layout, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag(); 
        }
        holder.position = position;
        holder.type = GridRowType.VALID_DATE;
        
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        // No download date means no expiry can be computed, so the row is hidden but still
        // occupies its list position.
        if(sectionMeta.downloadedDate == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            setBackground(view, gridRowItem.section.getBackgroundColorCode());
            TextView title = (TextView)view.findViewById(R.id.valid_date_text);
            if(title != null){
                // Expiry is the download date plus availableDays calendar days; a section
                // downloaded with 30 days shows the day 30 days later.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sectionMeta.downloadedDate);
                calendar.add(Calendar.DATE, sectionMeta.availableDays);
                // Fixed pattern and English locale keep the date digits independent of the device
                // locale before it is inserted into the localized string.
                SimpleDateFormat validSimpleDate = new SimpleDateFormat ("yyyy-MM-dd", Locale.ENGLISH);
                String validFormat = validSimpleDate.format(calendar.getTime());
                String validStr = String.format(owner.getString(R.string.available_days_grid), validFormat);
                title.setText(validStr);
            }
        }
        return view;
    }
    
    protected ViewGroup getStampView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {
        ViewHolder holder = null;
        // A recycled view without a holder is rebuilt, since the cell arrays live only in the
        // holder.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        setBackground(view, gridRowItem.section.getBackgroundColorCode());
        holder.type = GridRowType.STAMP;

        List<Stamp> innerList = gridRowItem.stampList;
        // Walks every column, not just the stamps present, so cells left over from a longer
        // recycled row are cleared.
        for(int i = 0; i < columnsNum; i++) {
            holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
            if (i < innerList.size()) {
                imageViewSet.add(holder.imgIcon[i]);
                holder.stampArray[i] = innerList.get(i);
                
                // Stops filling at the first cell whose stamp or stamp id is missing; the
                // remaining cells keep whatever the recycled holder had.
                if(holder == null || holder.stampArray[i] == null || holder.stampArray[i].id == null) {
                    break;
                }
                // Loads the thumbnail from the local or remote source depending on the section,
                // then applies the optional long-click handler.
                loadStampThumb(holder.stampArray[i], holder.imgIcon[i]);
                if(longClickListener != null) {
                    holder.imgIcon[i].setLongClickable(true);
                    holder.imgIcon[i].setOnLongClickListener(longClickListener);
                }
                setBackgroundColor(holder.imgIcon[i], gridRowItem.section.getBackgroundColorCode());
            } else {
                // Empty trailing cells hold no stamp; their images were already released by
                // getHolderFromTag on reuse.
                holder.stampArray[i] = null;
            }
        }

        // Folded sections show a fade-out overlay over their single visible stamp row.
        setFadeOutView(R.id.camera_grid_row_fadeout_img, position, view, gridRowItem);
        return view;
    }

    private void setFadeOutView(int id, int position, ViewGroup view, GridRowItem gridRowItem) {
        View fadeOutView = view.findViewById(id);
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        // The overlay carries the row position under a dedicated tag key so a handler on it can
        // find the section.
        fadeOutView.setTag(R.id.section_position_tag, position);
    }

    protected void setBackgroundColor(ImageView imageView, int colorCode) {
        // -1 marks a section without its own colour; such cells stay transparent, others get a
        // rounded block of that colour.
        if (-1 == colorCode) {
            imageView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            imageView.setBackgroundDrawable(new RoundedColorDrawable(colorCode));
        }
    }

    protected ViewGroup inflateStampView(int position, ViewHolder holder) {
        ViewGroup view;
        LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (ViewGroup)inflater.inflate(R.layout.camera_grid_row_common_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
        // Arrays sized by columnsNum, one entry per cell.
        holder.imgIcon = new ImageView[columnsNum];
        holder.stampArray = new Stamp[columnsNum];
        holder.position = position;
        for(int i = 0; i < columnsNum; i++){
            inflateStampItem(inflater, itemLayout, holder, i);
        }
        
        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        RelativeLayout.LayoutParams fadeOutParams = (RelativeLayout.LayoutParams) fadeOutView.getLayoutParams();
        // Overlay spans one cell plus its top and bottom margins; with width 200 and padding 5
        // that is 210 pixels.
        fadeOutParams.height = itemWidth + itemPadding * 2;
        fadeOutView.setLayoutParams(fadeOutParams);
        
        // Each stamp row owns its own set of detached preload views.
        reservePreload(itemLayout, holder);
        view.setTag(holder);
        
        return view;
    }

    /**
     * Adds one square cell of itemWidth with itemPadding on every side, so neighbouring cells end
     * up two paddings, about one interval, apart.
     */
    protected void inflateStampItem(LayoutInflater inflater, ViewGroup view, ViewHolder holder, int i) {
        View itemView = inflater.inflate(R.layout.camera_grid_item_layout, null);
        view.addView(itemView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)itemView.getLayoutParams();
        params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
        params.width = itemWidth;
        params.height = itemWidth;
        itemView.setLayoutParams(params);
        holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
    }

    private void reservePreload(ViewGroup itemLayout, ViewHolder holder) {
        for (int i = 0; i < holder.preloadedImageViews.length; i++) {
            // Preload targets are detached image views, one per column of each preloaded row, so
            // one stamp's download does not cancel the one before it in the same view.
            holder.preloadedImageViews[i] = new ImageView(owner);
            holder.preloadedImageViews[i].setTag(R.id.image_preload_tag, Boolean.valueOf(true));
            imageViewSet.add(holder.preloadedImageViews[i]);
            imageViewSetForPreload.add(holder.preloadedImageViews[i]);
        }
    }

    /**
     * Reuses the stored holder, updates its position and releases the bitmaps of both the
     * on-screen cells and the preload views so a recycled row holds no images from its previous
     * row.
     */
    protected ViewHolder getHolderFromTag(int position, ViewGroup view) {
        ViewHolder holder;
        holder = (ViewHolder) view.getTag(); 
        holder.position = position;
        
        ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        ImageCacheHelper.releaseBitmapInArray(holder.preloadedImageViews);
        return holder;
    }
    
    ResourceType getResourceType() {
        return ResourceType.STAMP;
    }

    /**
     * Looks the stamp's section up in the overview container; if the section is unknown nothing is
     * downloaded. Downloaded manual sections read thumbnails through the local downloader for the
     * stamp resource type; all other cases use the remote downloader.
     */
    private void loadStampThumb(Stamp stamp, ImageView v){
        StampOverviewContainer overviewContainer = overviewBo.getContainer();
        StampSectionSummary stampSectionSummary = overviewContainer.getSectionSummaryMap().get(stamp.sectionId);
        if(stampSectionSummary != null){
            SectionMeta sectionMeta = stampSectionSummary.getSectionMeta();
            if (stampSectionSummary.getDownloadType() == DownloadType.MANUAL) {
                if (sectionMeta.isDownloaded() == true) {
                    String downloaderId = getResourceType().getThumbImageDownloaderName(LocationType.LOCAL);
                    DecoImageDownloader.download(downloaderId, stamp.getThumbImageUrl(), v);
                    return;
                }
            }
            remoteImageDownloader.download(stamp.getThumbImageUrl(), v);
        }
    }
    
    private ViewGroup getDownloadView(int position, ViewGroup view, GridRowItem gridRowItem) {
        LayoutInflater inflater;
        ViewHolder holder = null;
     
        // The download row reuses the common row layout but holds columnsNum - 1 representative
        // thumbnails plus a download button in the last cell; with 4 columns that is 3 thumbnails
        // and the button.
        if (view == null || view.getTag() == null) {
            inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.camera_grid_row_common_layout, null);
            ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
            //representative thumbnails followed by the download button
            holder = new ViewHolder();
            holder.imgIcon = new ImageView[columnsNum - 1];
            holder.representativeArray = new DownloadableRepresentativeStamp[columnsNum - 1];
            holder.position = position;
            for(int i = 0; i < columnsNum - 1 ; i++){
                View itemView = inflater.inflate(R.layout.camera_grid_item_layout, null);
                itemLayout.addView(itemView);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)itemView.getLayoutParams();
                params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
                params.width = itemWidth;
                params.height = itemWidth;
                itemView.setLayoutParams(params);
                holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
            }

            
            // The button cell is added after the thumbnails, so it always sits in the last column.
            ViewGroup downloadBtnView = (ViewGroup)inflater.inflate(R.layout.camera_grid_download_btn_layout, null);
            itemLayout.addView(downloadBtnView);
            reservePreload(itemLayout, holder);
            view.setTag(holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        ((ImageButton) view.findViewById(R.id.download_btn)).setOnClickListener(null);
        for(ImageView icon : holder.imgIcon) {
          icon.setOnClickListener(null);
        }
        // Marked as STAMP, not DOWNLOAD, so the thumbnail listener accepts this row and doPreload
        // treats it like a stamp row.
        holder.type = GridRowType.STAMP;

        downloadThumb(gridRowItem, holder);
        setBackground(view, gridRowItem.section.getBackgroundColorCode());
        return view;
    }
    
    //set row background by section color code
    protected void setBackground(View v, int colorCode) {
        Resources res = owner.getResources();
        // Only two row backgrounds exist: shop_bg2 for sections without a colour (-1) and the
        // bright shop background otherwise.
        if (-1 == colorCode) {
            v.setBackgroundColor(res.getColor(R.color.shop_bg2));
        } else {
            v.setBackgroundColor(res.getColor(R.color.shop_bg_for_bright));
        }
    }

    /**
     * Thumbnail callback for download rows: after the base handling, a successful load reveals the
     * row's download button and makes the button and every thumbnail open the section detail.
     */
    public class DownloadSectionThumbListener extends ImageDownloaderListenerImpl {

        public DownloadSectionThumbListener() {
            super(0, owner);
        }

        @Override
        public void onLoadCompleted(ImageView iv, boolean success, SafeBitmap safeBitmap) {
            super.onLoadCompleted(iv, success, safeBitmap);
            if(success){
                // Climbs three parents from the image view to reach the view whose tag holds the
                // ViewHolder; rows with no holder or a type other than STAMP are left untouched.
                View rowView = (View)iv.getParent().getParent().getParent();
                ViewHolder holder = (ViewHolder) rowView.getTag();
                if(holder != null && holder.type == GridRowType.STAMP){
                    ImageButton btn = (ImageButton) rowView.findViewById(R.id.download_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(downloadBtnListener);
                    for(ImageView thumbImageView : holder.imgIcon) {
                        thumbImageView.setOnClickListener(downloadBtnListener);
                    }
                }
            }
        }
    }
    
    /**
     * Fills the representative thumbnails of a download row in order; every slot's request goes
     * through downloadSectionThumbListener, so any one successful load enables the row's clicks.
     */
    private void downloadThumb(GridRowItem gridRowItem, ViewHolder holder) {
        List<DownloadableRepresentativeStamp> innerList = gridRowItem.section.downloadableRepresentativeStamps;
        for(int i = 0; i < columnsNum - 1 ; i++){
            String thumbPNGUrl;
            if (i < innerList.size()) {
                imageViewSet.add(holder.imgIcon[i]);
                holder.representativeArray[i] = innerList.get(i);
                
                if(holder == null || holder.representativeArray[i] == null) {
                    break;
                }
                thumbPNGUrl = holder.representativeArray[i].getThumbImageUrl();
                setBackgroundColor(holder.imgIcon[i], gridRowItem.section.getBackgroundColorCode());                
            } else {
                // Slots beyond the representative list are still sent to the downloader, with a
                // null URL and a transparent background.
                thumbPNGUrl = null;
                holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
            }
            remoteImageDownloader.download(thumbPNGUrl, holder.imgIcon[i], downloadSectionThumbListener);
        }
    }
    
    
    /**
     * Shared by the download button and thumbnails of download rows.
     */
    private final View.OnClickListener downloadBtnListener = new View.OnClickListener() {

        public void onClick(View v){
            // Climbs three parents from the clicked view to the row whose tag holds the
            // ViewHolder, then finds the row through the holder's bound position.
            View listItemView = (View) v.getParent().getParent().getParent();

            ViewHolder holder = (ViewHolder) listItemView.getTag();
            if(holder != null){
                GridRowItem rowItem = gridRowItemList.get(holder.position);
                String id = String.valueOf(rowItem.section.id);
                NStatHelper.sendEvent(nClickAreaCode, "select", id);
                // The id list is read fresh from the helper, so it includes every section of the
                // category, expired ones too, in the helper's order.
                List<StampSectionSummary> sectionItemList = StampShopHelper.getSectionSummaries(categoryModel.getCategoryId());
                long[] showItemList = new long[sectionItemList.size()];
                for(int i = 0; i < showItemList.length; i++){
                    showItemList[i] = sectionItemList.get(i).id;
                }
                // Opens the detail screen with all section ids to page through and the clicked
                // section as the starting one.
                StampShopSectionDetailActivity.startActivity(owner, categoryModel.makeParam(showItemList, rowItem.section.id) , StampShopSectionDetailActivity.class);
            }
        }
    };
    
    
    /**
     * Always inflated new, ignoring convertView, and sized to the category's grid height so the
     * empty message fills the grid.
     */
    protected ViewGroup getEmptyView(int position, ViewGroup view, GridRowItem gridRowItem) {
        LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int height = categoryModel.getGridHeight();
        
        int layoutResId = R.layout.camera_stamp_shop_empty_layout;
        
        ViewGroup emptyView = (ViewGroup)inflater.inflate(layoutResId, null);
        ViewHolder holder = new ViewHolder();
        emptyView.setTag(holder);
        holder.position = position;
        holder.type = GridRowType.EMPTY;
        emptyView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, height));
        return emptyView;
    }

    //error view
    protected ViewGroup getErrorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        // Text, image and button label all come from the category's reserved error; the view is
        // inflated new on every call.
        ErrorTypeWithException errorTypeWithException = categoryModel.getReservedErrorType();
        ErrorType errorType = errorTypeWithException.errorType;
        LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup errorView = (ViewGroup)inflater.inflate(R.layout.camera_error_layout, null);

        TextView text = (TextView)errorView.findViewById(R.id.error_text);
        text.setText(errorTypeWithException.buildMessage(owner.getResources()));

        ImageView image = (ImageView)errorView.findViewById(R.id.error_image);
        image.setImageResource(errorType.imageResId);
        ViewHolder holder = new ViewHolder();
        errorView.setTag(holder);
        holder.position = position;
        holder.type = GridRowType.ERROR;
        
        Button refreshBtn = (Button) errorView.findViewById(R.id.refresh_btn);
        refreshBtn.setText(errorType.btnTextResId);
        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(nClickAreaCode, "refreshbutton");
                // The retry sends a "refreshbutton" event and asks the activity to refresh with
                // true.
                owner.refresh(true);
            }
        });
        errorView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, categoryModel.getGridHeight()));
        return errorView;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the GridRowItem itself, so callers can cast it back.
        return gridRowItemList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are row positions, so they change whenever makeOverallList rebuilds the list.
        return position;
    }
    
    /**
     * Called by makeOverallList once the row list has been rebuilt.
     */
    public interface OnMakeOverallListListener {
        void onFinish();
    }
    
    /**
     * Preload images of the rows next to the upper and lower views
     * @param upperView
     * @param lowerView
     */
    public void doPreload(View upperView, View lowerView) {
        // Drops bitmaps from the previous preload round before starting new downloads into the
        // same views.
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSetForPreload);
        
        if(upperView != null) {
            // The upper view's own preload views receive the rows above it, and the lower view's
            // the rows below; views that are not stamp rows are skipped.
            ViewHolder holder = (ViewHolder)upperView.getTag();
            if(holder != null && holder.type == GridRowType.STAMP) {
                downloadPreloadImages(holder.position, true, holder.preloadedImageViews);
            }
        }

        if(lowerView != null) {
            ViewHolder holder = (ViewHolder)lowerView.getTag();
            if(holder != null && holder.type == GridRowType.STAMP) {
                downloadPreloadImages(holder.position, false, holder.preloadedImageViews);
            }
        }
    }

    /**
     * Download thumbnails of PRELOAD_SIZE rows above or below the given position
     * @param position
     * @param upper
     * @param imageViewArray
     */
    private void downloadPreloadImages(int position, boolean upper, ImageView[] imageViewArray) {
        
        for(int i = 0; i < PRELOAD_SIZE; i++) {
            // Example with position 7: upper preloads row 6, lower row 8; with position 0 the
            // upper side gives -1 and stops at once.
            int preloadPosition = upper ? position - i - 1 : position + i + 1;
            if(preloadPosition < 0 || preloadPosition >= gridRowItemList.size())
                break;
            
            GridRowItem gridRowItem = gridRowItemList.get(preloadPosition);
            if (isPreloadItem(gridRowItem)) {
                // Each stamp in the row is downloaded into its own preload slot.
                int slot = i * columnsNum;
                for(Stamp stamp : gridRowItem.stampList) {
                    if(stamp != null) {
                        String thumbUrl = stamp.getThumbImageUrl();
                        if(!StringUtils.isBlank(thumbUrl))
                            remoteImageDownloader.download(thumbUrl, imageViewArray[slot]);
                    }
                    // The slot advances even for a null stamp or blank URL, keeping each stamp in
                    // the slot of its column.
                    slot++;
                }
            }
        }
    }

    private boolean isPreloadItem(GridRowItem gridRowItem) {
        // Only unfolded stamp rows are preloaded; folded sections show just their first row.
        return gridRowItem != null && gridRowItem.type == GridRowType.STAMP && !isFolded(gridRowItem);
    }
    
    /**
     * Reads the fold flag from the row's section meta; placeholder sections of ERROR, EMPTY and
     * spacer rows carry a fresh meta as well.
     */
    protected boolean isFolded(GridRowItem gridRowItem) {
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        return sectionMeta.folded;
    }

    public void remove(Stamp stamp, HistoryType historyType) {
    }

    public void removeAll(HistoryType historyType) {
    }

    
    /**
     * Loads the section detail on a progress task and cancels its download when the detail loads
     * or reports the section as not accessible; any other failure shows a temporary error toast.
     * On success the activity refreshes with false so the grid is rebuilt.
     */
    public void deleteSectionDetail(final StampSectionSummary section) {
        final SectionDetailBo<? extends AbstractSectionDetail> sectionBo = new StampSectionDetailBoImpl();
        
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx()
        { 
            private boolean result = false;
            @Override
            public boolean executeExceptionSafely() throws Exception {
                final long sectionId = section.getSectionMeta().getSectionId();
                sectionBo.load(sectionId, true, new OnLoadListener() {
                    @Override
                    public void onException(Exception e) {
                        if (e instanceof NotAccessibelSectionException) {
                            sectionBo.cancelDownload(sectionId);
                            result = true;
                        } else {
                            CustomToastHelper.showExceptionTemporalError();
                        }

                    }

                    @Override
                    public void onDataLoaded() {
                        sectionBo.cancelDownload(sectionId);
                        result = true;
                    }

                });
                // result is read as soon as load returns, so it reflects the callbacks only when
                // load invokes them before returning.
                return result;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    owner.refresh(false);
                }
            }

        });
        task.execute();
    }
    
    @Override
    public int getItemPosition(TabScrollPosition scrollPostion) {
        // Returns the first row whose section id matches the saved scroll position, but only when
        // this tab's category matches the saved stamp category; otherwise, or if no row matches,
        // it falls back to row 0.
        String tabCategoryId = categoryModel.getTabType().getCategoryId();
        int position = 0;
        while(position < gridRowItemList.size()) {
            GridRowItem item = gridRowItemList.get(position);
            // Separator rows come before a section's other rows, so a match normally lands on the
            // section's header.
            if (tabCategoryId.equals(scrollPostion.stampCategoryId) && 
                    item.section.getSectionId() == scrollPostion.sectionId) {
                return position;
            }
            position++;
        }
        return 0;
    }
}
