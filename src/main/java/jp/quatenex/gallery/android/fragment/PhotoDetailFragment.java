/*
 * Shows one media item full-screen inside a swipeable pager container, loading it through two
 * image downloaders taken from the bean container. newInstance puts the position and item into the
 * arguments. onCreate reads them, builds the downloaders and listeners, and registers with the
 * container. Each onResume calls initImage, which reads the swipe state and starts a
 * ProgressAsyncTask; its command sets up the view, and its onSucceeded picks the downloader and
 * listener to use. onLoadCompletedListener, attached to the first listener, calls bindImage(false)
 * to fetch the big URL, unless asyncTaskState is CANCELLED. Teardown cancels downloads and
 * detaches the listeners from the activity.
 */
package jp.quatenex.gallery.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderFirstListenerImpl;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.helper.ImageDownloaderSecondListenerImpl;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.SwipeUtils;
import jp.quatenex.gallery.android.view.ZoomImageView;

public class PhotoDetailFragment extends LoggingFragment implements IFragmentSwipable {

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment built by the
     * no-argument constructor has it null, and bindImage, registerSelf and the tap handler then do
     * nothing.
     */
    private IFragmentSwipableContainer fragmentContainer;
    private BeanContainer container = BeanContainerImpl.instance();

    // images
    private ImageDownloader imageDownloader;
    private ImageDownloaderFirstListenerImpl imageDownloadFirstListener;
    private ImageDownloader bigImageDownloader;
    private ImageDownloaderListenerImpl bigImageDownloadListener;
    private ImageDownloaderSecondListenerImpl bigImageDownloadSecondListener;

    // params
    private int pos;
    private MediaItem item;

    // ui
    private View view;
    private ZoomImageView zoomImageView;
    private ImageView videoMarkView;

    /**
     * Completion hook for the first (small) download: it always follows up with bindImage(false),
     * which requests getBigDownloadUrl, but only while asyncTaskState is not CANCELLED, so no
     * second load starts after onPause or a failed task.
     */
    private ImageDownloader.OnLoadCompletedListener onLoadCompletedListener = new ImageDownloader.OnLoadCompletedListener() {
        @Override
        public void onLoadCompleted(ImageView iv, boolean result,
                SafeBitmap bitmap) {
            if (PhotoDetailFragment.this.asyncTaskState == AsyncTaskState.CANCELLED) {
                Log.d("", "PhotoDetailFragment.onLoadCompleted(): AsyncTaskState is CANCELLED");
            } else {
                bindImage(false);
            }
        }
    };
    /**
     * Cleared in onActivityCreated and set true when onSucceeded starts the small first download;
     * while true, every later load goes to bigImageDownloader with the second listener.
     */
    public boolean isActivityCreated;
    /**
     * Snapshot of SwipeUtils.getState() taken in initImage and refresh; the value 1 makes
     * bindImage(true) choose getDownloadUrl, and it also selects the first branch of onSucceeded.
     */
    private int swipeState;
    private ProgressAsyncTask loadImageAsyncTask;

    /**
     * The bundle keys "keyid" and "photoDetailItem" must match those read in
     * initDataFromArguments.
     */
    public static PhotoDetailFragment newInstance(int pos, MediaItem item,
            IFragmentSwipableContainer fragmentSwipableContainer) {

        Bundle bundle = new Bundle();
        bundle.putInt("keyid", pos);
        bundle.putParcelable("photoDetailItem", item);

        PhotoDetailFragment f = new PhotoDetailFragment();
        f.setArguments(bundle);
        f.fragmentContainer = fragmentSwipableContainer;
        return f;
    }

