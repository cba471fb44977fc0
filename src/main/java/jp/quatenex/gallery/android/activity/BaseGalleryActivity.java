/*
 * Base activity for gallery screens that ties the activity lifecycle to shared image-loading state
 * and offers share and delete actions on the current selection. Content views set through any
 * setContentView overload are tagged with this instance's identity value, so later traversals from
 * the window's decor view can find this activity's own subtree; on stop, ImageViews in that
 * subtree have their bitmaps released. The two downloader-listener beans from the container are
 * pointed at this activity on start and resume. On pause the big-image listener is cleared, and so
 * are the memory cache and the background downloads. Share and delete both work on the container's
 * "selectedItems" bean.
 */
package jp.quatenex.gallery.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.PreferenceUtils;

public abstract class BaseGalleryActivity extends Activity {

    /**
     * Bean container from the singleton accessor; the downloader listeners and the "selectedItems"
     * set are all looked up by name through it.
     */
    BeanContainer container = BeanContainerImpl.instance();
    /**
     * Set false in onResume and true in onPause, so it reflects whether the activity is between
     * those two callbacks.
     */
    boolean paused = false;

    /** activity instance identifier */
    private final int hashCode;
    /** root view marked as {@link #hashCode} */
    private View rootView = null;
    /**
     * Holds the task started by deletePhotos; each confirmed delete replaces it with a new task.
     */
    private ProgressAsyncTask deletePhotosAsynkTask;

    {
        // Captured once per instance so every tag written by setRootViewMark and every comparison
        // in findRootViewMarkTraversal use the same integer.
        hashCode = hashCode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the application-wide context only when none is set yet, so the first gallery
        // activity created supplies it and later ones leave it unchanged.
        if (GalleryApplication.getAppContext() == null) {
            GalleryApplication.init(getApplicationContext());
        }
    }

