/*
 * Shows the stamp grid for one stamp tab inside a parent StampTabActivity and returns the stamp
 * the user picks. onCreate builds the adapter: the history tab loads section metadata from the
 * database asynchronously, and the other tabs build it at once from section summaries. In both
 * cases the list view is wired up only after the adapter's overall row list is built. A tap on a
 * plain stamp downloads its original image first. Date stamps then go through a date picker and
 * DateTimeStampMaker, and photo or drawn stamps load their bitmap first. Each path puts the result
 * in an Intent and finishes. Pause and resume release and restore bitmaps after short delays, and
 * idle scrolls queue background downloads for the visible rows.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.OnMemoryCapacityOverListener;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.NewmarkBroadcastReceiver;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter.GridRowItem;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter.GridRowType;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter.OnMakeOverallListListener;
import jp.quatenex.pick.android.camera.deco.adapter.StampGridAdapter.ViewHolder;
import jp.quatenex.pick.android.camera.deco.adapter.StampHistoryGridAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.StampShopHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper.OnMyStampBitmapLoadListener;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper.OnMyStampSaveCompletedListener;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeProperties;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeStampMaker;
import jp.quatenex.pick.android.camera.deco.util.StampSectionPopupHandler;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.helper.LogHelper;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.service.SectionImageFileCacherImpl;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener.OnLoadCompletedListener;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.camera.R;

public class StampGridActivity extends BaseActivity implements OnLoadListener, StampTabType.StampTabListener {

    /**
     * Area codes passed to DecoNStatHelper.sendEvent. DSP tags the date picker's buttons, and STC
     * or LST tags a stamp selection, depending on whether nClickAreaCode is the live-mode code.
     */
    private static final String AREA_CODE_DSP = "cmr_dsp";
    private static final String AREA_CODE_STC = "cmr_stc";
    public static final String AREA_CODE_SSS = "cmr_sss";
    public static final String AREA_CODE_SSD = "cmr_ssd";
    public static final String AREA_CODE_LST = "cmr_lst";
    public static final String AREA_CODE_LSM = "cmr_lsm";
    public static final String AREA_CODE_LDD = "cmr_ldd";

    private ImageView bigStampImageView;
    private ImageView dateStampImageView;
    private ListView listView;
    private StampGridAdapter adapter;
    private ImageDownloader imageDownloader;
    private StampSectionPopupHandler popupHandler;
    /**
     * Set by the date picker's cancel button or back key and reset when the picker opens, so that
     * onDateSet makes no stamp after a cancel.
     */
    private boolean datePickerCancelBtnClicked;
    private boolean isBeautyMode;
    private boolean fromLiveMode;
    private final BeanContainer container = BeanContainerImpl.instance();
    /**
     * "cmr_lss" when opened from live mode, otherwise "cmr_ssm". Several methods recompute the
     * live-mode flag by comparing against "cmr_lss".
     */
    private String nClickAreaCode;
    /**
     * Read from the "stampTapType" extra. Its gridIndex and gridYPosition fields carry the scroll
     * position from savePosition to the next initListView for the same tab.
     */
    private StampTabType tabType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_stamp_grid_layout);

        // Views must be looked up first, because listView is handed to StampSectionPopupHandler in
        // both adapter paths.
        initView();

        isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);
        fromLiveMode = getIntent().getBooleanExtra("fromLiveMode", false);
        nClickAreaCode =  (fromLiveMode ? "cmr_lss" : "cmr_ssm");
        tabType = (StampTabType)getIntent().getSerializableExtra("stampTapType");

        // The thumbnail downloader is fetched before either adapter is built, since both adapters
        // receive it.
        imageDownloader = container.getBean("stampThumbImageDownloader", ImageDownloader.class);
        if(tabType == StampTabType.SHOP) {
            // Only the shop tab listens for loaded prices; onDestroy unregisters under the same
            // condition, and each broadcast triggers onDataLoaded.
            BillingUtil.registerReceiver(this, billingListener, "jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED");
        }

        // The history adapter arrives later from a database callback, so adapter and popupHandler
        // stay null until then; onPause, onResume and restoreBitmap check for that.
        if(tabType == StampTabType.HISTORY) {
            initHistoryGridAdapter();
        } else {
            initStampGridAdapter();
        }
    }

    @Override
    protected void onDestroy() {
        if(tabType == StampTabType.SHOP) {
            BillingUtil.unregisterReceiver(this, billingListener);
        }
        super.onDestroy();
    }

    /**
     * Set only for the history tab; for other tabs it is still null when passed to
     * StampSectionPopupHandler.
     */
    GenericSectionDBUtil genericSectionDBUtil;
    Map<Long, GenericSectionMeta> genericSectionMap;

    private void initHistoryGridAdapter() {
        genericSectionDBUtil = new GenericSectionDBUtil();
        genericSectionDBUtil.load(onGenericSectionLoadListener);
    }

    /**
     * Runs when the history database load finishes. It builds the history adapter, which is the
     * only adapter given the long-click listener, then the popup handler, then the row list, and
     * lastly the list view.
     */
    private final GenericSectionDBUtil.OnGenericSectionLoadListener onGenericSectionLoadListener = new GenericSectionDBUtil.OnGenericSectionLoadListener() {

        @Override
        public void onDataLoaded() {
            genericSectionMap = genericSectionDBUtil.getMap();
            adapter = new StampHistoryGridAdapter(StampGridActivity.this, genericSectionMap, imageDownloader, longClickListener, isBeautyMode, fromLiveMode);
            popupHandler = new StampSectionPopupHandler(StampGridActivity.this, tabType, adapter, listView, genericSectionDBUtil, "cmr_lss".equals(nClickAreaCode), isBeautyMode);
            adapter.makeOverallList(new OnMakeOverallListListener() {
                @Override public void onFinish() {
                    initListView();
                }
            });
        }
    };

    private void initStampGridAdapter() {

        // The section summaries for this tab's category are read synchronously, unlike the history
        // path.
        List<StampSectionSummary> sectionList = StampShopHelper.getSectionSummaries(tabType.getCategoryId());

        // Same value as the field, recomputed from the area code.
        boolean fromLiveMode = "cmr_lss".equals(nClickAreaCode);
        // The SHOP tab runs on StampGridAdapter too, which builds the shop rows for that tab type.
        adapter = new StampGridAdapter(this, tabType, imageDownloader, isBeautyMode, fromLiveMode);
        
        popupHandler = new StampSectionPopupHandler(this, tabType, adapter, listView, genericSectionDBUtil, fromLiveMode, isBeautyMode);
        adapter.setSectionList(sectionList);
        adapter.makeOverallList(new OnMakeOverallListListener() {
            @Override public void onFinish() {
                initListView();
            }
        });

        // onDataLoaded may fire before the adapter exists; it then sets reserveReload, and the
        // reload is replayed here. reserveShopError shows the shop tab as an empty section list
        // instead.
        if(reserveReload) {
            reserveReload = false;
            adapter.setSectionList(StampShopHelper.getSectionSummaries(tabType.getCategoryId()));
            updateAdapter();
        } else if(reserveShopError && tabType == StampTabType.SHOP) {
            reserveShopError = false;
            adapter.setSectionList(new ArrayList<StampSectionSummary>());
            updateAdapter();
        }
    }

    /**
     * Called only from a makeOverallList callback, so the adapter's rows exist before the list
     * view is bound to them.
     */
    private void initListView() {
        listView.setAdapter(adapter);
        listView.setOnScrollListener(onScrollListener);

        // A missing extra gives -1, the value of MATCH_PARENT, so the grid then fills its parent.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));

        // The saved row is restored only if it still exists. For example, a saved index of 12
        // against 10 rows is skipped, and the list starts at the top.
        if(tabType.gridIndex < adapter.getCount()) {
            listView.setSelectionFromTop(tabType.gridIndex, tabType.gridYPosition);
        }

        // The delay lets the list lay out its children; runBackgroundDownload does nothing while
        // getChildAt(0) is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runBackgroundDownload();
            }
        }, INITIAL_PRELOAD_DELAY);
    }

    /**
     * Completion callback for the original image of a tapped stamp. A single instance
     * (extraListener) is reused, and loading blocks a second download from starting until this one
     * completes.
     */
    private class StampBigImageDownloadListener implements OnLoadCompletedListener {
        public Stamp stamp;
        public AtomicBoolean loading = new AtomicBoolean(false);

        @Override
        public void onBeginOfTask() {
        }

        @Override
        public void onPreReserved(boolean isFileCacheReady) {
            // The progress bar appears only when the image is not already in the file cache and
            // has to be fetched.
            if (!isFileCacheReady) {
                setBigImgProgressBarVisibility(true);
            }
        }

        @Override
        public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
            // stamp is set by onSelectStamp before each download starts.
            AssertException.assertNotNull(stamp);

            setBigImgProgressBarVisibility(false);
            // Cleared whatever the result, so that after a failed download the user can tap again;
            // a failure leaves the activity open.
            loading.set(false);
            
            if (result) {
                // A date stamp does not finish here; the picked date later produces a separate
                // rendered stamp.
                if (stamp.isDateStamp()) {
                    showDatePickerDialog(stamp);
                } else {
                    saveStampHistory(stamp, HistoryType.STAMP);
                    setActivityResult(stamp, false);
                    stamp = null;
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared downloader context and error toasts, so that downloads that finish
        // while paused do not report into this activity.
        CameraImageDownloaderHelper.setCurrentContext(null);
        container.clearBean(OnMemoryCapacityOverListener.class);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);

        if(adapter != null) {
            // Saves the scroll position before anything else changes the list.
            savePosition();
            adapter.disableNewMark(NewMarkType.STAMP);
            adapter.downloadSectionThumbListener.setCurrentContext(null);
            popupHandler.dismissPopup();
        }

        Handler handler = new Handler();
        // Bitmaps are released only if the activity is still paused after PAUSE_DELAY (600 ms). A
        // resume within that time clears paused, and the posted release then does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(paused) {
                    releaseBitmap();
                }
            }
        }, PAUSE_DELAY);

        // Set after posting. The runnable runs later on the main looper, so it sees this value or
        // the one onResume writes.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        CameraImageDownloaderHelper.setCurrentContext(this);
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

        // Rebinds rows whose bitmaps onPause's delayed release may have freed.
        restoreBitmap();

        LogHelper.sendLog(this, LogHelper.LogType.CV, tabType.getCategoryId());

        if(adapter != null) {
            adapter.downloadSectionThumbListener.setCurrentContext(this);
        }

        if(tabType == StampTabType.SHOP) {
            // Asks for shop prices again; the answer comes back through billingListener.
            BillingUtil.getSectionPrice();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runBackgroundDownload();
            }
        }, INITIAL_PRELOAD_DELAY);

        paused = false;
    }

    @Override
    public void onBackPressed() {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "closebutton");
        // Sets the cancel result before super.onBackPressed finishes the activity.
        onSelectStampCancel();
        super.onBackPressed();
    }

    private boolean paused = false;

    /**
     * notifyDataSetChanged makes the adapter rebind the visible rows, so images freed by
     * releaseBitmap load again; preloading follows after a short delay.
     */
    public void restoreBitmap() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPreload();
                }
            }, INITIAL_PRELOAD_DELAY);
        }
    }

    public void releaseBitmap() {
        if (adapter != null) {
            // Downloads are cancelled before their views' bitmaps are released, so that a late
            // download does not set a bitmap on a view that was just cleared.
            for(ImageView iv : adapter.imageViewSet) {
                imageDownloader.cancelDownload(iv);
            }

            ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
            ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSetForPreload);
            ImageCacheHelper.releaseBitmapInImageView(bigStampImageView);
            ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
        }
    }

    private void initView() {
        bigStampImageView = (ImageView)findViewById(R.id.preload_big_image);
        dateStampImageView = (ImageView)findViewById(R.id.date_stamp_image);
        listView = (ListView) findViewById(R.id.stamp_grid);
    }

    /** Handles a click on a stamp cell of the grid. */
    public void onClickItem(View v) {
        // A cell without a bitmap tag has no loaded image yet, and a tap on it is ignored.
        if(v.getTag(R.id.safe_bitmap_tag) == null) {
            return;
        }

        // Requires the parent to be a StampTabActivity. Its tab strategy can forbid selecting
        // stamps, and a dialog is then shown instead.
        StampTabActivity parentActivity = (StampTabActivity)getParent();
        if(!parentActivity.tabStrategy.ableToSelectStamp()) {
            onSelectStampForNotSupportedLiveMode();
            return;
        }

        // the list row view that holds the clicked cell
        View listItemView = (View)(v.getParent().getParent().getParent());
        ViewHolder holder = (ViewHolder)listItemView.getTag();

        if(!validateHolder(holder)) {
            return;
        }

        // holder.position indexes gridRowItemList, and the row type picks the selection path.
        // Other row types do nothing on a tap.
        GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
        if(rowItem.type == GridRowType.STAMP) {
            Stamp stamp = getStampInHolder(v, holder);
            if(stamp == null) return;

            onSelectStamp(stamp);
        } else if(rowItem.type == GridRowType.PHOTO_STAMP) {
            Stamp stamp = getStampInHolder(v, holder);
            if(stamp == null) return;

            onSelectPhotoStamp(stamp);
        } else if(rowItem.type == GridRowType.DRAW_STAMP) {
            Stamp stamp = getStampInHolder(v, holder);
            if(stamp == null) return;

            onSelectDrawStamp(stamp);
        }
    }

    /**
     * imgIcon and stampArray are parallel arrays indexed by cell, and both are needed to map a
     * tapped view to its stamp.
     */
    private boolean validateHolder(ViewHolder holder) {
        return (holder != null && holder.imgIcon != null && holder.stampArray != null);
    }

    private void onSelectStampForNotSupportedLiveMode() {
        CustomAlertDialog.show(this, R.string.select_stamp_on_shop_only,
                R.string.setting_save_cannot_find_confirm, null, null);
    }

    /**
     * Matches the tapped view by identity; for example, the third icon gives stampArray[2].
     * Returns null if the view is not one of the row's icons.
     */
    private Stamp getStampInHolder(View v, ViewHolder holder) {
        Stamp stamp = null;
        for(int i = 0; i< holder.imgIcon.length; i++) {
            if(v == holder.imgIcon[i]) {
                stamp = holder.stampArray[i];
                break;
            }
        }
        return stamp;
    }

    private void onSelectStamp(final Stamp stamp) {
        boolean fromLiveMode = "cmr_lss".equals(nClickAreaCode);
        String areaCode = (fromLiveMode ? AREA_CODE_LST : AREA_CODE_STC);
        DecoNStatHelper.sendEvent(isBeautyMode,areaCode, "select", stamp.id);

        // MANUAL stamps return at once. Other stamps download their original image into
        // bigStampImageView, and extraListener finishes once it arrives.
        if(stamp.getDownloadType() == DownloadType.MANUAL) {
            onSelectManualStamp(stamp);
        } else {
            String imageUrl = stamp.getImageUrl();
            AssertException.assertNotNull(imageUrl);

            ImageDownloader bigImageDownloader = container.getBean("stampOrigImageDownloader", ImageDownloader.class);

            // Taps while an original image is still loading are ignored.
            if(!extraListener.loading.get()) {
                container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

                ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("stampOrigImageDownloaderListener",
                        ImageDownloaderListenerWithFileCache.class);

                extraListener.stamp = stamp;
                extraListener.loading.set(true);
                // The completion listener is attached to bigStampImageView before the download
                // starts, so the downloader's callback reaches it.
                downloaderListener.setExtraListener(bigStampImageView, extraListener);

                bigImageDownloader.download(imageUrl, bigStampImageView);
            }
        }
    }

    /**
     * Sends the selection event, records history and returns the stamp without downloading
     * anything.
     */
    private void onSelectManualStamp(Stamp stamp) {
        boolean fromLiveMode = "cmr_lss".equals(nClickAreaCode);
        String areaCode = (fromLiveMode ? AREA_CODE_LST : AREA_CODE_STC);
        DecoNStatHelper.sendEvent(isBeautyMode,areaCode, "select", stamp.id);

        saveStampHistory(stamp, HistoryType.STAMP);
        setActivityResult(stamp, false);
        finish();
    }

    /**
     * Photo stamps take their width and height from the stored bitmap, which is released right
     * after. If no bitmap loads, the stamp is returned with its existing size.
     */
    private void onSelectPhotoStamp(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(this, stamp.id, false, new OnMyStampBitmapLoadListener() {
            @Override
            public boolean isShowingProgress() {
                return true;
            }

            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if(myStampBitmap != null) {
                    stamp.setImageSize(myStampBitmap.getWidth(), myStampBitmap.getHeight());
                    myStampBitmap.release();
                }

                saveStampHistory(stamp, HistoryType.MYSTAMP_PHOTO);
                setActivityResult(stamp, true);
                finish();
            }
        });
    }

    /**
     * Like a photo stamp, but the scale is also reset to 1.0, and the history type is
     * MYSTAMP_BRUSH.
     */
    private void onSelectDrawStamp(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(this, stamp.id, false, new OnMyStampBitmapLoadListener() {
            @Override
            public boolean isShowingProgress() {
                return true;
            }

            @Override
            public void onBitmapLoaded(SafeBitmap drawStampBitmap) {
                if(drawStampBitmap != null) {
                    stamp.setImageSize(drawStampBitmap.getWidth(), drawStampBitmap.getHeight());
                    stamp.setScale(1.0f);
                    drawStampBitmap.release();
                }

                saveStampHistory(stamp, HistoryType.MYSTAMP_BRUSH);
                setActivityResult(stamp, true);
                finish();
            }
        });
    }

    private void setBigImgProgressBarVisibility(boolean isShowing) {
        View bigProgress = findViewById(R.id.big_image_loading_progress);
        bigProgress.setVisibility(isShowing? View.VISIBLE: View.GONE);
    }

    /**
     * Packs the stamp, the photo flag and the adapter's tab into the result. When hosted inside a
     * parent activity, the result is set on the parent instead of this activity.
     */
    private void setActivityResult(Stamp stamp, boolean isPhotoStamp) {
        Intent intent = new Intent();
        intent.putExtra("selectedStamp", (Parcelable) stamp);
        intent.putExtra("selectedPhotoStamp", isPhotoStamp);
        intent.putExtra("stampTapType", adapter.tabType);

        setActivityResultForPick(stamp, intent);

        sendUpdateNewmarkBroadcast();

        if(getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
    }

    /**
     * Resolves the thumbnail and original file paths. A downloadable item uses the cacher chosen
     * by download type (AUTO gives stampImageFileCacher, anything else sectionImageFileCacher). A
     * date stamp keeps its template thumbnail but takes its original from imageUri. Every other
     * stamp is a saved my-stamp looked up by id. The rendered date stamp has isDownloadableItem
     * false, so it reaches the second branch.
     */
    private void setActivityResultForPick(Stamp stamp, Intent intent) {
        String thumbFilePath, originalFilePath;
        if(stamp.isDownloadableItem) {
            ImageFileCacher imageFileCacher;
            if(stamp.getDownloadType() == DownloadType.AUTO) {
                imageFileCacher = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
            } else {
                imageFileCacher = container.getBean("sectionImageFileCacher", SectionImageFileCacherImpl.class);
            }
            thumbFilePath = imageFileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());
            originalFilePath = imageFileCacher.getFilePathFromUrl(stamp.getImageUrl());

        } else if(stamp.isDateStamp()) {
            ImageFileCacher imageFileCacher = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
            thumbFilePath = imageFileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());
            originalFilePath = MyStampHelper.getImageFilePath(stamp.imageUri, false);

        } else {
            thumbFilePath = MyStampHelper.getImageFilePath(stamp.id, true);
            originalFilePath = MyStampHelper.getImageFilePath(stamp.id, false);
        }

        intent.putExtra("selectedStampThumbPath", thumbFilePath);
        intent.putExtra("selectedStampOriginalPath", originalFilePath);

        StampOverviewBo overViewBo = container.getBean(StampOverviewBo.class);
        StampCategory category = overViewBo.getContainer().getCategoryByStamp(stamp);
        // An empty string is sent when the stamp belongs to no known category.
        intent.putExtra("selectedStampCategory", category != null ? category.id : "");
    }

    /**
     * Only runs when hosted in a parent. The new-mark broadcast sends VISIBLE if the shop mark or
     * any other tab's mark is visible, and GONE if none is.
     */
    private void sendUpdateNewmarkBroadcast() {
        StampTabActivity parentActivity = (StampTabActivity)getParent();
        if(parentActivity != null) {
            int stampShopNewmarkVisibility = parentActivity.getNewmarkVisibility(StampTabType.SHOP);
            if(stampShopNewmarkVisibility != View.VISIBLE) {
                for(StampTabType tabType : StampTabType.values()) {
                    if(parentActivity.getNewmarkVisibility(tabType) == View.VISIBLE) {
                        NewmarkBroadcastReceiver.sendBroadcast(this, stampShopNewmarkVisibility, View.VISIBLE);
                        return;
                    }
                }
                NewmarkBroadcastReceiver.sendBroadcast(this, stampShopNewmarkVisibility, View.GONE);
            } else {
                NewmarkBroadcastReceiver.sendBroadcast(this, stampShopNewmarkVisibility, View.VISIBLE);
            }
        }
    }

    /**
     * Writes the history row on a database task with the stamp's effective scale; nothing happens
     * when the task completes.
     */
    private void saveStampHistory(final Stamp stamp, final HistoryType type) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                DBContainer cameraDB = container.getBean(DBContainer.class);
                cameraDB.historyDao.addHistory(type, stamp.id, stamp.getEffectiveScale(), 0);
                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };
        dbTask.execute();
    }

    /**
     * Does nothing before the adapter exists. Otherwise it returns RESULT_CANCELED with the tab
     * type and updates the new marks as a selection would.
     */
    private void onSelectStampCancel() {
        if (adapter != null) {
            Intent intent = new Intent();
            intent.putExtra("stampTapType", adapter.tabType);

            adapter.disableNewMark(NewMarkType.STAMP);

            sendUpdateNewmarkBroadcast();

            if(getParent() == null) {
                setResult(RESULT_CANCELED, intent);
            } else {
                getParent().setResult(RESULT_CANCELED, intent);
            }
        }
    }

    private void doPreload() {
        // Preloading is bounded by the first and last laid-out rows of the list.
        adapter.doPreload(listView.getChildAt(0), listView.getChildAt(listView.getChildCount() - 1));
    }

    private void runBackgroundDownload() {
        View view = listView.getChildAt(0);

        // Returns early when no rows are laid out, for example when onResume's post runs before
        // initListView has set the adapter.
        if(view == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        ArrayList<Stamp> downloadList = new ArrayList<Stamp>();

        int position = holder.position;
        // Covers the visible rows. For example, first row 5 with 6 children gives rows 5 to 10,
        // cut off at the end of gridRowItemList.
        int end = position + listView.getChildCount();

        for (; position < end; position++) {
            if (adapter.gridRowItemList.size() <= position) {
                break;
            }

            GridRowItem item = adapter.gridRowItemList.get(position);
            if (isBackgroundDownloadableRow(item)) {
                List<Stamp> list = item.stampList;
                if (list != null) {
                    downloadList.addAll(list);
                }
            }
        }

        // Every stamp collected from the visible STAMP and SHOP rows is queued in one call.
        BackgroundScheduler.reserveBackgroundOnUiThread(downloadList, 0, downloadList.size());
    }

    private boolean isBackgroundDownloadableRow(GridRowItem item) {
        return (item.type == GridRowType.STAMP || item.type == GridRowType.SHOP);
    }

    /**
     * Stores the position on the tab enum constant. If no child is laid out, the previous
     * gridYPosition is kept.
     */
    private void savePosition() {
        StampTabType tabType = adapter.tabType;
        tabType.gridIndex = listView.getFirstVisiblePosition();

        View firstView = listView.getChildAt(0);
        if(firstView != null) {
            tabType.gridYPosition = firstView.getTop();
        }
    }


    private void showDatePickerDialog(final Stamp stamp) {
        // Reset each time the picker opens, so a cancel from an earlier picker does not block this
        // one.
        datePickerCancelBtnClicked = false;

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if(datePickerCancelBtnClicked == false) {
                    DecoNStatHelper.sendEvent(isBeautyMode, AREA_CODE_DSP, "donebutton");
                    // DatePicker months start at zero, so March arrives as 2 and is passed on as
                    // 3.
                    onDatePickerOkBtnClick(stamp, year, monthOfYear+1, dayOfMonth);
                }
            }
        };

        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog;

        if (Build.VERSION.SDK_INT >= 11) {
            // theme id 3: holo light
            datePickerDialog = new DatePickerDialog(this, 3, dateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            datePickerDialog = new DatePickerDialog(this, dateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        datePickerDialog.setTitle(R.string.enter_date);
        // The dialog itself handles the positive button, and through it onDateSet runs.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done), datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DecoNStatHelper.sendEvent(isBeautyMode, AREA_CODE_DSP, "cancelbutton");
                datePickerCancelBtnClicked = true;
            }
        });
        // The back key only sets the flag and returns false, so the dialog's normal back handling
        // still closes it.
        datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    DecoNStatHelper.sendEvent(isBeautyMode,AREA_CODE_DSP, "backbutton");
                    datePickerCancelBtnClicked = true;
                }
                return false;
            }
        });

        AlertDialogHelper.showDialogSafely(datePickerDialog, this);
    }

    /**
     * The downloader listener is chosen by download type: MANUAL stamps use the camera listener,
     * and others use the original-image listener. It is attached to dateStampImageView before
     * DateTimeStampMaker renders into that view, so the finished image reaches the callback below.
     */
    private void onDatePickerOkBtnClick(final Stamp stamp, int year, int month, int day) {
        BeanContainer container = BeanContainerImpl.instance();

        ImageDownloaderSimpleListener autoDownloaderListener = container.getBean("stampOrigImageDownloaderListener", ImageDownloaderSimpleListener.class);
        ImageDownloaderSimpleListener manualDownloaderListener = container.getBean("cameraImageDownloaderListener", ImageDownloaderSimpleListener.class);

        ImageDownloaderSimpleListener downloaderListener = (stamp.getDownloadType() == DownloadType.MANUAL? manualDownloaderListener: autoDownloaderListener);
        downloaderListener.setExtraListener(dateStampImageView, new ImageDownloaderSimpleListener.OnLoadCompletedListener() {
            @Override
            public void onBeginOfTask() {
                // The progress bar is shown only if the base image or a font is missing from the
                // file cache. The change is posted to the view.
                boolean exist = existDateStampImagesInFileCacher(stamp);
                if (exist == false) {
                    dateStampImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            setBigImgProgressBarVisibility(true);
                        }
                    });
                }
            }

            @Override
            public void onPreReserved(boolean isFileCacheReady) {
            }

            @Override
            public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {

                // On failure the progress bar is hidden and a toast is shown; the activity stays
                // open with the picker closed.
                if (!result) {
                    setBigImgProgressBarVisibility(false);
                    CustomToastHelper.show(R.string.exception_temporal_toast);

                } else {
                    MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);

                    // The rendered image becomes a new Stamp with the bitmap's size and the
                    // template's scale. Its URI points at the rendered bitmap, and it is marked
                    // not downloadable, so setActivityResultForPick resolves its paths as a date
                    // stamp.
                    final Stamp dateStamp = new Stamp(stamp.sectionId, stamp.id,
                            safeBitmap.getWidth(), safeBitmap.getHeight(), stamp.getEffectiveScale(), stamp.stampType, stamp.getDownloadType());

                    dateStamp.imageUri = safeBitmap.uri;
                    dateStamp.isDownloadableItem = false;

                    setBigImgProgressBarVisibility(true);
                    // The result is set and the activity finishes only after the render is saved
                    // as a MYSTAMP_DATE; the save's success flag is not checked.
                    MyStampHelper.save(safeBitmap, HistoryType.MYSTAMP_DATE, stamp.getEffectiveScale(), false, new OnMyStampSaveCompletedListener() {
                        @Override
                        public void onSaveCompleted(boolean result) {
                            ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
                            setActivityResult(dateStamp, false);
                            setBigImgProgressBarVisibility(false);
                            finish();
                        }
                    });

                    // The template's own history entry is written right away, without waiting for
                    // the save.
                    saveStampHistory(stamp, HistoryType.STAMP);
                }
            }
        });

        new DateTimeStampMaker().make(dateStampImageView, stamp, new DateTimeProperties(year, month, day));
    }

    /**
     * Returns true only when the base image and every font URL from stamp.details exist as files.
     * The cacher follows the download type, and the loop stops at the first missing file.
     */
    private boolean existDateStampImagesInFileCacher(Stamp stamp) {
        List<String> urlList = new ArrayList<String>();
        urlList.add(stamp.getImageUrl());
        urlList.addAll(DateTimeStampMaker.getFontUrlList(stamp.details));

        BeanContainer container = BeanContainerImpl.instance();
        ImageFileCacherImpl stampImgFileCacher = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
        SectionImageFileCacherImpl sectionImgFileCacher = container.getBean("sectionImageFileCacher", SectionImageFileCacherImpl.class);

        ImageFileCacher cacher = (stamp.getDownloadType() == DownloadType.MANUAL? sectionImgFileCacher: stampImgFileCacher);

        boolean exist = true;
        for (String url : urlList) {
            if (cacher.existsAsFile(url) == false) {
                exist = false;
                break;
            }
        }

        return exist;
    }



    /**
     * The single download listener shared by every original-image download; see
     * StampBigImageDownloadListener.
     */
    private final StampBigImageDownloadListener extraListener = new StampBigImageDownloadListener();

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Preloading and background downloads run only once a scroll has stopped, not on each
            // scroll step.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                doPreload();
                runBackgroundDownload();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    static final int GRID_NUM_COLUMNS = 4;
    /**
     * Milliseconds: PAUSE_DELAY is the wait before a paused activity frees its bitmaps, and
     * INITIAL_PRELOAD_DELAY is the wait for layout before preloading or queuing downloads.
     */
    private static final int PAUSE_DELAY = 600;
    static final int INITIAL_PRELOAD_DELAY = 100;

    /**
     * Only the history adapter receives this listener. It always returns true, which consumes the
     * long press so that no click follows it.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Only loaded cells on the history tab respond, and the long press offers to delete
            // that history entry.
            if(tabType == StampTabType.HISTORY && v.getTag(R.id.safe_bitmap_tag) != null) {

                View listItemView = (View)(v.getParent().getParent().getParent());
                ViewHolder holder = (ViewHolder)listItemView.getTag();

                if(validateHolder(holder) == false) {
                    return true;
                }

                // The stamp can be null when the view is not among the row's icons; it is passed
                // on as is.
                Stamp stamp = getStampInHolder(v, holder);
                GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
                onLongClickStamp(stamp, rowItem);
            }
            return true;
        }
    };

    private void onLongClickStamp(final Stamp stamp, final GridRowItem rowItem) {
        // Separator rows have no stamp to delete.
        if(rowItem.type == GridRowType.SEPARATOR) {
            return;
        }

        // PHOTO_STAMP rows get delete_stamp_history_msg, and every other row type keeps
        // delete_history_msg.
        int msgId = R.string.delete_history_msg;
        if(rowItem.type == GridRowType.PHOTO_STAMP) {
            msgId = R.string.delete_stamp_history_msg;
        } else if(rowItem.type == GridRowType.DRAW_STAMP) {
            msgId = R.string.delete_history_msg;
        }

        CustomAlertDialog.show(this, msgId, R.string.alert_delete_history_msg_positive,
            R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        // Photo and drawn stamps leave the grid as soon as
                        // MyStampHelper.deleteHistory is called. A normal stamp leaves only after
                        // its database row is removed.
                        if(rowItem.type == GridRowType.PHOTO_STAMP) {
                            MyStampHelper.deleteHistory(HistoryType.MYSTAMP_PHOTO, stamp.id, false);
                            adapter.remove(stamp, HistoryType.MYSTAMP_PHOTO);
                        } else if(rowItem.type == GridRowType.DRAW_STAMP) {
                            MyStampHelper.deleteHistory(HistoryType.MYSTAMP_BRUSH, stamp.id, false);
                            adapter.remove(stamp, HistoryType.MYSTAMP_BRUSH);
                        } else {
                            deleteNormalStampHistory(stamp);
                        }
                    }
                }
            }, null);
    }

    /**
     * Removes the STAMP history row on a database task and drops the cell from the adapter only
     * when the task succeeds; failures leave the grid unchanged.
     */
    private void deleteNormalStampHistory(final Stamp stamp) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);
                cameraDB.historyDao.removeHistory(HistoryType.STAMP, stamp.id);
                return true;
            }

            @Override
            protected void onSucceeded() {
                adapter.remove(stamp, HistoryType.STAMP);
            }

            @Override
            protected void onFailed() {}
        };

        dbTask.execute();
    }

    @Override
    public void onException(Exception e) {
    }

    private boolean reserveReload = false;
    private boolean reserveShopError = false;

    /**
     * Called by the loader and by billingListener. Before the adapter exists, it only sets
     * reserveReload, which initStampGridAdapter replays.
     */
    @Override
    public void onDataLoaded() {
        if(adapter == null) {
            reserveReload = true;
        } else {
            adapter.setSectionList(StampShopHelper.getSectionSummaries(tabType.getCategoryId()));
            updateAdapter();
        }
    }

    /**
     * Rebuilds the overall row list and refreshes the view only after the build finishes.
     */
    private void updateAdapter() {
        adapter.makeOverallList(new OnMakeOverallListListener() {

            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Registered only for the shop tab; each price broadcast reloads the section list.
     */
    private final BroadcastReceiver billingListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(tabType == StampTabType.SHOP) {
                onDataLoaded();
            }
        }
    };

    /**
     * Popup handlers from here on pass through to popupHandler, which exists only after the
     * adapter has been built. The fade-out button unfolds with false and the fold button with
     * true.
     */
    public void onClickFadeOutBtn(View v) {
        popupHandler.onClickPopupUnFoldBtn(v, false);
    }


    public void onClickPopupBtn(View v) {
        popupHandler.onClickPopupBtn(v);
    }

    public void onClickPopupFoldUnFoldBtn(View v) {
        // The button's selected state picks unfold or fold.
        if(v.isSelected()) {
            popupHandler.onClickPopupUnFoldBtn(v, true);
        } else {
            popupHandler.onClickPopupFoldBtn(v);
        }
    }

    public void onClickPopupDismissBtn(View v) {
        popupHandler.dismissPopup();
    }

    public void onClickPopupDeleteBtn(View v) {
        popupHandler.onClickPopupDeleteBtn(v);
    }

    public void onClickPopupHomepageBtn(View v) {
        popupHandler.onClickPopupHomepageBtn(v);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this request code is handled. It switches the parent to the
        // PURCHASED tab when the extra PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE is true.
        if(requestCode == 1001 && resultCode == RESULT_OK) {
            if(data != null) {
                boolean goPurchasedTab = data.getBooleanExtra(PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE, false);
                if(goPurchasedTab) {
                    selectTab(StampTabType.PURCHASED);
                }
            }
        }
    }

    /**
     * Tab refresh and selection are both handed to the parent StampTabActivity.
     */
    public void refreshTabs(boolean showProgress) {
        StampTabActivity parentActivity = (StampTabActivity)getParent();
        parentActivity.refreshTabs(showProgress);
    }

    @Override
    public void refreshTabs(boolean showProgress, boolean isCategoryButton) {
        refreshTabs(showProgress);
    }

    @Override
    public void selectTab(StampTabType type) {
        StampTabActivity parentActivity = (StampTabActivity)getParent();
        parentActivity.selectTab(type);
    }

    /**
     * Result extra key read in onActivityResult.
     */
    public static final String PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE = "paramShopStampDownloadComplete";
}