    public PhotoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read first because registerSelf registers under pos; initImageDownloader
        // passes getActivity() to the second listener, which is attached by this point.
        initDataFromArguments(getArguments());
        initImageDownloader();
        registerSelf();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.gallery_screen_image_end_fragment, container, false);
        zoomImageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);
        videoMarkView = (ImageView) view.findViewById(R.id.video_mark);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableImageDownloader();

        // Resetting isActivityCreated here sends the first successful load with swipeState 1
        // through the small downloader again.
        asyncTaskState = AsyncTaskState.NONE;
        isActivityCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears a CANCELLED mark left by onPause so completion callbacks of the new load are
        // acted on; initImage starts a fresh load on every resume.
        asyncTaskState = AsyncTaskState.NONE;
        initImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Only the most recent task is cancelled, since downloadImage replaces loadImageAsyncTask
        // on each call.
        stopAsyncTaskQuietly(loadImageAsyncTask);
        asyncTaskState = AsyncTaskState.CANCELLED;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // zoomImageView is null when onCreateView never ran. The drawable is detached from the
        // view before its bitmap is recycled, so the view no longer holds the recycled bitmap.
        if (zoomImageView != null) {
            bigImageDownloader.cancelDownload(zoomImageView);
            imageDownloader.cancelDownload(zoomImageView);

            disableImageDownloader();
            ImageCacheHelper.releaseBitmapInImageView(zoomImageView);

            Drawable drawable = zoomImageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap b = bitmapDrawable.getBitmap();
                zoomImageView.setImageDrawable(null);
                if (b != null) {
                    b.recycle();
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        bigImageDownloader.cancelDownload(zoomImageView);
        imageDownloader.cancelDownload(zoomImageView);

        disableImageDownloader();

        super.onDestroy();
    }

    /**
     * Re-reads the swipe state, hides the failure mark, shows the progress indicator, then reloads
     * with the swipe check on.
     */
    public void refresh() {
        swipeState = SwipeUtils.getState();

        view.findViewById(R.id.load_fail).setVisibility(View.GONE);
        view.findViewById(R.id.image_loading_progress).setVisibility(View.VISIBLE);

        bindImage();
    }

    private void bindImage() {
        bindImage(true);
    }

    /**
     * URL choice: with checkSwipeState and swipeState 1 the smaller getDownloadUrl is used, in
     * every other case getBigDownloadUrl. Example: initImage with state 1 loads the small URL, and
     * its completion calls bindImage(false), which loads the big one. Nothing loads without a
     * container.
     */
    private void bindImage(boolean checkSwipeState) {
        if (getFragmentSwipableContainer() == null) {
            return;
        }

        final String imgUrl;

        if (checkSwipeState) {
            if (swipeState == 1) {
                imgUrl = item.getDownloadUrl();
            } else {
                imgUrl = item.getBigDownloadUrl();
            }
        } else {
            imgUrl = item.getBigDownloadUrl();
        }

        downloadImage(imgUrl);

    }

    /**
     * Counterpart of enableImageDownloader: drops the load callback and the activity references
     * held by the shared listeners.
     */
    private void disableImageDownloader() {
        imageDownloadFirstListener.setOnLoadListener(null);
        imageDownloadFirstListener.setCurrentContext(null);
        bigImageDownloadSecondListener.setCurrentContext(null);
    }
    
    private void downloadImage(String imgUrl) {
        loadImageAsyncTask = new ProgressAsyncTask(getActivity(), new LoadImageAsyncTask(imgUrl), true);
        loadImageAsyncTask.execute();
    }
    
    /**
     * Called from onActivityCreated, when getActivity() is available to hand to both listeners.
     */
    private void enableImageDownloader() {
        imageDownloadFirstListener.setOnLoadListener(onLoadCompletedListener);
        imageDownloadFirstListener.setCurrentContext(getActivity());
        bigImageDownloadSecondListener.setCurrentContext(getActivity());
    }
    
    private IFragmentSwipableContainer getFragmentSwipableContainer() {
        return fragmentContainer;
    }

    /**
     * A fragment created without arguments fails fast here in onCreate instead of failing later on
     * a null item.
     */
    private void initDataFromArguments(Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("no arguments!!");
        }

        pos = args.getInt("keyid");
        item = args.getParcelable("photoDetailItem");
    }

    private void initImage() {

        swipeState = SwipeUtils.getState();

        bindImage();

        // Re-registered on each resume; a confirmed single tap asks the container to toggle its
        // mode.
        zoomImageView.setOnSingleTapUpListener(new ZoomImageView.OnSingleTapConfirmedListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (getFragmentSwipableContainer() != null) {
                    getFragmentSwipableContainer().toggleMode();
                }
            }
        });
    }
    
    /**
     * The two downloaders and the big listener are shared beans; the first and second listeners
     * are created per fragment.
     */
    private void initImageDownloader() {
        imageDownloader = container.getBean("galleryImageDownloader", ImageDownloader.class);
        imageDownloadFirstListener = new ImageDownloaderFirstListenerImpl();
        bigImageDownloader = container.getBean("galleryBigImageDownloader", ImageDownloader.class);
        bigImageDownloadListener = container.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class);
        bigImageDownloadSecondListener = new ImageDownloaderSecondListenerImpl(getActivity());
    }

    private void registerSelf() {
        if (getFragmentSwipableContainer() != null) {
            getFragmentSwipableContainer().registerFragment(pos, this);
        }
    }

    /**
     * mDateTakenInMs is already in milliseconds, while mDateAddedInSec is in seconds; the 1000L
     * makes the product long, so 1,500,000,000 s becomes 1,500,000,000,000 ms without int
     * overflow.
     */
    private void showImageDateInfo() {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String strTaken = dateFormat.format(new Date(item.mDateTakenInMs));
        final String strAdded = dateFormat.format(new Date(item.mDateAddedInSec * 1000L));
        Toast.makeText(getActivity(), String.format("Taken: %s\nAdded: %s", strTaken, strAdded), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * onPause and failed loads set CANCELLED, and onLoadCompletedListener reads it;
     * onActivityCreated and onResume reset it to NONE.
     */
    protected enum AsyncTaskState {
        NONE,
        SUCCEEDED,
        CANCELLED,
    }
    protected AsyncTaskState asyncTaskState = AsyncTaskState.NONE;

    /**
     * cancel(true) may interrupt the running task; any exception is printed instead of thrown, so
     * onPause still goes on to mark the state CANCELLED.
     */
    private void stopAsyncTaskQuietly(AsyncTask<?, ?, ?> taskToStop) {
        if (taskToStop != null) {
            try {
                taskToStop.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public int getPosition() {
        return pos;
    }

    @Override
    public void onHidden() {
        initImageZoom();
    }


    private void initImageZoom() {
        if (zoomImageView != null) {
            zoomImageView.zoomInit();
        }
    }


    /**
     * Swiping is allowed only when the zoomed image is scrolled to that edge, and never before the
     * view exists.
     */
    @Override
    public boolean canSwipeLeft() {
        return zoomImageView != null ? zoomImageView.isScrollLeftEnd() : false;
    }

    @Override
    public boolean canSwipeRight() {
        return zoomImageView != null ? zoomImageView.isScrollRightEnd() : false;
    }
    
    /**
     * Prepares the view for imageUrl in executeExceptionSafely, then starts the actual download in
     * onSucceeded.
     */
    private class LoadImageAsyncTask extends DefaultExtAsyncCommand {

        private String imageUrl;
        
        public LoadImageAsyncTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        
        @Override
        public boolean executeExceptionSafely() {
            // mediatype
            final String[] values = imageUrl.split("~/.");
            final MediaType mediaType;
            if (values[0].contains("/images")) {
                mediaType = MediaType.IMAGE;
            } else {
                mediaType = MediaType.VIDEO;
            }
            final MediaItem item = PhotoDetailFragment.this.item;
            
            // video
            if (mediaType == MediaType.IMAGE) {
                videoMarkView.setVisibility(View.GONE);
            } else {
                videoMarkView.setVisibility(View.VISIBLE);

                videoMarkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The video mark opens values[0] with ACTION_VIEW.
                        intent.setData(Uri.parse(values[0]));
                        PhotoDetailFragment.this.startActivity(intent);
                    }
                });
            }
            // rotation and sample size
            try {
                final File mediafile = new File(item.mFilePath);
                final int[] size = ImageUtil.getImageSize(mediafile);
                zoomImageView.setRotationDegrees(item.mRotation);
                zoomImageView.setOriginalWidth(size[0]);
                zoomImageView.setOriginalHeight(size[1]);
                zoomImageView.setSampleSize(ImageUtil.getReasonableSampleSize(mediafile, ImageUtil.getMaxPixelsByMem()));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            
            return true;
        }
        
        @Override
        public void onSucceeded() {
            // Three paths: the first load with swipeState 1 uses the small downloader with the
            // first listener and sets the flag; once the flag is set, loads use the big downloader
            // with the second listener; otherwise the big downloader uses the shared bean
            // listener. Example: resume with state 1 goes down the first path, and the follow-up
            // bindImage(false) goes down the second.
            if (!PhotoDetailFragment.this.isActivityCreated && PhotoDetailFragment.this.swipeState == 1) {
                PhotoDetailFragment.this.imageDownloader.download(imageUrl, zoomImageView, imageDownloadFirstListener);
                PhotoDetailFragment.this.isActivityCreated = true;
            } else if (PhotoDetailFragment.this.isActivityCreated) {
                PhotoDetailFragment.this.bigImageDownloader.download(imageUrl, zoomImageView, bigImageDownloadSecondListener);
            } else {
                bigImageDownloader.download(imageUrl, zoomImageView, bigImageDownloadListener);
            }
        }
        
        @Override
        public void onFailed() {
            Log.w("", "PhotoDetailFragment.LoadImageAsyncTask onFailed(): " + imageUrl);
            // Marking CANCELLED makes a late completion callback skip the follow-up big load.
            asyncTaskState = AsyncTaskState.CANCELLED;
        }
        
        @Override
        public void onException(Exception e, String message) {
            Log.w("", "PhotoDetailFragment.LoadImageAsyncTask onException(): " + message);
            e.printStackTrace();
            asyncTaskState = AsyncTaskState.CANCELLED;
        }
        
    }

}
