/*
 * Turns a list of stamp section summaries into a flat list of typed rows and renders each row as a
 * list item that lays stamps out in a grid. setSectionList stores the sections and makeOverallList
 * rebuilds the rows. Each section yields a separator row, then stamp rows, a download row or an
 * expired row, and possibly a valid-date row; one trailing empty, message or spacer row closes the
 * list. getView picks a view builder by row type, and builders reuse recycled views through
 * ViewHolder tags. Stamp and download rows size their cells from the column count that the
 * constructor computes once. Thumbnails load through two ImageDownloaders, and doPreload warms the
 * downloader for the rows next to the visible ones.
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
import android.widget.AbsListView;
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
import jp.quatenex.pick.android.camera.activity.StampDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBo;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.model.BackgroundType;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.stamp.DownloadableRepresentativeStamp;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.camera.R;

/**
 * 스티커 Grid 어댑터
 */
public class StampGridAdapter extends NewMarkAdapter<SectionMeta> {

    private static final LogObject LOG = new LogObject("StampGridAdapter");

    protected StampGridActivity activity;

    public StampTabType tabType;

    protected boolean isBeautyMode;

    /**
     * Chosen in the constructor from isLiveMode; the delete and download click handlers compare it
     * with "cmr_lss" to pick which event code to send.
     */
    private String nClickAreaCode;

    /**
     * The flat row model behind getCount, getItem and getView. makeOverallList replaces it with a
     * new list rather than clearing it, and click handlers and holders index into it by position,
     * so a stored position is only meaningful for the list that was current when the row was
     * bound.
     */
    public ArrayList<GridRowItem> gridRowItemList = new ArrayList<GridRowItem>();

    /**
     * Every thumbnail ImageView bound by getStampView or downloadThumb, plus each preload view, is
     * added here; the shown code only ever adds to this set.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    /**
     * Holds only the detached preload views, so doPreload can release their bitmaps without
     * touching the visible thumbnails.
     */
    public HashSet<ImageView> imageViewSetForPreload = new HashSet<ImageView>();

    private final StampOverviewBo overviewBo;

    protected int columnsNum;

    protected int itemWidth;

    protected int itemPadding;

    protected ImageDownloader imageDownloader;

    protected ImageDownloader sectionImageDownloader;

    /**
     * Number of rows preloaded above and below the visible range; each ViewHolder allocates
     * PRELOAD_SIZE * columnsNum preload views.
     */
    protected static final int PRELOAD_SIZE = 1;

    /**
     * One shared listener serves every download-row thumbnail; it finds the row to update from the
     * ImageView it is handed, not from any stored state.
     */
    public DownloadSectionThumbListener downloadSectionThumbListener = new DownloadSectionThumbListener();

    /**
     * The adapter owns this copy; setSectionList refills it in place, so later changes to the
     * caller's list do not reach it.
     */
    protected List<StampSectionSummary> sectionItemList = new ArrayList<StampSectionSummary>();

    public StampGridAdapter(final StampGridActivity activity, StampTabType tabType, ImageDownloader imageDownloader,
        boolean isBeautyMode, boolean isLiveMode) {

        this.activity = activity;
        this.tabType = tabType;
        this.imageDownloader = imageDownloader;
        this.nClickAreaCode = isLiveMode ? "cmr_lss" : "cmr_ssm";
        this.isBeautyMode = isBeautyMode;

        downloadSectionThumbListener.setCurrentContext(activity);
        // Must run before any ViewHolder is created, because ViewHolder sizes its preload array
        // from columnsNum and the row builders size their cells from columnsNum and itemWidth.
        initNumColumns(activity);

        BeanContainer container = BeanContainerImpl.instance();
        this.overviewBo = container.getBean(StampOverviewBo.class);
        // Thumbnails of downloaded MANUAL sections load through this named downloader bean; all
        // other thumbnails use the one passed to the constructor (see downloadStampThumb).
        sectionImageDownloader = container.getBean("sectionImageDownloader", ImageDownloader.class);

        // Registers a disabler with the base class; setNewMark later passes to addDisableNewMark
        // the section metas whose new mark was shown.
        addNewMarkDisabler(new DaoNewMarkDisabler<SectionMeta>());
    }

    /**
     * Only stores the sections, and a null argument just empties the copy; the rows stay stale
     * until makeOverallList runs.
     */
    public void setSectionList(List<StampSectionSummary> sectionItemList) {
        this.sectionItemList.clear();
        if (sectionItemList != null) {
            this.sectionItemList.addAll(sectionItemList);
        }
    }

    /**
     * Computes the column count, cell size and cell margin from dimension resources and the
     * display width. For example, a 1080 px display with a 200 px design width, a 10 px interval
     * and 20 px side margins gives 5 columns, 5 px padding, 80 px total margin and cells of (1080
     * - 80) / 5 = 200 px.
     */
    private void initNumColumns(Activity activity) {

        // 여기서 해상도별로 적절한 크기를 결정
        int designWidth = activity.getResources().getDimensionPixelSize(R.dimen.stamp_download_detail_grid_item_width);
        // designWidth is the divisor of the column count below, so a dimension that resolves to
        // zero is checked for here.
        AssertException.assertTrue(designWidth != 0);

        int itemInterval = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_interval);
        AssertException.assertTrue(itemInterval != 0);

