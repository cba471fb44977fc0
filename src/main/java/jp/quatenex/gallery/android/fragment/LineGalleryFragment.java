/*
 * Shows the media folders for image or video mode as a list. An item-count cache read from file
 * and a three-phase background load fill it. loadAllPhotosInfo starts the cache read and the FIRST
 * phase together, and each successful phase in LoadGalleryAsyncTask.onSucceeded starts the next;
 * the later phases write the folder info back to the file cache. Selected items live in a shared
 * "selectedItems" MediaSet bean, which drives the attach bar, share, delete and the activity
 * result. onActivityCreated must run initDataFromIntent before initUI, and initUI before loading,
 * because the adapter and views need galleryType and the mode.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryConstFields;
import jp.quatenex.gallery.android.adapter.FolderListAdapter;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.media.MediaSetCacheModel;
import jp.quatenex.gallery.android.media.SimpleMediaSet;
import jp.quatenex.gallery.android.util.GalleryMediaSetInfoCache;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.IntentUtils;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;

/**
 * 写真一覧
 */
public class LineGalleryFragment extends GalleryBaseFragment {
    /**
     * Area codes passed in pairs to NstatFactory.click. The first code is chosen by gallery mode
     * and the second names the control that was tapped.
     */
    static final String NCLICK_AREA_CODE_SHAREBTN = "sharebtn";

    static final String NCLICK_AREA_CODE_DELETEBTN = "deletebtn";

    static final String NCLICK_AREA_CODE_CANCELBTN = "cancelbtn";

    static final String NCLICK_AREA_CODE_ALBMTMB = "albmtmb";

    static final String NCLICK_AREA_CODE_VIL = "vil";

    static final String NCLICK_AREA_CODE_ALI = "ali";

    static final String NCLICK_AREA_CODE_VDG = "vdg";

    static final String NCLICK_AREA_CODE_AGY = "agy";

    static final String NCLICK_AREA_CODE_ALC = "alc";

    static final String NCLICK_AREA_CODE_VDC = "vdc";

    private ListView listview;

    private FolderListAdapter adapter;

    private LinearLayout bottom;

    private TextView action;

    private ProgressBar progressBar;

    private RelativeLayout emptyListLayout;

    private LinearLayout emptyFooterLayout;

    /**
     * Scroll state read back from the saved bundle. onSaveInstanceState writes it out again
     * unchanged while the view has not yet been created.
     */
    private int topPosition;

    private int topOffset;

    /**
     * Kept in fields so onPause and onDestroy can cancel any of these tasks that has not finished.
     */
    private ProgressAsyncTask loadGalleryAsyncTask;

    private ProgressAsyncTask deletePhotosAsynkTask;

    private ProgressAsyncTask saveFileCacheMediaSetItemCntAsyncTask;

    private ProgressAsyncTask saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask;

    private ProgressAsyncTask getFileCacheMediaSetItemCntAsyncTask;
    //定義ArrayList，用來存放讀入的mediaSetList.

    private ArrayList<SimpleMediaSet> mediaSetList = null;

    /**
     * The folder list read from the file cache. It can be shown before the first load phase ends,
     * and item clicks use it while mediaSetList is still empty.
     */
    private ArrayList<SimpleMediaSet> mediaSetListForCache = null;

    /**
     * Per-folder cache models keyed by folder id (mId). They give the item counts for folders in
     * the cached list.
     */
    private Map<Long, MediaSetCacheModel> mediaSetInfoMap = null;

    /**
     * Raw map read from the file cache, holding the entries "mediaCacheMap" and "mediaSetList".
     */
    private Map<String, Object> mediaSetCache = null;

    /**
     * Set while the cache read started by loadAllPhotosInfo is running. It stops the FIRST phase
     * from handing the adapter a map that has not been read yet.
     */
    private boolean isRunningGetMediaSetItemCnt = false;

    /**
     * True until a load phase succeeds. While it is true, cacheMediaSetInfoLoading may put the
     * cached list on screen; after that, fresh results are never replaced by cached ones.
     */
    private boolean isCacheLoading = true;

