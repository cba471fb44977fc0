/*
 * Runs the live camera filter: a preview overlay added to the camera surface holder, a horizontal
 * list of every LiveFilterType with selection, random and new-mark badges, a reset button, and
 * filtering of a taken picture. The selected type lives in the shared LiveModel. setLiveFilter
 * sends a type and its random parameter to the overlay, and shows the overlay and the reset button
 * only when a non-ORIGINAL filter is accepted. Tapping an item selects it, while a long press
 * previews a filter until the finger lifts. applyFilter hands a still bitmap to the native library
 * and blocks until its capture callback delivers filtered pixels or ten seconds pass. onDestroy
 * must be called to unregister the new-mark listener and close the library opened in the
 * constructor.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhn.android.common.image.filter.LiveFilterLib;
import com.nhn.android.common.image.filter.LiveFilterView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.helper.HorizontalListViewHelper;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.HorizontalListNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.VersionNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.controller.CombinableFilterController;
import jp.quatenex.pick.android.camera.live.model.LiveFilterType;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.live.model.LiveModel;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class LiveFilterController implements CombinableFilterController {

    private static final LogObject LOG = LiveFilterLib.LOG;

    /**
     * Milliseconds that requestLiveFilter waits for onImageCaptured before giving up, in which
     * case no filtered bitmap is returned.
     */
    private static final int CAPTURE_CALLBACK_WAITING_TIME_LIMIT = 10000;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same pair.
     */
    private static final String PARAM_CURRENT_FILTER_NAME = "paramCurrentFilterName";
    private static final String PARAM_CURRENT_FILTER_PARAM = "paramCurrentFilterParam";

    /**
     * Created once in initUI; the new-mark load listener below also redraws it.
     */
    LiveFilterAdapter adapter;

    HorizontalListView listView;

    private Button resetBtn;

    private int itemGap;
    private int outerPadding;

    private VersionUpdateHelper versionNewMarkHelper;
    /**
     * Registered with the VersionUpdateHelper in initNewMark and removed in onDestroy; it redraws
     * the list so new-mark badges follow the loaded version data.
     */
    private VersionUpdateHelper.OnNewMarkLoadListener onNewMarkLoadListener = new VersionUpdateHelper.OnNewMarkLoadListener() {
        @Override
        public void onLoaded() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Non-null only between a long press and the next ACTION_UP; it marks that the overlay shows a
     * preview rather than the stored selection.
     */
    private LiveFilterType longClickedFilterType;
    private LiveModel liveModel;

    private final Activity owner;

    private final LiveFilterLib liveFilterLib;
    private final LiveFilterView liveFilterView;
    private final LiveFilterHandlerForTakenPicture liveFilterHandler;
    private final ViewFindableById viewFindableById;
    private final NStatModeAware nStatModeAware;

    @Override
    public boolean isDecorated() {
        // Any selected filter other than ORIGINAL counts as a decoration, and applyFilter uses
        // this to skip work.
        return !LiveFilterType.ORIGINAL.equals(getLiveFilterType());
    }

    public static boolean isEnabled() {

        // The memory strategy decides this, not this controller; being static, it can be checked
        // before a controller is built.
        return MemoryStrategy.strategy.isLiveModeAvailable();
    }

    public void reset() {
        // Selecting ORIGINAL hides the overlay and the reset button; the list is then redrawn so
        // the indicator moves, and scrolled back to its start.
        setLiveFilter(LiveFilterType.ORIGINAL, true);
        adapter.notifyDataSetChanged();
        listView.setScrollPosition(new HorizontalListView.ScrollPosition(0, 0));
    }

    /**
     * Order matters: initNewMark must run before initUI because the adapter reads
     * versionNewMarkHelper when it draws items, and initUI must run before setLiveFilter because
     * that method sets resetBtn's visibility.
     */
    public LiveFilterController(
            Activity owner,
            ViewFindableById viewFindableById,
            LiveModel liveModel,
            LiveFilterLib.ReadyPutCallback readyPutCallback,
            NStatModeAware nStatModeAware) {
        this.owner = owner;
        this.viewFindableById = viewFindableById;

        this.liveModel = liveModel;
        this.nStatModeAware = nStatModeAware;

        initNewMark();
        initUI();

        this.liveFilterLib = LiveFilterLib.getInstance();
        this.liveFilterLib.open();

        if (AppConfig.isDebug()) {
            LOG.info("LiveFilterController onCreate " + this);
        }

        this.liveFilterView = new LiveFilterView(owner);
        this.liveFilterView.setZOrderMediaOverlay(true);

        FrameLayout layout = (FrameLayout) viewFindableById.findViewById(R.id.camera_surface_holder);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
            lp.bottomMargin = 1;
        }

        // Inserted as child index 1 of the camera surface holder, above the view at index 0,
        // filling the holder.
        layout.addView(liveFilterView, 1, lp);
        // Applies whatever filter the LiveModel already holds, so a model that already has a
        // filter set shows it right away.
        setLiveFilter(getLiveFilterType(), true);

        this.liveFilterHandler = new LiveFilterHandlerForTakenPicture(
                this.liveFilterLib);

        // Wired only after the overlay and the capture handler exist: the overlay renders frames,
        // the handler receives captured stills, and the caller's callback hears when the library
        // is ready.
        this.liveFilterLib.setRendererCallback(liveFilterView);
        this.liveFilterLib
                .setImageCaptureCallback(this.liveFilterHandler);
        this.liveFilterLib.setReadyPutCallback(readyPutCallback);
    }

    public void updateListViewScrollPosition() {
        // Adapter items are LiveFilterType.values(), so a type's ordinal is its list position; for
        // example, the third enum constant scrolls to index 2.
        listView.setScrollPosition(new HorizontalListView.ScrollPosition(getLiveFilterType().ordinal(), 0));
    }

    public void onResume() {
        LOG.debug("LiveFilterController onResume " + this + ", " + liveFilterView);
    }

    public void onPause() {
        LOG.debug("LiveFilterController onPause " + this + ", " + liveFilterView);
        // New-mark badges already shown are cleared when the camera pauses.
        disableNewMark();
    }

    public void disableNewMark() {
        // Does nothing until the version helper has loaded, or while the adapter is absent.
        if (versionNewMarkHelper.isLoaded() && this.adapter != null) {
            adapter.disableNewMark(NewMarkType.LIVE_FILTER);
        }
    }

    public void onDestroy() {
        LOG.debug("LiveFilterController onDestroy " + this);
        // Unregisters the listener added in initNewMark, so the helper stops redrawing this
        // controller's list.
        versionNewMarkHelper.removeOnLoadListener(onNewMarkLoadListener);

        if (this.liveFilterLib != null)
            this.liveFilterLib.close();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves both the enum name and the current random parameter, so a random filter comes back
        // with the same variant.
        String name = getLiveFilterType().name();
        outState.putString(PARAM_CURRENT_FILTER_NAME, name);
        int randomParam = getLiveFilterType().getCurRandomParam();
        outState.putInt(PARAM_CURRENT_FILTER_PARAM, randomParam);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String filterName = savedInstanceState
                .getString(PARAM_CURRENT_FILTER_NAME);
        int randomParam = savedInstanceState
                .getInt(PARAM_CURRENT_FILTER_PARAM);
        // Expects a bundle written by onSaveInstanceState, since Enum.valueOf throws for a null or
        // unknown name. The random parameter is restored before setLiveFilter so that the overlay
        // receives the saved variant.
        setLiveFilterType(LiveFilterType.valueOf(filterName));
        getLiveFilterType().setCurRandomParam(randomParam);
        setLiveFilter(getLiveFilterType(), true);
    }

    public void onPageChanged(boolean cameraPage) {


        if (this.liveFilterView != null) {
            int visibility;
            // The overlay shows only on the camera page and only for a non-ORIGINAL filter; the
            // reset button is left as it is.
            if (cameraPage && !LiveFilterType.ORIGINAL.equals(getLiveFilterType())) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            liveFilterView.setVisibility(visibility);
        }
    }

    /**
     * Shared by selection, reset, restore and long-press preview. The overlay and the reset button
     * become VISIBLE only when the overlay accepts the type id and random parameter and the type
     * is not ORIGINAL; a rejected filter hides both. With updateSelected false the model keeps its
     * selection, so a preview is undone by applying getLiveFilterType() again.
     */
    private void setLiveFilter(LiveFilterType type, boolean updateSelected) {
        if (liveFilterView != null) {
            final int visibility;
            if (liveFilterView.setLiveFilterWithParam(
                type.getTypeId(),
                type.getCurRandomParam())) {
                if (LiveFilterType.ORIGINAL.equals(type)) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
            } else {
                visibility = View.GONE;
            }
            liveFilterView.setVisibility(visibility);
            resetBtn.setVisibility(visibility);

            if (updateSelected) {
                setLiveFilterType(type);
            }
        }
    }

    private void initUI() {
        resetBtn = (Button) viewFindableById.findViewById(R.id.live_filter_reset_btn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap to the stats helper before resetting.
                NStatHelper.sendEvent(nStatModeAware.getNStatMode(), LiveMode.FILTER.nStatAreaCode, "originalbutton");
                reset();
            }
        });

        listView = (HorizontalListView) viewFindableById.findViewById(R.id.filter_list);
        itemGap = owner.getResources().getDimensionPixelSize(R.dimen.live_filter_item_gap);
        outerPadding = owner.getResources().getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);
        listView.setItemGap(itemGap);
        listView.setOuterPadding(outerPadding);

        // Keeps the adapter and its listeners from being added twice; in this code initUI runs
        // only once, from the constructor.
        if (adapter == null) {
            adapter = new LiveFilterAdapter();
            adapter.addNewMarkDisabler(new VersionNewMarkDisabler<LiveFilterType>());
            // One disabler works from version data and one from the list's newmark_image views.
            adapter.addNewMarkDisabler(new HorizontalListNewMarkDisabler<LiveFilterType>(listView, null, R.id.newmark_image));

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long row) {
                    LiveFilterType newFilterType = adapter.getItem(position);
                    NStatHelper.sendEvent(nStatModeAware.getNStatMode(), LiveMode.FILTER.nStatAreaCode, "select", newFilterType.getNStatName());

                    updateIndicator(itemView, newFilterType);

                    // A new random parameter is drawn on every tap, so tapping a random filter
                    // again gives another variant.
                    newFilterType.updateRandomParam();
                    setLiveFilter(newFilterType, true);
                }
            });

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false in every case, so the list still scrolls and gets clicks. On
                    // ACTION_UP after a long press, it applies the stored selection again without
                    // changing it and clears the preview marker. ACTION_UP falls through into
                    // default, which only breaks.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        if (longClickedFilterType != null) {
                            setLiveFilter(getLiveFilterType(), false);
                            longClickedFilterType = null;
                        }
                    default:
                        break;
                    }
                    return false;
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                        View view, int position, long id) {
                    // Long-pressing the selected filter previews ORIGINAL, and any other item
                    // previews that item. Returning true consumes the long press, so AdapterView
                    // does not also fire the item click.
                    longClickedFilterType = adapter.getItem(position);
                    if (getLiveFilterType() == longClickedFilterType) {
                        setLiveFilter(LiveFilterType.ORIGINAL, false);
                    } else {
                        setLiveFilter(longClickedFilterType, false);
                    }
                    return true;
                }
            });
        }
    }

    private void initNewMark() {
        BeanContainer beanContainer = BeanContainerImpl.instance();
        // The helper comes from the bean container and is registered here before any list item is
        // drawn.
        versionNewMarkHelper = beanContainer.getBean(VersionUpdateHelper.class);
        versionNewMarkHelper.addOnLoadListener(onNewMarkLoadListener);
    }

    private void updateIndicator(View clickedView, LiveFilterType liveFilterType) {
        // Walks only the children attached to the list, while rows scrolled out get their state
        // from getView. The clicked child shows the indicator, plus the random badge if its type
        // is random, and every other child hides both.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = listView.getChildAt(i);

            View indicator = childView.findViewById(R.id.indicator);
            indicator.setVisibility(clickedView == childView ? View.VISIBLE : View.INVISIBLE);
            indicator.invalidate();

            View randomImg = childView.findViewById(R.id.random_image);
            randomImg.setVisibility(clickedView == childView && liveFilterType.isRandom() ? View.VISIBLE : View.INVISIBLE);
            randomImg.invalidate();
        }
    }

    @Override
    public void applyFilter(Canvas canvas, Bitmap bitmap, int orientationDegree) {
        // ORIGINAL needs no filtering, so the canvas keeps the picture as it is.
        if (!isDecorated()) {
            return;
        }

        LOG.debug("applyFilter start1 " + orientationDegree);
        long start = SystemClock.elapsedRealtime();
        // Blocks the calling thread for up to CAPTURE_CALLBACK_WAITING_TIME_LIMIT ms.
        Bitmap liveFilteredBitmap = liveFilterHandler
                .requestLiveFilter(bitmap, orientationDegree);
        long end = SystemClock.elapsedRealtime();
        LOG.debug("applyFilter end in " + (end - start));

        // Null means the capture failed or timed out, and the canvas then keeps the unfiltered
        // picture.
        if (liveFilteredBitmap != null && liveFilteredBitmap != bitmap) {
            canvas.save();
            // Draws the filtered pixels turned 180 degrees about the bitmap's centre; a 1280x960
            // bitmap, for example, turns around (640, 480). The temporary bitmap is recycled right
            // after drawing.
            canvas.rotate(180f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            canvas.drawBitmap(liveFilteredBitmap, 0.0F, 0.0F, null);
            canvas.restore();
            liveFilteredBitmap.recycle();
        }
        return;
    }

    /**
     * Turns the asynchronous capture callback into a blocking call: requestLiveFilter sends pixels
     * and waits on this object's monitor, and onImageCaptured fills outPixels, sets result and
     * notifies. The fields hold the latest capture's outcome and size.
     */
    private static class LiveFilterHandlerForTakenPicture implements
            LiveFilterLib.ImageCaptureCallback {

        private boolean result;

        private int width;
        private int height;

        /**
         * Reused across captures while the captured size stays the same.
         */
        private int[] outPixels;

        private final LiveFilterLib liveFilterLib;

        public LiveFilterHandlerForTakenPicture(LiveFilterLib liveFilterLib) {
            this.liveFilterLib = liveFilterLib;
        }

        @Override
        public void onImageCaptured(boolean result) {
            LOG.debug("onImageCaptured");

            // The parameter result shadows the field; failures below set the parameter to false,
            // and it is then copied into the field.
            if (result) {
                try {
                    LiveFilterHandlerForTakenPicture.this.width = LiveFilterHandlerForTakenPicture.this.liveFilterLib
                            .getWidthOfCapturedImage();
                    LiveFilterHandlerForTakenPicture.this.height = LiveFilterHandlerForTakenPicture.this.liveFilterLib
                            .getHeightOfCapturedImage();

                    // Sized width*height ints; 1280x960 gives 1,228,800, and a later capture of
                    // the same size reuses the buffer.
                    if (outPixels == null) {
                        outPixels = new int[LiveFilterHandlerForTakenPicture.this.width
                                * LiveFilterHandlerForTakenPicture.this.height];
                    } else {
                        if (outPixels.length != LiveFilterHandlerForTakenPicture.this.width
                                * LiveFilterHandlerForTakenPicture.this.height) {
                            outPixels = new int[LiveFilterHandlerForTakenPicture.this.width
                                    * LiveFilterHandlerForTakenPicture.this.height];
                        }
                    }

                    int capturedResult = LiveFilterHandlerForTakenPicture.this.liveFilterLib
                            .getCapturedImage(outPixels);
                    // Any non-zero return from getCapturedImage counts as failure.
                    if (capturedResult != 0) {
                        result = false;
                    }
                } catch (OutOfMemoryError e) {
                    LOG.error("onImageCaptured error " + result, e);
                    result = false;
                }
            }
            // Written before notify, so the waiting requestLiveFilter sees the outcome when it
            // wakes.
            this.result = result;
            synchronized (this) {
                notify();
            }
        }

        Bitmap requestLiveFilter(Bitmap bitmap, int orientationDegree) {
            // Cleared first, so a timeout, an interruption or a null bitmap yields null rather
            // than an earlier capture's result.
            result = false;

            if (bitmap != null) {
                try {
                    int currWidth = bitmap.getWidth();
                    int currHeight = bitmap.getHeight();
                    int[] inPixels = new int[currWidth * currHeight];

                    long start = SystemClock.elapsedRealtime();
                    bitmap.getPixels(inPixels, 0, currWidth, 0, 0, currWidth,
                            currHeight);
                    long end = SystemClock.elapsedRealtime();
                    LOG.debug("requestLiveFilter getPixels time="
                            + (end - start) + ", w=" + currWidth + ", h="
                            + currHeight);

                    // Turns degrees into a quarter-turn index: 0 gives 3, 90 gives 0, 180 gives 1
                    // and 270 gives 2. Integer division drops part turns, so 45 gives 3.
                    int orientationHint = ((orientationDegree + 270) / 90) % 4;

                    // The region of interest covers the whole bitmap, and mirroring is off.
                    int mirror = 0;

                    int x = 0;
                    int y = 0;
                    int width = currWidth;
                    int height = currHeight;

                    LOG.info(String
                            .format("* requestCaptureEx(width, height, filterOrientation, roiX, roiY, roiWidth, "
                                    + "roiHeight, mirror) = (%d, %d, %d, %d, %d, %d, %d, %d)",
                                    currWidth, currHeight, orientationHint, x,
                                    y, width, height, mirror));

                    int retVal = 2;
                    // The request is made while holding the monitor, so a callback on another
                    // thread cannot reach notify until wait releases the lock.
                    synchronized (this) {
                        LOG.debug("Waiting for filtered image captured");
                        try {
                            long requestStart = SystemClock.elapsedRealtime();
                            retVal = liveFilterLib.requestCaptureEx(inPixels, currWidth, currHeight,
                                mirror, orientationHint, x, y, width, height);
                            long requestEnd = SystemClock.elapsedRealtime();
                            LOG.debug("requestLiveFilter request time=" + (requestEnd - requestStart));

                            // A return of LiveFilterLib.FILTER_ERR_LOADING_FAILED means the library is
                            // not loaded, so there is no callback to wait for.
                            if (retVal == LiveFilterLib.FILTER_ERR_LOADING_FAILED) {
                                result = false;
                                LOG.debug("requestLiveFilter lib not loaded.");
                            } else {
                                // the capture callback notifies this monitor when the filtered image is ready
                                wait(CAPTURE_CALLBACK_WAITING_TIME_LIMIT);
                            }

                            long responseEnd = SystemClock.elapsedRealtime();
                            LOG.debug("requestLiveFilter response time=" + (responseEnd - requestEnd) + ", result="
                                    + result);
                        } catch (InterruptedException e) {
                            LOG.error("requestCapture interrupted" + e);
                        }
                    }

                    // Only logs; the returned bitmap depends on result alone.
                    if (retVal != 0) {
                        LOG.error("request Capture Fail!!");
                    }
                } catch (OutOfMemoryError e) {
                    LOG.error(e.toString());
                }
            }

            Bitmap resultBitmap = null;
            if (result) {
                // Built from the callback's width and height, which can differ from the input
                // bitmap's.
                resultBitmap = Bitmap.createBitmap(outPixels, this.width, this.height, Bitmap.Config.ARGB_8888);
            }
            return resultBitmap;
        }
    }

    /**
     * Lists every LiveFilterType in declaration order, so a position equals the ordinal.
     */
    class LiveFilterAdapter extends NewMarkAdapter<LiveFilterType> {

        class ViewHolder {
            ImageView thumbImage;
            TextView titleText;
            View indicator;
            View newMark;
            View randomImg;
        }

        LiveFilterType[] items = LiveFilterType.values();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, and the old thumbnail bitmap is
            // released through ImageCacheHelper before the row is bound again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_live_filter_item_layout, null);
                holder = new ViewHolder();
                holder.thumbImage = (ImageView)convertView.findViewById(R.id.thumb_filter_image);
                holder.titleText = (TextView)convertView.findViewById(R.id.title_text);
                holder.indicator = convertView.findViewById(R.id.indicator);
                holder.newMark = convertView.findViewById(R.id.newmark_image);
                holder.randomImg = convertView.findViewById(R.id.random_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
                ImageCacheHelper.releaseBitmapInImageView(holder.thumbImage);
            }

            LiveFilterType curType = getItem(position);
            holder.thumbImage.setImageResource(curType.getDrawable());
            String filterName = owner.getResources().getString(curType.getFilterNameResourceId());
            holder.titleText.setText(filterName);
            // Marks the type held in LiveModel, the same rule updateIndicator applies on a tap.
            int visibility = getLiveFilterType().equals(curType) ? View.VISIBLE
                    : View.INVISIBLE;
            holder.indicator.setVisibility(visibility);

            setNewMark(holder, position, curType);
            setRandomImg(holder, curType);

            // Spaces the item by itemGap according to its position.
            HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);

            return convertView;
        }

        private void setNewMark(ViewHolder holder, int position, LiveFilterType liveFilterType) {
            View newMarkView = holder.newMark;

            // The first item never shows a new mark. Other items show one when the version helper
            // reports it visible for their type id, and each shown type is queued for disabling
            // later.
            if (position == 0) {
                newMarkView.setVisibility(View.INVISIBLE);
            } else {
                int filterId = liveFilterType.getTypeId();
                NewMarkType newMarkType = NewMarkType.LIVE_FILTER;

                if (versionNewMarkHelper.isNewMarkVisible(filterId, newMarkType)) {
                    newMarkView.setVisibility(View.VISIBLE);

                    addDisableNewMark(liveFilterType);
                } else {
                    newMarkView.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void setRandomImg(ViewHolder holder, LiveFilterType liveFilterType) {
            View randomImg = holder.randomImg;
            // Shown only when this item is the selected type and that type is random.
            randomImg.setVisibility(getLiveFilterType() == liveFilterType && liveFilterType.isRandom() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public LiveFilterType getItem(int position) {
            return items[position];
        }
    }

    /**
     * The selection is kept in the LiveModel passed to the constructor, so its holder sees every
     * change made here.
     */
    LiveFilterType getLiveFilterType() {
        return liveModel.getLiveFilterType();
    }

    void setLiveFilterType(LiveFilterType liveFilterType) {
        liveModel.setLiveFilterType(liveFilterType);
    }
}