    @Override
    protected void onStart() {
        // Points both downloader listeners at this activity before the base onStart runs; onResume
        // repeats this because onPause clears the big-image listener's context.
        container.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class)
                .setCurrentContext(this);
        container.getBean("galleryImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        autoReleaseImageViewOnStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        container.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class)
                .setCurrentContext(this);
        container.getBean("galleryImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(this);
    }

    @Override
    protected void onPause() {
        paused = true;

        // The big-image listener refers to no activity while this one is paused.
        container.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(
                null);
        container.getBean("galleryImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(this);

        // Frees in-memory images and stops queued background downloads while the screen is not in
        // the foreground.
        ImageCacheHelper.clearMemoryCache(false);
        ImageCacheHelper.clearBackgroundImageDownload();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // keeps the saved state bundle from being empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Activity getTopParent() {
        // Follows getParent recursively until it reaches an activity with no parent; an activity
        // not embedded in a parent gets itself back.
        return getTopParent(this);
    }

    private Activity getTopParent(Activity activity) {
        return activity.getParent() != null ? getTopParent(activity.getParent()) : activity;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and routes through setContentView(View) so the layout's root
        // view receives the mark.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setRootViewMark(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setRootViewMark(view);
    }

    private void setRootViewMark(View view) {
        // Stores this instance's identity value under the dedicated tag key, which
        // findRootViewMarkTraversal matches against.
        view.setTag(R.id.tag_activity_root_view, hashCode);
    }

    /**
     * Lazily locates and caches the marked view; a null result is not cached, so the search
     * repeats on later calls until the content view exists.
     */
    public View findRootViewMark() {
        if (rootView == null) {
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                rootView = findRootViewMarkTraversal(view);
            }

        }
        return rootView;
    }

    /**
     * Depth-first search for the first view whose tag equals this instance's identity value; an
     * untagged view or one carrying another activity's value is skipped and its children searched,
     * and null comes back when nothing in the subtree matches.
     */
    private View findRootViewMarkTraversal(View view) {
        Integer hashCode = (Integer) view.getTag(R.id.tag_activity_root_view);
        if (hashCode == null || !hashCode.equals(this.hashCode)) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                final int childCount = vg.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    final View child = vg.getChildAt(i);
                    final View find = findRootViewMarkTraversal(child);
                    if (find != null) {
                        view = find;
                        return view;
                    }
                }
            }
            view = null;
        }
        return view;
    }

    /**
     * 
     * @see {@link #explicitBitmapRecycleAll}
     */
    protected void autoReleaseImageViewOnStop() {
        // Bitmaps are released only when the topmost activity is a gallery activity; an activity
        // embedded in another kind of parent keeps its images on stop.
        Activity parent = getTopParent(this);
        if (parent == null || parent instanceof BaseGalleryActivity) {
            explicitBitmapRecycleAll();
        }
    }

    protected void explicitBitmapRecycleAll() {
        // Searches afresh from the decor view instead of using the cached rootView, and releases
        // nothing when no marked view is found.
        View view = getWindow().getDecorView().getRootView();
        if (view != null) {
            view = findRootViewMarkTraversal(view);
        }

        if (view != null) {
            recycleTraversal(view);
        }
    }

    private void recycleTraversal(View view) {
        // ImageViews are treated as leaves; a ViewGroup's children are visited in order, and any
        // other view is ignored.
        if (view instanceof ImageView) {
            ImageCacheHelper.releaseBitmapInImageView((ImageView) view);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = vg.getChildAt(i);
                recycleTraversal(child);
            }
        }
    }

    public void onClickShare(View v) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The MIME type follows the gallery mode; in any other mode no type is set.
        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            shareIntent.setType("image/*");
        }
        else if (PreferenceUtils.getMode() == GalleryMode.VIDEO) {
            shareIntent.setType("video/*");
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        MediaSet selectedItems = container.getBean("selectedItems", MediaSet.class);
        for (MediaItem item : selectedItems.getItems()) {
            Uri uri = Uri.parse(item.mContentUri);
            uris.add(uri);
        }

        // A single item is sent as one stream URI with ACTION_SEND; any other count, including
        // zero, uses ACTION_SEND_MULTIPLE with the whole list.
        if (uris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets the chosen receiving app read the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void onClickDeleteAll(View v) {

        // Deletion runs only from the positive button; the negative button has no listener and
        // just dismisses the dialog.
        AlertDialog builder = new AlertDialog.Builder(this).setMessage(
                getResources().getString(R.string.gallery_alert_delete_all_photos_confirm)).setPositiveButton(
                R.string.gallery_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotos();
                    }
                }).setNegativeButton(R.string.gallery_no, null).show();
    }

    private void deletePhotos() {

        deletePhotosAsynkTask = new ProgressAsyncTask(this, new deletePhotosAsyncTask(), true);
        deletePhotosAsynkTask.execute();
    }

    /**
     * Cancels the given task, ignoring any exception.
     * 
     * @param task
     *            Task to cancel; may be null.
     */
    protected void stopAsyncTaskQuietly(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            try {
                // Passing true allows the task's running thread to be interrupted; cancel has no
                // effect on a task that has already finished.
                task.cancel(true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every selected item through the ContentResolver by its content URI, then empties the
     * selection. On success the activity finishes; on a false result or an exception a
     * temporary-problem toast is shown and the activity stays open.
     */
    private class deletePhotosAsyncTask extends DefaultExtAsyncCommand {
        @Override
        public boolean executeExceptionSafely() {
            MediaSet selectedItems = container.getBean("selectedItems", MediaSet.class);
            ContentResolver cr = getContentResolver();
            for (MediaItem item : selectedItems.getItems()) {
                cr.delete(Uri.parse(item.mContentUri), null, null);
            }

            // This empties the same bean that onClickShare reads, so every reader of
            // "selectedItems" sees an empty selection afterwards.
            selectedItems.clear();

            return selectedItems.getItems().size() == 0;
        }

        @Override
        public void onSucceeded() {
            finish();
        }

        @Override
        public void onFailed() {
            ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
        }
    }

}