    /**
     * Phases passed to ImageFacade.loadAllPhotosByFolder. A successful FIRST starts SECOND, and
     * SECOND starts THIRD.
     */
    public enum LoadingPhase
    {
        NONE,
        FIRST,
        SECOND,
        THIRD
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here as well as in onActivityCreated, so a save that comes before the view
        // exists still has the old position to write back.
        if (savedInstanceState != null)
        {
            this.topPosition = savedInstanceState.getInt("topPosition");
            this.topOffset = savedInstanceState.getInt("topOffset");
        }
        initLocale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On the first call the layout is inflated. Later calls reuse the kept view, which keeps
        // the loaded list, and detach it from its old parent first, because Android refuses to add
        // a view that already has a parent.
        if (!isActivityCreated) {
            view = inflater.inflate(R.layout.gallery_screen_line_gallery, container, false);
        }
        else {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Full setup runs only the first time or after dataSetChanged. The order matters: the
        // intent gives galleryType and the mode, initUI builds the adapter from them, and loading
        // then fills that adapter.
        if (!isActivityCreated || dataSetChanged) {
            asyncTaskState = AsyncTaskState.NONE;
            initDataFromIntent();
            initUI();

            isCacheLoading = true;
            loadAllPhotosInfo();
        }

        if (savedInstanceState != null) {
            this.topPosition = savedInstanceState.getInt("topPosition");
            this.topOffset = savedInstanceState.getInt("topOffset");

            // Scrolls back to the saved first row and pixel offset.
            listview.setSelectionFromTop(topPosition, topOffset);
        }

        isActivityCreated = true;
        dataSetChanged = false;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Only a main load cancelled in onPause marks the state CANCELLED, so only that case
    	// reloads when the fragment comes back.
    	if (asyncTaskState == AsyncTaskState.CANCELLED) {
    		loadAllPhotosInfo();
    	}
    	setBottomActionBarVisibility();
        restoreBitmap();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseBitmap();

        // Cancelling the main load records CANCELLED so onResume restarts it. The cache read and
        // save tasks are cancelled without any record and are not restarted.
        if (loadGalleryAsyncTask != null && loadGalleryAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadGalleryAsyncTask.cancel(true);
            asyncTaskState = AsyncTaskState.CANCELLED;
        }

        if(saveFileCacheMediaSetItemCntAsyncTask != null && saveFileCacheMediaSetItemCntAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            saveFileCacheMediaSetItemCntAsyncTask.cancel(true);
        }

        if(saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask != null && saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask.cancel(true);
        }

        if(getFileCacheMediaSetItemCntAsyncTask != null && getFileCacheMediaSetItemCntAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            getFileCacheMediaSetItemCntAsyncTask.cancel(true);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the view exists, the values restored in onCreate are passed through. Otherwise
        // the first visible row and its top are read from the list; an empty list has no child 0,
        // so the offset falls back to 0. Example: row 5 shown with its top at -30 px is restored
        // with setSelectionFromTop(5, -30).
        if (!isActivityCreated) {
            outState.putInt("topPosition", topPosition);
            outState.putInt("topOffset", topOffset);
        }
        else {
        	final int defaultOffset = 0;
        	outState.putInt("topPosition", listview.getFirstVisiblePosition());
        	View topChild = listview.getChildAt(0);
            outState.putInt("topOffset", topChild == null ? defaultOffset : topChild.getTop());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Only the main load task is stopped here; the cache tasks are cancelled in onPause.
        stopAsyncTaskQuietly(loadGalleryAsyncTask);
        super.onDestroy();
    }

    private void loadAllPhotosInfo(){
        // With no item counts in memory, the file cache is read with cacheloading true, and it may
        // show the cached list when it completes. Otherwise the map already in memory goes to the
        // adapter straight away. Either way, the FIRST load phase starts without waiting for the
        // cache.
        if (mediaSetInfoMap == null || mediaSetInfoMap.isEmpty()) {
            getFileCacheMediaSetInfo(true);
        }
        else {
            if (adapter != null) {
                adapter.setMediaSetItemCountCache(mediaSetInfoMap);
                cacheMediaSetInfoLoading();
            }
        }

        loadAllPhotosInfo(LoadingPhase.FIRST);
    }

    private void loadAllPhotosInfo(LoadingPhase loadingPhase) {
        // Skipped while the fragment has no activity. The task is stored so onPause and onDestroy
        // can cancel it.
        if(getActivity() != null){
            loadGalleryAsyncTask = new ProgressAsyncTask(
                    getActivity(),
                    new LoadGalleryAsyncTask(loadingPhase),
                    true);
            loadGalleryAsyncTask.execute();
        }
    }

    protected void restoreBitmap() {
        // Only an adapter that holds items gets its bitmaps restored.
        if (adapter != null && !adapter.isEmpty()) {
            adapter.restoreBitmap();
        }
    }

    protected void releaseBitmap() {
        if (adapter != null) {
            adapter.releaseBitmap();
        }
    }
    
    protected void sendResult() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
        // With no selection, nothing is returned and the activity stays open.
        if (mediaSet == null || mediaSet.getItems().size() <= 0) {
            return;
        }

        Uri uri = null;

        for (MediaItem item : mediaSet.getItems()) {
            uri = Uri.parse(item.mContentUri);
            uris.add(uri);
        }

        Intent intent = new Intent();
        // In single-select the first URI becomes the intent data; in multi-select every URI goes
        // in EXTRA_STREAM as a list.
        if (!PreferenceUtils.isMultiSelect()) {
            intent.setData(uris.get(0));
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // The shared selection is cleared before the activity finishes, so it does not carry over
        // to the next use of the gallery.
        mediaSet.clear();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void setEmptyFooterVisiblity(boolean isVisible){
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        emptyFooterLayout.setVisibility(visibility);
    }

    private void setBottomActionBarVisibility(){
        // Only multi-select uses the bar. With items selected, the 40dip list footer and the bar
        // are shown together, and the label is the gallery_attach text plus the count; for
        // example, 3 selected items gives the attach text followed by " 3". With nothing selected,
        // both are hidden.
        if(PreferenceUtils.isMultiSelect() == true){
            MediaSet selectedMediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
            if(selectedMediaSet.getNumItems() > 0){
                setEmptyFooterVisiblity(true);
                bottom.setVisibility(View.VISIBLE);
                action.setText(getResources().getString(R.string.gallery_attach) + " " + selectedMediaSet.getNumItems());
            }
            else{
                setEmptyFooterVisiblity(false);
                bottom.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void clickAttach() {
        sendResult();
    }

    private void clickCancel() {
        // The click is logged under the code for the current mode, then the manager finishes with
        // RESULT_CANCELED.
        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            NstatFactory.click(NCLICK_AREA_CODE_ALI, NCLICK_AREA_CODE_CANCELBTN);
        }
        else {
            NstatFactory.click(NCLICK_AREA_CODE_VIL, NCLICK_AREA_CODE_CANCELBTN);
        }
        galleryManager.setResult(Activity.RESULT_CANCELED);
        galleryManager.finishFragment(true);
    }

    @Override
    protected void clickDeleteAll() {
        // Asks for confirmation first. Yes starts the background delete and then calls refresh. No
        // has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(getActivity())
            .setMessage(getResources().getString(R.string.gallery_alert_delete_all_photos_confirm))
            .setPositiveButton(R.string.gallery_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deletePhotos();
                    refresh();
                }
            })
            .setNegativeButton(R.string.gallery_no, null)
            .show();
    }

    private void deletePhotos() {
        // The delete runs in the background through deletePhotosAsyncTask, with a progress
        // indicator.
        deletePhotosAsynkTask = new ProgressAsyncTask(getActivity(), new deletePhotosAsyncTask(), true);
        deletePhotosAsynkTask.execute();
    }
    
    @Override
    protected void clickShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            intent.setType("image/*");
        } else if (PreferenceUtils.getMode() == GalleryMode.VIDEO) {
            intent.setType("video/*");
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uri = null;
        MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
        for (MediaItem item : mediaSet.getItems()) {
            uri = Uri.parse(item.mContentUri);
            uris.add(uri);
        }

        // Exactly one item is sent as a single Uri with ACTION_SEND. Any other count, zero
        // included, goes as a list with ACTION_SEND_MULTIPLE.
        if(uris.size() == 1){
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        else{
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }

        // Grants read access so the chosen app can open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, "Share"));
    }

    private void clickFolder() {
        // Sets push-up and hold transitions, then opens SelectedPhotosFragment for a result. The
        // gallery type is passed under the same "gallaryType" key that initDataFromIntent reads.
        galleryManager.overridePendingTransition(R.anim.gallery_activity_push_up_in, R.anim.gallery_activity_hold,
                R.anim.gallery_activity_hold, R.anim.gallery_activity_push_down_out);

        Intent intent = new Intent();
        intent.putExtra("fragmentToRunByGalleryManager", SelectedPhotosFragment.class);
        intent.putExtra("gallaryType", galleryType.getValue());
        galleryManager.startFragmentForResult(intent, GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
    }

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();

        galleryType = GalleryType.fromValue(intent.getStringExtra("gallaryType"));
        String requestType = intent.resolveType(getActivity());
        if (requestType == null) {
            requestType = "image/*";
        }
        boolean isImageType = IntentUtils.isImageType(requestType);
        if (isImageType) {
            galleryMode = GalleryMode.IMAGE;
        } else {
            galleryMode = GalleryMode.VIDEO;
        }

        // The settings are stored in PreferenceUtils, where other code reads them back through
        // getters. The count limits default to Integer.MAX_VALUE when the extras are absent.
        PreferenceUtils.setMultiSelect(intent.getBooleanExtra("multiselect", false));
        PreferenceUtils.setMaxSelectCountPref(intent.getIntExtra("maxSelectCount", Integer.MAX_VALUE));
        PreferenceUtils.setLimitSelectCountPref(intent.getIntExtra("limitSelectCount", Integer.MAX_VALUE));
        PreferenceUtils.setMode(galleryMode);
    }

    @Override
    protected void initUI() {
        super.initUI();

        listview = (ListView) view.findViewById(R.id.listView);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The freshly loaded list is used when present; otherwise the cached list is used,
                // with its counts looked up in mediaSetInfoMap. A position at or past the list
                // size is the footer row and is ignored; with 4 folders, the footer sits at
                // position 4 and 4 >= 4 returns.
                SimpleMediaSet mediaSet = null;
                int itemCnt = 0;
                if(mediaSetList != null && !mediaSetList.isEmpty())
                {
                    if(position >= mediaSetList.size()){
                        return;
                    }
                    else{
                        mediaSet = mediaSetList.get(position);
                        itemCnt = mediaSet.getNumItems();
                    }
                }
                else if(mediaSetListForCache != null)
                {
                    if(position >= mediaSetListForCache.size()){
                        return;
                    }
                    else{
                        mediaSet = mediaSetListForCache.get(position);
                        if ( mediaSetInfoMap != null && !mediaSetInfoMap.isEmpty() && mediaSetInfoMap.containsKey(mediaSet.mId)) {
                            itemCnt = mediaSetInfoMap.get(mediaSet.mId).getItemCount();
                        }
                    }
                }
                // A folder with no items, or whose count is not known yet, does not open.
                if (itemCnt <= 0 || mediaSet == null) {
                    return;
                }

                if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
                    NstatFactory.click(NCLICK_AREA_CODE_AGY, NCLICK_AREA_CODE_ALBMTMB);
                }
                else {
                    NstatFactory.click(NCLICK_AREA_CODE_VDG, NCLICK_AREA_CODE_ALBMTMB);
                }

                // Only the CAFE type gets a left slide transition.
                if (galleryType == GalleryType.CAFE) {
                    galleryManager.overridePendingTransition(R.anim.gallery_slide_left_out, R.anim.gallery_slide_left_in);
                }
                // Opens the date list for the tapped folder, passing on the camera-crop flag.
                Intent intent = LineGalleryStartUtils.createIntentForDateList(
                        galleryType, mediaSet.mId, mediaSet.mName, isCameraCrop);
                galleryManager.startFragmentForResult(intent, GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
            }
        });

        ImageView cancelButton = (ImageView) view.findViewById(R.id.cancel_button);
        // The LINECAMERA type without crop shows the camera button. Every other case shows the
        // cancel button, wired to clickCancel.
        if (galleryType == GalleryType.LINECAMERA) {
            if (isCameraCrop) {
                cameraButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        clickCancel();
                    }
                });
            }
            else {
                cameraButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        }
        else {
            cancelButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    clickCancel();
                }
            });
        }

        // The spacer sits inside a wrapper that is added as the list footer. Toggling only the
        // inner layout collapses the 40dip height while the footer stays attached.
        LinearLayout emptyParent = new LinearLayout(getActivity());
        emptyFooterLayout = new LinearLayout(getActivity());
        emptyFooterLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ImageUtil.dipsToPixels(40.0F)));
        emptyParent.addView(emptyFooterLayout);

        listview.addFooterView(emptyParent);

        emptyFooterLayout.setVisibility(View.GONE);

        emptyListLayout = (RelativeLayout) view.findViewById(R.id.empty_view);
        TextView emptyText = (TextView) emptyListLayout.findViewById(R.id.empty_text);

        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            emptyText.setText(R.string.gallery_no_photos);
        }
        else {
            emptyText.setText(R.string.gallery_no_videos);
        }

        bottom = (LinearLayout) view.findViewById(R.id.info_bar_bottom_layout);
        action = (TextView) view.findViewById(R.id.btn_action);

        ImageView folderButton;

        folderButton = (ImageView) view.findViewById(R.id.btn_folder);
        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFolder();
            }
        });

        // The adapter starts empty and is filled later by the cache or by the load phases.
        adapter = new FolderListAdapter(getActivity(), new ArrayList<SimpleMediaSet>(), galleryType);

        listview.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.image_loading_progress);
    }

    @Override
    public boolean refresh() {
        boolean refreshable = true;
        // Returns false, and does nothing, before the view exists. Otherwise it hides the list,
        // shows progress and reloads with cache display allowed.
        if (isActivityCreated) {

            isCacheLoading = true;

            listview.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            loadAllPhotosInfo();
        }
        else {
            refreshable = false;
        }
        return refreshable;
    }

    @Override
    public void refreshWithOnePicture(Uri uri, int pos) {
        // Ignores the uri and position, reloads every folder, then tells the manager the data
        // changed.
        loadAllPhotosInfo();
        galleryManager.notifyDataSetChanged();
    }

    private void saveFileCacheMediaSetItemCnt() {
        // Runs after the THIRD phase to write the full folder info to the file cache.
        if(getActivity() != null){
            saveFileCacheMediaSetItemCntAsyncTask = new ProgressAsyncTask(
                    getActivity(),
                    new putFileCacheMediaSetItemAsyncTask(),
                    true);
            saveFileCacheMediaSetItemCntAsyncTask.execute();
        }
    }

    private void saveFileMediaSetCacheOnlyThumbnailUrl() {
        // Runs after the SECOND phase to write the thumbnail URLs into the cache.
        if(getActivity() != null){
            saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask = new ProgressAsyncTask(
                    getActivity(),
                    new putFileMediaSetCacheOnlyThumbnailUrlAsyncTask(),
                    true);
            saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask.execute();
        }
    }

    private void getFileCacheMediaSetInfo(boolean cacheloading) {

        // Only the read from loadAllPhotosInfo (cacheloading true) raises the flag. The reread
        // after a full save leaves the flag alone and does not display the cached list.
        if (cacheloading) {
            isRunningGetMediaSetItemCnt = true;
        }
        if(getActivity() != null){
            getFileCacheMediaSetItemCntAsyncTask = new ProgressAsyncTask(
                    getActivity(),
                    new getFileCacheMediaSetItemCntAsyncTask(cacheloading),
                    true);
            getFileCacheMediaSetItemCntAsyncTask.execute();
        }
    }

    private void cacheMediaSetInfoLoading()
    {
        // The cached list is shown only while no load phase has succeeded yet and the adapter
        // already has its cache setting. It replaces the progress bar with the cached folders.
        if(isCacheLoading && adapter != null && adapter.checkMediaSetCacheSetting())
        {
            Log.d("","cacheMediaSetInfoLoading()");
            adapter.setIsCacheLoading(isCacheLoading);
            if(mediaSetListForCache != null && !mediaSetListForCache.isEmpty())
            {
                progressBar.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                adapter.setItems(mediaSetListForCache);
            }
        }
    }

    /**
     * Loads one phase. On success it fills the list and starts the next phase, or, after THIRD,
     * saves the cache and marks the state SUCCEEDED.
     */
    private class LoadGalleryAsyncTask extends DefaultExtAsyncCommand {
        ArrayList<SimpleMediaSet> resultMediaSetList;

        private LoadingPhase loadingPhase;

        public LoadGalleryAsyncTask(LoadingPhase loadingPhase) {
            this.loadingPhase = loadingPhase;
        }

        @Override
        public boolean executeExceptionSafely() {
            // The previous phase's list is passed in so the loader can extend it. A null result
            // means failure, so onFailed runs instead of onSucceeded.
            resultMediaSetList = ImageFacade.loadAllPhotosByFolder(
                    getActivity(),
                    PreferenceUtils.getMode(),
                    PreferenceUtils.getSortTypePref(),
                    loadingPhase,
                    galleryType,
                    mediaSetList);

            return resultMediaSetList != null;
        }

        @Override
        public void onSucceeded() {
            // Results are dropped if the fragment has been detached or the activity is closing.
            if (getActivity() == null) {
                Log.w("", "LineGalleryFragment.LoadGalleryAsyncTask.onSucceeded(): activity is NULL");
                return;
            }
            if (getActivity().isFinishing()) {
                Log.w("", "LineGalleryFragment.LoadCusorAsyncTask.onSucceeded(): activity is finishing");
                return;
            }

            Log.d("","LoadGalleryAsyncTask.onSucceeded(): " + loadingPhase);

            mediaSetList = resultMediaSetList;
            // The list counts as empty when there are no folders or the first folder has a count
            // of 0.
            if (mediaSetList.isEmpty() || mediaSetList.get(0).mCount == 0) {
                emptyListLayout.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            else {
                emptyListLayout.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);

                // On the first phase, if the adapter has no cache setting yet and the item-count
                // cache read has finished, that cached map is handed to the adapter before the
                // items are set. Otherwise the cache read hands it over when it completes.
                if(loadingPhase == LoadingPhase.FIRST && adapter.checkMediaSetCacheSetting() == false)
                {
                    // use the cached item counts only if they have been read
                    if(!isRunningGetMediaSetItemCnt)
                    {
                        adapter.setMediaSetItemCountCache(mediaSetInfoMap);
                    }
                }

                // After the first success, cached data no longer replaces the list.
                isCacheLoading=false;

                adapter.setIsCacheLoading(isCacheLoading);
                adapter.setItems(mediaSetList);
                // SECOND reserves thumbnail downloads for up to the first 100 folders that have
                // items; with 150 folders, only indexes 0 to 99 are checked.
                if(loadingPhase == LoadingPhase.SECOND)
                {
                    MediaItem item;
                    for (int i = 0; i < Math.min(100, mediaSetList.size()); i++) {
                        if (mediaSetList.get(i).mCount > 0) {
                            item = mediaSetList.get(i).mItem;
                            if (item != null) {
                                Log.d("","LoadGalleryAsyncTask.onSucceeded(): " + item.getDownloadUrl());
                                imageBackgroundDownloader.reserveDownload(item.getDownloadUrl(), 0);
                            }
                        }
                    }
                }

                // An empty result above stops the chain at that phase, so the cache is not saved
                // and the state does not become SUCCEEDED.
                if(loadingPhase == LoadingPhase.FIRST)
                {
                    progressBar.setVisibility(View.GONE);
                    loadAllPhotosInfo(LoadingPhase.SECOND);
                }
                else if(loadingPhase == LoadingPhase.SECOND)
                {
                    saveFileMediaSetCacheOnlyThumbnailUrl();
                    loadAllPhotosInfo(LoadingPhase.THIRD);
                }
                else
                {
                    saveFileCacheMediaSetItemCnt();
                    asyncTaskState = AsyncTaskState.SUCCEEDED;
                }
            }
        }

        @Override
        public void onFailed() {
            Log.w("", "LineGalleryFragment.LoadGalleryAsyncTask onFailed()");
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            Log.w("", "LineGalleryFragment.LoadGalleryAsyncTask onException(): " + errorMessage);
            e.printStackTrace();
        }
    }

    /**
     * Reads the folder info saved in the file cache. cacheloading decides whether the cached list
     * is also put on screen.
     */
    private class getFileCacheMediaSetItemCntAsyncTask extends DefaultExtAsyncCommand {

        boolean cacheloading = false;

        public getFileCacheMediaSetItemCntAsyncTask(boolean isCacheLoading)
        {
            this.cacheloading = isCacheLoading;
        }

        @Override
        public boolean executeExceptionSafely() {
            // A null or empty cache counts as failure. In that case onSucceeded is skipped and
            // onFailed clears isRunningGetMediaSetItemCnt.
            mediaSetCache = GalleryMediaSetInfoCache.getInstance().getFromCache(getActivity());

            return mediaSetCache != null && !mediaSetCache.isEmpty();
        }

        @Override
        public void onSucceeded() {
            super.onSucceeded();
            if (mediaSetCache != null)
            {
                if(mediaSetCache.containsKey("mediaCacheMap"))
                {
                    // Unchecked casts; the value types must match what GalleryMediaSetInfoCache
                    // stores under these keys. If "mediaCacheMap" is missing, both fields keep
                    // their earlier values.
                    mediaSetInfoMap = (Map<Long, MediaSetCacheModel>) mediaSetCache.get("mediaCacheMap");
                    mediaSetListForCache = (ArrayList<SimpleMediaSet>) mediaSetCache.get("mediaSetList");
                }

                // The adapter gets the map even when it came from an earlier load.
                if(adapter != null){
                    adapter.setMediaSetItemCountCache(mediaSetInfoMap);
                }
                if (cacheloading) {
                    cacheMediaSetInfoLoading();
                }

                // The flag is cleared only when a cache map came back. The onFailed and onFinally
                // paths clear it in every other case, so the flag never stays set.
                isRunningGetMediaSetItemCnt = false;
            }

        }

        @Override
        public void onFailed() {
            isRunningGetMediaSetItemCnt = false;
            super.onFailed();
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            super.onException(e, errorMessage);
        }

        @Override
        public void onFinally() {
            super.onFinally();
            // This runs after success, failure or exception alike. It guarantees the flag is
            // cleared even when reading the cache throws.
            isRunningGetMediaSetItemCnt = false;
        }
    }

    /**
     * Runs after SECOND. It needs a current list and a non-empty item-count map, and on success
     * replaces both in-memory cache fields with the models returned by the write.
     */
    private class putFileMediaSetCacheOnlyThumbnailUrlAsyncTask extends DefaultExtAsyncCommand {
        @Override
        public boolean executeExceptionSafely() {
            if (mediaSetList != null && mediaSetInfoMap != null && !mediaSetInfoMap.isEmpty())
            {
                Map<String,Object> mediaSetCacheModel = GalleryMediaSetInfoCache.getInstance().putInCacheForImageUrl(
                        getActivity(),
                        mediaSetList,
                        mediaSetInfoMap);
                if(mediaSetCacheModel != null && !mediaSetCacheModel.isEmpty())
                {
                    if(mediaSetCacheModel.containsKey("mediaCacheMap"))
                    {
                        mediaSetInfoMap = (Map<Long, MediaSetCacheModel>) mediaSetCacheModel.get("mediaCacheMap");
                        mediaSetListForCache = (ArrayList<SimpleMediaSet>) mediaSetCacheModel.get("mediaSetList");
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onSucceeded() {
            super.onSucceeded();
        }

        @Override
        public void onFailed() {
            super.onFailed();
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            super.onException(e, errorMessage);
        }
    }

    /**
     * Runs after THIRD and writes the whole current folder list to the file cache.
     */
    private class putFileCacheMediaSetItemAsyncTask extends DefaultExtAsyncCommand {
        @Override
        public boolean executeExceptionSafely() {

            // An unfinished thumbnail-only save is cancelled so that only this full write goes
            // ahead.
            if (saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask != null && saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                saveFileMediaSetCacheOnlyThumbnailUrlAsyncTask.cancel(true);
            }

            if (mediaSetList != null)
            {
                return GalleryMediaSetInfoCache.getInstance().putInCache(
                        getActivity(),
                        mediaSetList);
            }
            return false;
        }

        @Override
        public void onSucceeded() {
            // After saving, the cache is reread with cacheloading false. This refreshes the
            // in-memory counts and the adapter without showing the cached list again.
            super.onSucceeded();

            getFileCacheMediaSetInfo(false);
        }

        @Override
        public void onFailed() {
            super.onFailed();
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            super.onException(e, errorMessage);
        }
    }

    /**
     * Deletes each selected item's content URI through the ContentResolver and then clears the
     * selection. Success finishes this fragment; failure or an exception shows the
     * temporary-problem toast.
     */
    private class deletePhotosAsyncTask extends DefaultExtAsyncCommand {
        @Override
        public boolean executeExceptionSafely() {
            MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);

            ContentResolver cr = getActivity().getContentResolver();
            for (MediaItem item : mediaSet.getItems()) {
                cr.delete(Uri.parse(item.mContentUri), null, null);
            }

            mediaSet.clear();

            return (mediaSet.getNumItems() == 0);
        }

        @Override
        public void onSucceeded() {
            galleryManager.finishFragment();
        }

        @Override
        public void onFailed() {
            ToastHelper.show(jp.quatenex.gallery.R.string.gallery_err_temporary_problem_occured);
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            ToastHelper.show(jp.quatenex.gallery.R.string.gallery_err_temporary_problem_occured);
        }

    }
}