        int leftRightMargin = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_left_right_margin);
        AssertException.assertTrue(leftRightMargin != 0);

        // 가용면적 = 화면 넓이 - ( 좌우여백 x 2 + 아이템간격 x (넓이/아이템 크기 - 1) )
        // 넓이/아이템 크기
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();

        // Integer division drops the remainder, so a 1000 px display with 300 px design cells gets
        // 3 columns; the leftover width is then spread over the cells through itemWidth.
        columnsNum = displayWidth / designWidth;
        // Each cell gets this margin on all four sides, so two neighbouring cells are separated by
        // about one full interval.
        itemPadding = itemInterval / 2;

        int totalMargin = itemInterval * (columnsNum - 1) + leftRightMargin * 2;
        // The margins are subtracted before dividing, so the cells plus the gaps fit the display
        // width, up to integer rounding.
        itemWidth = ((displayWidth - totalMargin) / columnsNum);

        // 칼럼 개수에 따라서 변경
        HistoryType.STAMP.max = columnsNum * HistoryType.STAMP.maxLine;

    }

    /**
     * Rebuilds the rows synchronously and calls listener.onFinish on both exit paths before
     * returning. With 4 columns, an unfolded AUTO section of 10 stamps becomes SEPARATOR,
     * STAMP(4), STAMP(4), STAMP(2), then VALID_DATE only if the section has available days and is
     * downloaded.
     */
    public void makeOverallList(final OnMakeOverallListListener listener) {
        gridRowItemList = new ArrayList<GridRowItem>();

        // 예약된 오류가 있고 보여줄 섹션이 없는 경우는 에러 처리
        if (tabType.getReservedErrorType() != ErrorType.NO_ERROR && sectionItemList.isEmpty()) {
            // A blank summary stands in for the section, so ERROR rows and the trailing rows still
            // carry a non-null section.
            GridRowItem rowItem = new GridRowItem(GridRowType.ERROR, new StampSectionSummary());
            gridRowItemList.add(rowItem);
            listener.onFinish();

            return;
        }

        for (StampSectionSummary section : sectionItemList) {
            SectionMeta sectionMeta = section.getSectionMeta();

            // 구매 탭이 아니면 만료된것은 리셋해주기
            if (tabType != StampTabType.PURCHASED && SectionDateHelper.isDownloadableExpired(section)) {
                // Outside the purchased tab, an expired downloadable section adds no rows at all;
                // its new-mark read date is reset and the loop moves on.
                resetLastReadDate(sectionMeta);
                continue;
            }

            //섹션 구분선을 넣는다.
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, section);
            gridRowItemList.add(rowItem);

            insertSubGridRow(section);
            if (section.getSectionMeta().folded) {
            }
        }
        // EMPTY appears when no sections were given (and no error is reserved) or when every
        // section was skipped as expired. Because it is the only row in that case, the
        // purchased-tab message and the spacer row never follow it.
        if (gridRowItemList.isEmpty()) {
            // 표시될 섹션이 없는 경우
            GridRowItem rowItem = new GridRowItem(GridRowType.EMPTY, new StampSectionSummary());
            gridRowItemList.add(rowItem);
        } else if (tabType == StampTabType.PURCHASED) {
            // footer description
            GridRowItem rowItem = new GridRowItem(GridRowType.REDOWNLOADABLE_MESSAGE, new StampSectionSummary());
            gridRowItemList.add(rowItem);

        } else {
            // last row Space
            GridRowItem rowItem = new GridRowItem(GridRowType.LAST_ROW_SPACE, new StampSectionSummary());
            gridRowItemList.add(rowItem);
        }

        listener.onFinish();
    }

    /**
     * Chooses a section's body rows: AUTO sections always show stamps; other sections show a
     * DOWNLOAD row until downloaded, an EXPIRED row once needToShowExpireWarnning is true, and
     * stamps otherwise.
     */
    protected void insertSubGridRow(StampSectionSummary section) {
        if (section.getDownloadType() == DownloadType.AUTO) {
            addStampAndValidRow(section);
        } else {
            SectionMeta sectionMeta = section.getSectionMeta();
            if (sectionMeta.isDownloaded() == false) {
                addDownloadRow(section);
            } else if (sectionMeta.needToShowExpireWarnning() == true) {
                gridRowItemList.add(new GridRowItem(GridRowType.EXPIRED, section));
            } else {
                addStampAndValidRow(section);
            }
        }
    }

    protected void resetLastReadDate(final SectionMeta sectionMeta) {
        // The in-memory meta is updated right away to the epoch; the matching database write runs
        // later on a background task, and its result is ignored in onResult.
        sectionMeta.lastReadDateOfNewMark = new Date(0);

        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer dbContainer = container.getBean(DBContainer.class);

                dbContainer.sectionMetaDao.update(sectionMeta.getSectionId(), sectionMeta.lastReadDateOfNewMark);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
            }
        });

        task.execute();
    }

    /**
     * ======================== 스티커 & 유효기간 ========================
     */

    //정상 스티커 Row 추가
    private void addStampAndValidRow(StampSectionSummary section) {
        //스티커를 추가한다.
        GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, section);
        List<Stamp> stampList = section.getStamps();
        for (Stamp stamp : stampList) {
            //화면에 가로로 보여줄 개수를 넘으면 다음 row 로
            if (rowItem.stampList.size() == columnsNum) {
                //접혀있으면 첫번째줄만 보여주면 되므로 루프 종료
                if (section.getSectionMeta().folded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.STAMP, section);
            }
            rowItem.stampList.add(stamp);
        }
        gridRowItemList.add(rowItem);

        //유효기간을 추가한다.
        //이 값이 0이 아닐경우만 유효기간 row를 추가한다.
        SectionMeta sectionMeta = section.getSectionMeta();
        // A valid-date row is added only when availableDays is positive and the section's status
        // is DOWNLOADED; a zero or negative value adds none.
        if (sectionMeta.availableDays > 0) {
            // 다운로드 받은 스티커만 유효기간을 표시한다.
            if (sectionMeta.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                gridRowItemList.add(new GridRowItem(GridRowType.VALID_DATE, section));
            }
        }
    }

    //다운로드 Row 추가
    private void addDownloadRow(StampSectionSummary section) {
        GridRowItem rowItem = new GridRowItem(GridRowType.DOWNLOAD, section);
        gridRowItemList.add(rowItem);
    }

    /**
     * No row is selectable through the list itself; clicks are handled by listeners attached
     * inside the row views.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per GridRowType constant, including types makeOverallList does not produce
        // here. Because getItemViewType returns the ordinal, every type stays within 0 to count
        // minus 1, and the list only recycles a view into rows of the same type.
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

    /**
     * Dispatches on the row type. The list hands back convertView only from the same type's pool,
     * so each builder can assume a recycled view was built by that builder; EMPTY and ERROR ignore
     * convertView and inflate every time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup view = (ViewGroup) convertView;
        GridRowItem gridRowItem = gridRowItemList.get(position);
        View rowView;

        switch (gridRowItem.type) {
            case EMPTY:
                rowView = getEmptyView(position, view, gridRowItem);
                break;

            case SEPARATOR:
                rowView = this.getSeparatorView(position, view, gridRowItem);
                break;

            case VALID_DATE:
                rowView = this.getValidDateView(position, view, gridRowItem);
                break;

            case DOWNLOAD:
                rowView = this.getDownloadView(position, view, gridRowItem);
                break;

            case STAMP:
                rowView = this.getStampView(position, view, gridRowItem, null);
                break;

            case EXPIRED:
                rowView = this.getExpiredView(position, view, gridRowItem);
                break;

            case REDOWNLOADABLE_MESSAGE:
                rowView = this.getMessageView(position, view);
                break;

            case LAST_ROW_SPACE:
                rowView = this.getLastRowView(position, view);
                break;

            case ERROR:
            default:
                rowView = getErrorView(position, view, gridRowItem);
                break;
        }

        return rowView;
    }

    /**
     * The holder only records type and position, so doPreload sees a non-STAMP row here and skips
     * it.
     */
    private View getLastRowView(int position, ViewGroup view) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_last_row_layout, null);

            // set view holder
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.type = GridRowType.LAST_ROW_SPACE;

        return view;
    }

    /**
     * Builds the expired-section row. The text is set once at inflation, while the delete listener
     * is replaced on every bind so that it captures the current position.
     */
    private View getExpiredView(final int position, ViewGroup view, GridRowItem gridRowItem) {

        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_expired_layout, null);

            TextView textView = (TextView) view.findViewById(R.id.expired_text);
            textView.setText(R.string.stamp_expired);

            // set view holder
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.type = GridRowType.EXPIRED;

        Button deleteBtn = (Button) view.findViewById(R.id.expired_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is looked up at click time, so the position must still point at this
                // section in the current gridRowItemList.
                GridRowItem rowItem = gridRowItemList.get(position);
                String sectionId = String.valueOf(rowItem.section.id);

                // Sends "cmr_ldd" when the area code is "cmr_lss" and "cmr_ssd" otherwise, then
                // deletes the section's download through deleteManualSection.
                String nClickCode = "cmr_ssd";
                if ("cmr_lss".equals(nClickAreaCode)) {
                    nClickCode = "cmr_ldd";
                }
                DecoNStatHelper.sendEvent(isBeautyMode, nClickCode, "okselect", sectionId);
                GridRowItem targetRowItem = gridRowItemList.get(position);
                deleteManualSection(targetRowItem.section);
            }
        });
        // Shows the fade-out overlay only when the section is folded.
        setFadeOutView(R.id.expired_fadeout_img, position, view, gridRowItem);

        return view;
    }

    private View getMessageView(int position, ViewGroup view) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_message_layout, null);

            // set view holder
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.type = GridRowType.REDOWNLOADABLE_MESSAGE;

        return view;
    }

    /**
     * 섹션 제목을 보여주는 separatorView 만들기
     */
    private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        //separator 타이틀 text를 설정한다.
        view = getSeparatorViewAndTitle(position, view, gridRowItem, gridRowItem.section.name);
        // Run after the title is set; this may register the section with the base class's new-mark
        // disabler.
        setNewMark(view, gridRowItem);

        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        // setPadding reads the padding views from the holder that getSeparatorViewAndTitle stored
        // in the tag, so it must come after that call.
        setPadding(position, view);

        DownloadType downloadType = gridRowItem.section.getDownloadType();
        // The three flags passed on are: the folded state; whether the section is AUTO or
        // downloaded; and whether it is a downloaded, unfolded, non-AUTO section.
        SectionPopupHelper.setPopupButton(position, "", view, sectionMeta.folded,
            downloadType == DownloadType.AUTO || sectionMeta.isDownloaded(),
            downloadType != DownloadType.AUTO && sectionMeta.isDownloaded() && !sectionMeta.folded, false);

        return view;
    }

    /**
     * Inflates the separator layout once and caches its top and bottom padding views in the
     * holder; each bind then refreshes the position, type, title and background. The separator's
     * background follows the section's background type.
     */
    protected ViewGroup getSeparatorViewAndTitle(final int position, ViewGroup view, final GridRowItem gridRowItem,
        final String title) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_separator, null);

            holder = new ViewHolder();

            holder.separatorPaddingViewArray = new ImageView[2];
            holder.separatorPaddingViewArray[0] = view.findViewById(R.id.separator_top_padding);
            holder.separatorPaddingViewArray[1] = view.findViewById(R.id.separator_bottom_padding);

            // set view holder
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.type = GridRowType.SEPARATOR;

        // set text
        TextView titleView = (TextView) view.findViewById(R.id.separator_title_text);
        // The title is set only if the layout contains the title view; with no title view the call
        // is skipped.
        if (titleView != null) {
            titleView.setText(title);
        }

        setBackground(view, gridRowItem.section.getBackgroundType());

        return view;
    }

    /**
     * Colours the separator's padding strips. The bottom strip is always shown. The top strip is
     * hidden on the first row; elsewhere it takes the gray colour when the previous row's section
     * is GRAY and the normal colour for any other type, BLACK included, so a gray section above
     * blends into this separator.
     */
    private void setPadding(int position, ViewGroup view) {

        // bg value
        ViewHolder holder = (ViewHolder) view.getTag();
        View paddingTopView = holder.separatorPaddingViewArray[0];
        View paddingBottomView = holder.separatorPaddingViewArray[1];

        int backgroundGray = view.getResources().getColor(R.color.shop_bg_for_bright_stamp);
        int backgroundNormal = view.getResources().getColor(R.color.stamp_grid_default_bg);

        StampSectionSummary section = gridRowItemList.get(position).section;

        if (section.getBackgroundType() == BackgroundType.GRAY || (section.getBackgroundType() == BackgroundType.BLACK)) {
            paddingBottomView.setBackgroundColor(backgroundGray);
        } else {
            paddingBottomView.setBackgroundColor(backgroundGray);
        }

        // bottom padding
        paddingBottomView.setVisibility(View.VISIBLE);

        if (position == 0) {
            // top padding
            paddingTopView.setVisibility(View.GONE);
        } else {
            // top padding
            // 위의 그리드가 회색이면 회색 위여백 넣기
            GridRowItem upperGridRowItem = gridRowItemList.get(position - 1);
            paddingTopView.setVisibility(View.VISIBLE);
            if (upperGridRowItem.section.getBackgroundType() == BackgroundType.GRAY) {
                paddingTopView.setBackgroundColor(backgroundGray);
            } else {
                paddingTopView.setBackgroundColor(backgroundNormal);
            }
        }
    }

    /**
     * Checks visibility against the current time; when the mark is shown, the section meta is
     * handed to the base class's new-mark disabler.
     */
    protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
        View newMarkView = view.findViewById(R.id.new_mark);
        if (SectionDateHelper.isNewMarkVisible(gridRowItem.section, new Date(System.currentTimeMillis()))) {
            newMarkView.setVisibility(View.VISIBLE);
            addDisableNewMark(gridRowItem.section.getSectionMeta());
        } else {
            newMarkView.setVisibility(View.GONE);
        }
    }

    /**
     * 유효기간 보여지는 ValidDateView 만들기
     */
    private ViewGroup getValidDateView(int position, ViewGroup view, GridRowItem gridRowItem) {
        // Builds the row that shows when a downloaded section stops being valid. A section without
        // downloadedDate hides the recycled view but still keeps the list position.
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_valid_date_layout, null);

            // set view holder
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.type = GridRowType.VALID_DATE;

        // 유효기간 셋팅
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        if (sectionMeta.downloadedDate == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            setBackground(view, gridRowItem.section.getBackgroundType());

            // set text
            TextView title = (TextView) view.findViewById(R.id.valid_date_text);
            if (title != null) {
                // The end date is downloadedDate plus availableDays calendar days in the default
                // time zone; with availableDays 30 it lands 30 days after the download day, and
                // month lengths are handled by Calendar.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sectionMeta.downloadedDate);
                calendar.add(Calendar.DAY_OF_MONTH, sectionMeta.availableDays);

                // The English locale keeps the digits of the yyyy-MM-dd text in ASCII, whatever
                // the device language; the result fills the placeholder in available_days_grid.
                SimpleDateFormat validSimpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                String validFormat = validSimpleDate.format(calendar.getTime());

                // 유효기간 표시
                String validStr = String.format(activity.getString(R.string.available_days_grid), validFormat);
                title.setText(validStr);
            }
        }

        return view;
    }

    /**
     * 스티커 목록을 보여주는 rowView 만들기
     */
    protected ViewGroup getStampView(int position, ViewGroup view, GridRowItem gridRowItem,
        View.OnLongClickListener longClickListener) {
        // A view without a tag is inflated fresh; a tagged one reuses its holder, and
        // getHolderFromTag first releases the previous thumbnails' bitmaps.
        ViewHolder holder;
        if ((view == null) || (view.getTag() == null)) {
            // view holder를 만든다.
            holder = new ViewHolder();
            view = inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }

        // 스티커를 보여준다.
        setBackground(view, gridRowItem.section.getBackgroundType());

        holder.type = GridRowType.STAMP;
        List<Stamp> innerList = gridRowItem.stampList;
        // Walks every column. Filled cells get their stamp, a thumbnail load and a background
        // style; spare cells beyond the row's stamps have stampArray cleared so no stale stamp
        // stays attached to them.
        for (int index = 0; index < columnsNum; index++) {
            holder.imgIcon[index].setBackgroundColor(Color.TRANSPARENT);

            if (index < innerList.size()) {
                // Recorded so the visible thumbnail views can be found as a group through
                // imageViewSet.
                imageViewSet.add(holder.imgIcon[index]);
                holder.stampArray[index] = innerList.get(index);

                // A stamp without an id stops binding for the rest of this row; the later cells
                // keep whatever state they already had.
                if (holder == null || holder.stampArray[index] == null || holder.stampArray[index].id == null) {
                    break;
                }

                downloadStampThumb(holder.stampArray[index], holder.imgIcon[index]);

                // getView passes null here, so the long-click listener is attached only when
                // another caller supplies one.
                if (longClickListener != null) {
                    holder.imgIcon[index].setLongClickable(true);
                    holder.imgIcon[index].setOnLongClickListener(longClickListener);
                }

                setViewBrightness(holder.imgIcon[index], gridRowItem.section.getBackgroundType());
            } else {
                holder.stampArray[index] = null;
            }
        }

        setFadeOutView(R.id.camera_grid_row_fadeout_img, position, view, gridRowItem);

        return view;
    }

    /**
     * Stores the row position on the overlay under section_position_tag, so code reading that tag
     * can find the row the overlay belongs to.
     */
    private void setFadeOutView(int viewId, int position, ViewGroup view, GridRowItem gridRowItem) {
        View fadeOutView = view.findViewById(viewId);
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);
    }

    /**
     * Clears the background, then gives thumbnails on GRAY or BLACK sections the matching box
     * drawable; other types stay transparent.
     */
    protected void setViewBrightness(ImageView imageView, BackgroundType backgroundType) {
        imageView.setBackgroundColor(Color.TRANSPARENT);

        if (backgroundType == BackgroundType.GRAY) {
            imageView.setBackgroundResource(R.drawable.bg_stampthumb_box);
        } else if (backgroundType == BackgroundType.BLACK) {
            imageView.setBackgroundResource(R.drawable.bg_stampthumb_box_black);
        }
    }

    /**
     * Builds a row of columnsNum square cells. The fade-out overlay is made as tall as one cell
     * plus its top and bottom margins, e.g. 200 + 5 * 2 = 210 px. The holder is tagged onto the
     * view last, after its arrays and preload views are filled.
     */
    protected ViewGroup inflateStampView(int position, ViewHolder holder) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
        holder.imgIcon = new ImageView[columnsNum];
        holder.stampArray = new Stamp[columnsNum];
        holder.position = position;
        for (int i = 0; i < columnsNum; i++) {
            inflateStampItem(inflater, itemLayout, holder, i);
        }

        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        RelativeLayout.LayoutParams fadeOutParams = (RelativeLayout.LayoutParams) fadeOutView.getLayoutParams();
        fadeOutParams.height = itemWidth + itemPadding * 2;
        fadeOutView.setLayoutParams(fadeOutParams);

        reservePreload(itemLayout, holder);

        view.setTag(holder);

        return view;
    }

    /**
     * Layout used for each stamp cell; a subclass can override it to inflate a different cell.
     */
    protected int getStampItemInflateLayoutId() {
        return R.layout.camera_grid_item_layout;
    }

    protected void inflateStampItem(LayoutInflater inflater, ViewGroup view, ViewHolder holder, int index) {
        // Inflating with a null parent leaves the cell without layout params, so addView gives it
        // the container's defaults; the cast below therefore needs the row's item layout to be a
        // LinearLayout.
        View itemView = inflater.inflate(getStampItemInflateLayoutId(), null);
        view.addView(itemView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
        params.width = itemWidth;
        params.height = itemWidth;
        itemView.setLayoutParams(params);
        holder.imgIcon[index] = (ImageView) itemView.findViewById(R.id.stamp_item_image);
    }

    private void reservePreload(ViewGroup view, ViewHolder holder) {
        // preloadedImageViews has PRELOAD_SIZE * columnsNum entries, so each preloaded row can
        // give every one of its stamps its own view.
        for (int x = 0; x < holder.preloadedImageViews.length; x++) {
            // Preload views are detached image views, one per column of each preloaded row. They
            // are flagged with a tag and added to both sets, so doPreload can release their
            // bitmaps.
            holder.preloadedImageViews[x] = new ImageView(activity);
            holder.preloadedImageViews[x].setTag(R.id.image_preload_tag, Boolean.valueOf(true));
            imageViewSet.add(holder.preloadedImageViews[x]);
            imageViewSetForPreload.add(holder.preloadedImageViews[x]);
        }
    }

    /**
     * Rebinds a recycled holder: updates its position and frees the bitmaps of both the visible
     * and the preload views before new thumbnails are requested.
     */
    protected ViewHolder getHolderFromTag(int position, ViewGroup view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // set position
        holder.position = position;

        // 기존 이미지의 bitmap 해제
        ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        ImageCacheHelper.releaseBitmapInArray(holder.preloadedImageViews);

        return holder;
    }

    private void downloadStampThumb(Stamp stamp, ImageView v) {

        // Finds the stamp's section through the overview container by stamp.sectionId, so that
        // section must be in the container's map for the next lines to work.
        StampOverviewContainer overviewContainer = overviewBo.getContainer();
        StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(stamp.sectionId);
        SectionMeta sectionMeta = section.getSectionMeta();

        // Only downloaded MANUAL sections read through sectionImageDownloader; every other case
        // uses the constructor's imageDownloader.
        if (section.getDownloadType() == DownloadType.MANUAL && sectionMeta.isDownloaded()) {
            sectionImageDownloader.download(stamp.getThumbImageUrl(), v);
        } else {
            imageDownloader.download(stamp.getThumbImageUrl(), v);
        }
    }

    /**
     * 스티커 다운로드 버튼 row에서, 마지막 셀엔 다운로드 이미지를 보여주는 rowView 만들기
     */
    private ViewGroup getDownloadView(int position, ViewGroup view, GridRowItem gridRowItem) {

        // Builds a row of columnsNum - 1 thumbnail cells followed by one download-button cell; 4
        // columns give 3 thumbnails and the button. View-type pools keep stamp-row views out of
        // here, so a recycled holder always has columnsNum - 1 thumbnails.
        ViewHolder holder;

        if (view == null || (view.getTag() == null)) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_layout, null);
            ViewGroup itemLayout = ((ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout));

            // set view holder
            holder = new ViewHolder();
            holder.imgIcon = new ImageView[columnsNum - 1];
            holder.representativeArray = new DownloadableRepresentativeStamp[columnsNum - 1];
            holder.position = position;

            // imageView
            for (int i = 0; i < (columnsNum - 1); i++) {
                View itemView = inflater.inflate(R.layout.camera_grid_item_layout, null);
                itemLayout.addView(itemView);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
                params.width = itemWidth;
                params.height = itemWidth;
                itemView.setLayoutParams(params);

                holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.stamp_item_image);
            }

            // add download button layer
            ViewGroup downloadBtnView = (ViewGroup) inflater.inflate(R.layout.camera_grid_download_btn_layout, null);
            itemLayout.addView(downloadBtnView);

            reservePreload(itemLayout, holder);

            view.setTag(holder);
        } else {
            holder = getHolderFromTag(position, view);
        }

        // 재활용된 View 의 클릭 리스너를 초기화
        ((ImageButton) view.findViewById(R.id.stamp_download_btn)).setOnClickListener(null);
        for (ImageView thumbImageView : holder.imgIcon) {
            thumbImageView.setOnClickListener(null);
        }

        //  download row 에서는 stamp 만 보여주도록
        holder.type = GridRowType.STAMP;
        downloadThumb(gridRowItem, holder);
        setBackground(view, gridRowItem.section.getBackgroundType());

        return view;
    }

    /**
     * GRAY and BLACK sections share the bright-stamp background colour; every other type uses
     * shop_bg2.
     */
    protected void setBackground(View v, BackgroundType type) {
        if (type == BackgroundType.GRAY || (type == BackgroundType.BLACK)) {
            Resources res = v.getContext().getResources();
            v.setBackgroundColor(res.getColor(R.color.shop_bg_for_bright_stamp));
        } else {
            Resources res = activity.getResources();
            v.setBackgroundColor(res.getColor(R.color.shop_bg2));
        }
    }

    /**
     * grid row의 썸네일 다운로드
     */
    private void downloadThumb(GridRowItem gridRowItem, ViewHolder holder) {
        // Fills the columnsNum - 1 thumbnail cells from the section's representative stamps. Cells
        // without a representative get a transparent background and a download call with a null
        // URL, so what they show depends on ImageDownloader. Every call reports to the shared
        // listener.
        List<DownloadableRepresentativeStamp> innerList = gridRowItem.section.downloadableRepresentativeStamps;
        String thumbPNGUrl;
        for (int index = 0; index < (columnsNum - 1); index++) {
            thumbPNGUrl = null;

            if (index < innerList.size()) {
                imageViewSet.add(holder.imgIcon[index]);
                holder.representativeArray[index] = innerList.get(index);

                // A null representative stops filling the row, which leaves the remaining cells
                // without a download call.
                if (holder == null || holder.representativeArray[index] == null) {
                    break;
                }
                thumbPNGUrl = holder.representativeArray[index].getThumbImageUrl();
                setViewBrightness(holder.imgIcon[index], gridRowItem.section.getBackgroundType());
            } else {
                holder.imgIcon[index].setBackgroundColor(Color.TRANSPARENT);
            }
            // row마다 download 완료 감지에 의해 해당row 상단에 download 버튼 visible 됨
            imageDownloader.download(thumbPNGUrl, holder.imgIcon[index], downloadSectionThumbListener);
        }
    }

    /**
     * 스티커가 없는 경우 표시해준다. ( 네트워크 오류시에는 보여주지 않고 error 를 보여준다. )
     */
    protected ViewGroup getEmptyView(int position, ViewGroup view, GridRowItem gridRowItem) {
        // The layout depends on the tab: the shop and purchased tabs each have their own, and any
        // other tab uses the default empty layout.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutResId = R.layout.camera_stamp_empty_layout;
        if (tabType == StampTabType.SHOP) {
            layoutResId = R.layout.camera_stamp_shop_empty_layout;
        } else if (tabType == StampTabType.PURCHASED) {
            layoutResId = R.layout.camera_stamp_purchased_empty_layout;
        }

        view = (ViewGroup) inflater.inflate(layoutResId, null);

        // set view holder
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        holder.position = position;
        holder.type = GridRowType.EMPTY;

        // adaptive layout size
        int height = DecoListHelper.getComputedListHeight(activity);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

        return view;
    }

    /**
     * 스티커 불러오는중 오류시 표시해준다.
     */
    protected ViewGroup getErrorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        // The reserved error supplies the message, image and button text, so this row is only
        // built while the tab still holds a reserved error.
        ErrorType errorType = tabType.getReservedErrorType().errorType;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (ViewGroup) inflater.inflate(R.layout.camera_error_layout, null);

        TextView text = (TextView) view.findViewById(R.id.error_text);
        text.setText(errorType.messageResId);

        ImageView image = (ImageView) view.findViewById(R.id.error_image);
        image.setImageResource(errorType.imageResId);

        // set view holder
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        holder.position = position;
        holder.type = GridRowType.ERROR;

        Button refreshBtn = (Button) view.findViewById(R.id.refresh_btn);
        refreshBtn.setText(errorType.btnTextResId);

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the refresh event with the current area code, then asks the activity to
                // refresh its tabs with true.
                DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "refreshbutton");

                activity.refreshTabs(true);
            }
        });

        int height = DecoListHelper.getComputedListHeight(activity);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

        return view;
    }

    /**
     * Ordinals double as view-type ids in getItemViewType, and getViewTypeCount counts every
     * constant, including ones this adapter never builds.
     */
    public enum GridRowType {
        SEPARATOR, STAMP, PHOTO_STAMP, DRAW_STAMP, VALID_DATE, DOWNLOAD, EXPIRED, EMPTY, ERROR, BANNER, SHOP, REDOWNLOADABLE_MESSAGE, LAST_ROW_SPACE
    }

    /**
     * An inner class, so each new holder sizes preloadedImageViews from the enclosing adapter's
     * current columnsNum.
     */
    public class ViewHolder {
        // common
        public GridRowType type;
        /**
         * Rewritten on every bind; the download button listener and doPreload look up rows in
         * gridRowItemList through it.
         */
        public int position;
        /**
         * Holds columnsNum cells in stamp rows and columnsNum - 1 in download rows.
         */
        public ImageView[] imgIcon;
        public DownloadableRepresentativeStamp[] representativeArray;
        public Stamp[] stampArray;
        public ImageView[] preloadedImageViews = new ImageView[PRELOAD_SIZE * columnsNum];
        public View[] separatorPaddingViewArray;
    }

    /**
     * One entry of the flat row model. Each constructor fills section, stampList and
     * bannerSectionList, so none of them is null; rows without a real section get a blank summary.
     */
    public class GridRowItem {

        public GridRowType type;

        // for sectionid grid item
        public StampSectionSummary section;

        // for genericid grid item
        public long genericSectionId;

        // stamp grid item member
        public List<Stamp> stampList;

        // banner grid item member
        public List<StampSectionSummary> bannerSectionList;

        GridRowItem(GridRowType type, StampSectionSummary section) {
            this.type = type;
            this.section = section;

            this.genericSectionId = 0;
            stampList = new ArrayList<Stamp>();
            bannerSectionList = new ArrayList<StampSectionSummary>();
        }

        GridRowItem(GridRowType type, long genericSectionId) {
            this.type = type;
            this.section = new StampSectionSummary();
            this.genericSectionId = genericSectionId;
            stampList = new ArrayList<Stamp>();
            bannerSectionList = new ArrayList<StampSectionSummary>();
        }

        GridRowItem(GridRowType type, List<StampSectionSummary> bannerSectionList) {
            this.type = type;
            this.section = new StampSectionSummary();
            this.genericSectionId = 0;
            stampList = new ArrayList<Stamp>();
            this.bannerSectionList = bannerSectionList;
        }
    }

    /**
     * Reveals a download row's button after one of its thumbnails loads, and wires the button and
     * all thumbnails to open the section's download detail.
     */
    public class DownloadSectionThumbListener extends ImageDownloaderListenerImpl {
        public DownloadSectionThumbListener() {
            // This runs from the enclosing field initializer, before the constructor assigns the
            // activity; the constructor supplies the context afterwards through setCurrentContext.
            super(0, StampGridAdapter.this.activity);
        }

        @Override
        public void onLoadCompleted(final ImageView iv, boolean result, SafeBitmap safeBitmap) {
            super.onLoadCompleted(iv, result, safeBitmap);

            if (result) {
                // Walks three parents up from the thumbnail to reach the row view that holds the
                // tag, which depends on the nesting of the row and cell layouts.
                View rowView = (View) iv.getParent().getParent().getParent();
                ViewHolder holder = (ViewHolder) rowView.getTag();

                // Download rows tag themselves as STAMP, so this check admits them; stamp rows do
                // not use this listener.
                if (holder != null && holder.type == GridRowType.STAMP) {
                    ImageButton btn = (ImageButton) rowView.findViewById(R.id.stamp_download_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(downloadBtnListener);

                    for (ImageView thumbImageView : holder.imgIcon) {
                        thumbImageView.setOnClickListener(downloadBtnListener);
                    }
                }
            }
        }
    }

    // download 버튼을 클릭시 동작
    private final View.OnClickListener downloadBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Expects the clicked button or thumbnail to sit three levels below the tagged row
            // view, matching the walk in DownloadSectionThumbListener.
            View listItemView = (View) v.getParent().getParent().getParent();
            ViewHolder holder = (ViewHolder) listItemView.getTag();
            if (holder != null) {
                GridRowItem rowItem = gridRowItemList.get(holder.position);
                String sectionId = String.valueOf(rowItem.section.id);
                String nClickCode;
                boolean fromLiveMode = "cmr_lss".equals(nClickAreaCode);

                // Live mode is inferred from the area code and passed on both to choose the event
                // code and to the detail activity.
                if (fromLiveMode) {
                    nClickCode = "cmr_ldd";
                } else {
                    nClickCode = "cmr_ssd";
                }

                DecoNStatHelper.sendEvent(isBeautyMode, nClickCode, "select", sectionId);
                StampDownloadDetailActivity.startActivity(activity, rowItem.section.id, fromLiveMode, isBeautyMode);
            }
        }
    };

    @Override
    public final Object getItem(int position) {
        return gridRowItemList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // position return
        return position;
    }

    /**
     * Called with the views at the edges of the visible range. It first frees every preload
     * bitmap, then reuses the preload views of the upper and lower rows to request the rows just
     * beyond them. Only holders typed STAMP are used, which includes download rows.
     */
    public void doPreload(View upperView, View lowerView) {
        // 기존에 생성된 bitmap 해제
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSetForPreload);

        // 현재 보여지는 item 위로 다이나믹하게 다운로드
        if (upperView != null) {
            ViewHolder holder = (ViewHolder) upperView.getTag();
            if ((holder != null) && (holder.type == GridRowType.STAMP)) {
                downloadPreloadImages(holder.position, true, holder.preloadedImageViews);
            }
        }

        // 현재 보여지는 item 아래로 다이나믹하게 다운로드
        if (lowerView != null) {
            ViewHolder holder = (ViewHolder) lowerView.getTag();
            if ((holder != null) && (holder.type == GridRowType.STAMP)) {
                downloadPreloadImages(holder.position, false, holder.preloadedImageViews);
            }
        }
    }

    /**
     * Computes positions outward from the given row. With PRELOAD_SIZE 1, going up from row 7
     * targets row 6 and going down targets row 8; a position outside 0 to size minus 1 stops the
     * loop.
     */
    private void downloadPreloadImages(int currentPosition, boolean isUp, ImageView[] imageViewArray) {
        for (int x = 0; x < PRELOAD_SIZE; x++) {
            int preloadPosition;
            if (isUp) {
                preloadPosition = currentPosition - x - 1;
            } else {
                preloadPosition = currentPosition + x + 1;
            }

            boolean isOverfulut =
                (preloadPosition < 0) || (preloadPosition >= gridRowItemList.size()) ? true : false;
            if (isOverfulut == true) {
                break;
            }

            GridRowItem gridRowItem = gridRowItemList.get(preloadPosition);
            if (isPreloadItem(gridRowItem)) {
                // Row x starts at slot x * columnsNum, so a row of up to columnsNum stamps fits
                // the array; with 4 columns the first preloaded row uses slots 0 to 3.
                int slot = x * columnsNum;
                for (Stamp stamp : gridRowItem.stampList) {
                    if (stamp != null) {
                        String thumbUrl = stamp.getThumbImageUrl();
                        if (!StringUtils.isBlank(thumbUrl)) {
                            // Each stamp of the row loads into its own preload view, so one load
                            // does not cancel the one before it. The loads serve to warm the
                            // downloader.
                            imageDownloader.download(thumbUrl, imageViewArray[slot]);
                        }
                    }
                    // The slot advances even for null stamps, so each stamp stays matched to its
                    // own column's view.
                    slot++;
                }
            }
        }
    }

    /**
     * Only unfolded STAMP rows are preloaded; null items and every other row type return false.
     */
    private boolean isPreloadItem(GridRowItem gridRowItem) {
        if ((gridRowItem == null) || (gridRowItem.type != GridRowType.STAMP)) {
            return false;
        }

        return !isFolded(gridRowItem);
    }

    protected boolean isFolded(GridRowItem gridRowItem) {
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        return sectionMeta.folded;
    }

    /**
     * Calls do nothing here for any stamp or type; rows change only through makeOverallList.
     */
    public void remove(Stamp stamp, HistoryType type) {
        // 이 어댑터에서는 remove를 무시한다
    }

    public void removeAll(HistoryType type) {
        // 이 어댑터에서는 removeAll을 무시한다
    }

    /**
     * Called synchronously at the end of makeOverallList, both on the error path and on the normal
     * one.
     */
    public interface OnMakeOverallListListener {

        void onFinish();
    }

    /**
     * Cancels a section's download inside a progress task and, when that succeeds, refreshes the
     * tabs with false.
     */
    public void deleteManualSection(final StampSectionSummary section) {
        final ManualSectionBo sectionBo = new ManualSectionBoImpl();

        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(activity, new HandyAsyncCommandEx() {
            private boolean result = false;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                final long sectionId = section.getSectionMeta().getSectionId();
                // The second argument is true for sections that are not purchased. Both a
                // successful load and a NotAccessibelSectionException cancel the download and
                // count as success; any other exception shows a temporary-error toast and leaves
                // the result false.
                sectionBo.load(sectionId, !section.isPurchased(), new OnLoadListener() {
                    @Override
                    public void onException(Exception exception) {
                        if (exception instanceof NotAccessibelSectionException) {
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
                // result is read as soon as load returns, so only callbacks that already ran
                // inside the load call affect the outcome.
                return result;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    activity.refreshTabs(false);
                }
            }
        });

        task.execute();
    }
}
