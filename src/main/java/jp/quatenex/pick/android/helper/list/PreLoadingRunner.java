/*
 * Prefetches images for the posts just outside the visible rows of a ListView so they are already
 * fetched when the user scrolls to them. start() first runs memoryLoading on the calling thread,
 * which loads images into ImageViews parented by a FrameLayout that is never placed on screen. It
 * then schedules preDownloadRunnable 500 ms later on the list view, and that runnable starts a
 * background task that queues downloads for posts below the last visible row and above the first.
 * Every request carries groupId, which stop() and the background task use to discard queued
 * downloads. Adapter positions map to post indices by dividing by the adapter's view type count.
 */
package jp.quatenex.pick.android.helper.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.redefinition.AsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.NetworkUtils;
import jp.quatenex.pick.android.util.StringUtils;

public final class PreLoadingRunner {
    /**
     * Shared logger; the constructor logs toString() and start()/stop() log the instance hash so
     * separate runners can be told apart.
     */
    public static final LogObject LOG = new LogObject("PreLoadingRunner");

    /**
     * With this limit at zero the four memory-load view collections start empty and the loops in
     * the constructor and memoryLoading run no iterations. memoryLoading then only queues the
     * picker profile downloads for the last visible post.
     */
    @Deprecated
    private static final int MAX_MEMORY_LOADING_LIMIT = 0;
    /**
     * Upper bound on preLoadingCount, however many rows fit in the scaled height below.
     */
    private static final int MAX_PRELOADING_LIMIT = 5;
    /**
     * Multiplied by DeviceUtils.getWidth() / 320 in the constructor and divided by the post row
     * height to get preLoadingCount.
     */
    private static final float MAX_PRELOADING_LIMIT_HEIGHT = 1333.33f;

    /**
     * Delay in milliseconds before preDownloadRunnable runs; start() removes any pending run
     * first, so calls closer together than this collapse into one download pass.
     */
    private static final int PRELOADING_INTERVAL = 500;

    private final Context context;
    /**
     * Tag passed with every ImageFactory request so this runner's queued downloads can be
     * discarded together.
     */
    private final int groupId;

    private final ListView listView;
    private final ArrayAdapter<Post> adapter;
    /**
     * Read once from the adapter; every conversion between adapter positions and post indices uses
     * this value, so it must not change while the runner is used.
     */
    private final int viewTypeCount;
    /**
     * Width at index 0 and height at index 1 of a post image. The constructor reads index 1
     * unconditionally, so this array must be non-null with at least two entries even though later
     * code checks it for null.
     */
    private final int[] postItemSize;
    /**
     * Same layout as postItemSize but for the latest-post thumbnails; when null, the thumbnails
     * are skipped in memoryLoading and in the top-down pass.
     */
    private final int[] simplePostItemSize;
    /**
     * How many posts each background pass covers in each direction, computed once in the
     * constructor.
     */
    private final int preLoadingCount;
    private final int profileImageRawSize;
    private final ImageView[] forwardMemoryLoadImageViews;
    /**
     * Grows lazily in memoryLoading: index n is reused for the nth latest post of each loaded
     * item, and a new view is appended and parented to dummyViewGroup only when a post has more
     * latest posts than any earlier one.
     */
    private final List<ImageView> forwardSimpleItemMemoryLoadImageViewList = new ArrayList<ImageView>();
    private final ImageView[] backwardMemoryLoadImageViews;
    private final List<ImageView> backwardSimpleItemMemoryLoadImageViewList = new ArrayList<ImageView>();
    /**
     * One listener instance is shared by every memory load this runner starts.
     */
    private OnFactoryListener.SimpleOnImageLoadListener preMemoryloadListener;
    /**
     * Plain FrameLayout that only serves as the parent of the memory-load ImageViews.
     */
    private final ViewGroup dummyViewGroup;

    public PreLoadingRunner(
            Context context,
            int groupId,
            ListView listView,
            ArrayAdapter<Post> adapter,
            int[] postItemSize,
            int[] simplePostItemSize) {

        this.context = context;
        this.groupId = groupId;

        this.listView = listView;
        this.adapter = adapter;
        this.viewTypeCount = adapter.getViewTypeCount();
        this.postItemSize = postItemSize;
        this.simplePostItemSize = simplePostItemSize;

        // Built with zero sizes and marked as not managed by an adapter view before any load can
        // use it.
        preMemoryloadListener = new OnFactoryListener.SimpleOnImageLoadListener(0, 0);
        preMemoryloadListener.setManagedAdapterView(false);

        dummyViewGroup = new FrameLayout(context);

        forwardMemoryLoadImageViews = new ImageView[MAX_MEMORY_LOADING_LIMIT];
        for (int i = 0; i < MAX_MEMORY_LOADING_LIMIT; i++) {
            forwardMemoryLoadImageViews[i] = new ImageView(context);
            dummyViewGroup.addView(forwardMemoryLoadImageViews[i]);

            ImageView simpleItemImageView = new ImageView(context);
            forwardSimpleItemMemoryLoadImageViewList.add(simpleItemImageView);
            dummyViewGroup.addView(simpleItemImageView);
        }

        backwardMemoryLoadImageViews = new ImageView[MAX_MEMORY_LOADING_LIMIT];
        for (int i = 0; i < MAX_MEMORY_LOADING_LIMIT; i++) {
            backwardMemoryLoadImageViews[i] = new ImageView(context);
            dummyViewGroup.addView(backwardMemoryLoadImageViews[i]);

            ImageView simpleItemImageView = new ImageView(context);
            forwardSimpleItemMemoryLoadImageViewList.add(simpleItemImageView);
            dummyViewGroup.addView(simpleItemImageView);
        }

        // Example: a width of 720 gives ratio 2.25 and a height limit of 3000; with a row height
        // of 600 that is 5 rows, capped at 5, and with a row height of 1000 it is 3.
        float ratio = DeviceUtils.getWidth() / 320.0f;
        float preLoadingLimitHeight = MAX_PRELOADING_LIMIT_HEIGHT * ratio;
        int postItemHeight = postItemSize[1];
        // A zero row height does not throw here: the float division yields Infinity, the cast
        // gives Integer.MAX_VALUE, and the min returns 5.
        preLoadingCount = Math.min((int) (preLoadingLimitHeight / postItemHeight), MAX_PRELOADING_LIMIT);

        // Pixel size used to request user profile images for posts and pickers.
        profileImageRawSize = context.getResources().getDimensionPixelSize(R.dimen.post_list_profile_width);

        LOG.debug(toString());
    }

    public void start() {
        LOG.debug(String.format("PreLoadingRunner(%d).start()", hashCode()));

        // Runs synchronously on the caller's thread before the delayed background pass is
        // scheduled.
        memoryLoading();
        // Dropping the pending runnable keeps at most one delayed pass queued per runner.
        listView.removeCallbacks(preDownloadRunnable);
        listView.postDelayed(preDownloadRunnable, PRELOADING_INTERVAL);
    }

    public void stop() {
        LOG.debug(String.format("PreLoadingRunner(%d).stop()", hashCode()));
        // Only discards downloads already queued under groupId; a run of preDownloadRunnable still
        // pending from start() is not removed here.
        ImageFactory.discardBackgroundDownload(groupId);
    }

    /**
     * Works outward from the visible rows: first the posts after the last visible child, then
     * those before the first, using the position stored in each child's R.id.tag_position tag. Any
     * exception, such as a tag that is not an Integer or a post with a null latestPostList, is
     * printed and ends the rest of the pass.
     */
    protected void memoryLoading() {
        try {
            // Number of posts, not adapter rows; for example 10 rows with 2 view types give 5
            // posts.
            int listCount = adapter.getCount() / viewTypeCount;
            // getChildAt returns null when the list has no children, which skips this half.
            View view = listView.getChildAt(listView.getChildCount() - 1);
            if (view != null) {
                Object tagObject = view.getTag(R.id.tag_position);
                if (tagObject != null) {
                    int position = (Integer) tagObject;
                    // Example with 2 view types: tag position 7 gives post 3, whose first adapter
                    // row is 6.
                    int listPosition = position / viewTypeCount;

                    if (listPosition >= 0 && listPosition < listCount) {
                        int correctPosition = listPosition * viewTypeCount;
                        Post post = adapter.getItem(correctPosition);
                        // The post of the last visible row gets its picker profile images queued
                        // even though it is already on screen.
                        backgroundDownloadPicker(post);
                    }

                    listPosition++; // next to last item position

                    for (int i = 0; i < MAX_MEMORY_LOADING_LIMIT; i++) {
                        int memoryLoadingPosition = listPosition + i;
                        // Stops at the end of the list rather than skipping ahead, so fewer than
                        // the limit may be loaded.
                        if (memoryLoadingPosition < 0 || memoryLoadingPosition >= listCount) {
                            break;
                        }

                        int correctPosition = memoryLoadingPosition * viewTypeCount;
                        Post post = adapter.getItem(correctPosition);
                        if (postItemSize != null) {
                            // Post images after the last visible row go into the backward array,
                            // indexed by distance from that row.
                            runMemoryLoading(post, backwardMemoryLoadImageViews[i]);
                        }

                        if (simplePostItemSize != null) {
                            int simpleItemImageViewSize = backwardSimpleItemMemoryLoadImageViewList.size();
                            int latestPostListSize = post.latestPostList.size();
                            for (int index = 0; index < latestPostListSize; index++) {
                                SimplePost simplePost = post.latestPostList.get(index);
                                ImageView imageView;
                                // Reuses the view at this index from earlier calls and creates one
                                // only when the list is too short.
                                if (index < simpleItemImageViewSize) {
                                    imageView = backwardSimpleItemMemoryLoadImageViewList.get(index);
                                } else {
                                    imageView = new ImageView(context);
                                    backwardSimpleItemMemoryLoadImageViewList.add(imageView);
                                    dummyViewGroup.addView(imageView);
                                }
                                runMemoryLoading(simplePost, imageView);
                            }
                        }
                    }
                }
            }

            view = listView.getChildAt(0);
            if (view != null) {
                Object tagObject = view.getTag(R.id.tag_position);
                if (tagObject != null) {
                    int position = (Integer) tagObject;
                    int listPosition = position / viewTypeCount;

                    // Moves to the post just above the first visible row; from post 0 this becomes
                    // -1 and the loop below stops at once.
                    listPosition--; // before first item position

                    for (int i = 0; i < MAX_MEMORY_LOADING_LIMIT; i++) {
                        int memoryLoadingPosition = listPosition - i;
                        if (memoryLoadingPosition < 0 || memoryLoadingPosition >= listCount) {
                            break;
                        }

                        int correctPosition = memoryLoadingPosition * viewTypeCount;
                        Post post = adapter.getItem(correctPosition);
                        if (postItemSize != null) {
                            // Posts above the first visible row go into the forward array, indexed
                            // by distance from that row.
                            runMemoryLoading(post, forwardMemoryLoadImageViews[i]);
                        }

                        if (simplePostItemSize != null) {
                            int simpleItemImageViewSize = forwardSimpleItemMemoryLoadImageViewList.size();
                            int latestPostListSize = post.latestPostList.size();
                            for (int index = 0; index < latestPostListSize; index++) {
                                SimplePost simplePost = post.latestPostList.get(index);
                                ImageView imageView;
                                if (index < simpleItemImageViewSize) {
                                    imageView = forwardSimpleItemMemoryLoadImageViewList.get(index);
                                } else {
                                    imageView = new ImageView(context);
                                    forwardSimpleItemMemoryLoadImageViewList.add(imageView);
                                    dummyViewGroup.addView(imageView);
                                }
                                runMemoryLoading(simplePost, imageView);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only GENERAL posts with a post type and media are loaded; IMAGE posts use the fitted media
     * URL and MOVIE posts the video thumbnail, both sized by postItemSize. Pickers are queued
     * whether or not a URL was found.
     */
    private void runMemoryLoading(Post post, ImageView memoryLoadImageView) {
        if (post == null) {
            return;
        }
        if (post.itemType == ItemType.GENERAL && post.postType != null && post.media != null) {
            String imageUrl = null;
            switch (post.postType) {
                case IMAGE:
                    imageUrl = post.media.getInitMediaUrlFit(postItemSize[0], postItemSize[1]);
                    break;
                case MOVIE:
                    imageUrl = post.media.getInitVideoThumbnailUrl(postItemSize[0], postItemSize[1]);
                    break;
                default:
                    break;
            }

            if (StringUtils.isNotBlank(imageUrl)) {
                ImageFactory.loadImageBig(groupId, imageUrl, memoryLoadImageView, preMemoryloadListener);
            }

            backgroundDownloadPicker(post);
        }
    }

    /**
     * Thumbnail counterpart for a latest post, using simplePostItemSize and the small loader; no
     * picker downloads are made here.
     */
    private void runMemoryLoading(SimplePost simplePost, ImageView memoryLoadImageView) {
        if (simplePost == null) {
            return;
        }
        if (simplePost.itemType == ItemType.GENERAL && simplePost.postType != null) {
            String imageUrl = null;
            switch (simplePost.postType) {
                case IMAGE:
                    imageUrl = simplePost.getInitMediaUrlFit(simplePostItemSize[0], simplePostItemSize[1]);
                    break;
                case MOVIE:
                    imageUrl = simplePost.getInitMediaThumbnailUrlFit(simplePostItemSize[0], simplePostItemSize[1]);
                    break;
                default:
                    break;
            }

            if (StringUtils.isNotBlank(imageUrl)) {
                ImageFactory.loadImageSmall(groupId, imageUrl, memoryLoadImageView, preMemoryloadListener);
            }
        }
    }

    /**
     * Queues profile images for at most the first 8 pickers of a post; a post with 12 pickers gets
     * 8 downloads, one with 3 gets 3.
     */
    private void backgroundDownloadPicker(Post post) {
        if (post != null && post.pickList != null && !post.pickList.isEmpty()) {
            int pickerCount = Math.min(post.pickList.size(), 8);
            for (int i = 0; i < pickerCount; i++) {
                Pick pick = post.pickList.get(i);
                ImageFactory.backgourndDownloadSmall(groupId, pick.getInitUserProfileUrlFit(profileImageRawSize), null);
            }
        }
    }

    /**
     * Posted to the list view by start(); each run builds and executes a fresh background task, so
     * nothing is shared between runs except this runner's fields.
     */
    private final Runnable preDownloadRunnable = new Runnable() {

        @Override
        public void run() {
            AsyncTaskRe<Void, Void, Void> preDownloadTask = new AsyncTaskRe<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // remove all the previous tasks.
                        ImageFactory.discardBackgroundDownload(groupId);

                        // Read inside the task, so it reflects the adapter at the time the task
                        // runs rather than when start() was called.
                        int listCount = adapter.getCount() / viewTypeCount;

                        /*************************************
                         *      |    Loading item   |        *
                         *      |      index 2      |        *
                         *      ============================ *
                         *  |         |/////////////|  |     *
                         *  | index 3 |/////////////|  |     *
                         *  |         |/////////////|  |     *
                         *  |         |/////////////|  |     *
                         * Preloading |/////////////| startPosition - 1 param
                         *  |         |/////////////|  |     *
                         *  |         |/////////////|  |     *
                         *  |         |/////////////|  |     *
                         *  |         ===============  |     *
                         *  |            | Loading item   |  *
                         *  |            | index 4        |  *
                         *  V            .Ó`´ó..´ó..´ó..'` V  *
                         */

                        // TODO int top, bottom 모두 top down 방식으로 고려하면 두번 호출할 필요가 없다.
                        // Do top down
                        {
                            int startPositionLoadingItem = 0;
                            // The last visible child marks where the top-down pass begins: the
                            // post just below it.
                            View view = listView.getChildAt(listView.getChildCount() - 1); // loading item
                            if (view != null) {
                                Object tagObject = view.getTag(R.id.tag_position);
                                if (tagObject != null) {
                                    int position = (Integer) tagObject;
                                    startPositionLoadingItem = position / viewTypeCount;
                                    // Example with 2 view types: tag position 8 gives post 4, so
                                    // downloading starts at post 5.
                                    startPositionLoadingItem++;

                                    runPredownloadTopDown(startPositionLoadingItem, listCount);
                                }
                            }
                        }

                        {
                            // Do bottom up
                            int startPositionLoadingItem = 0;
                            // The first visible child marks where the bottom-up pass begins: the
                            // post just above it.
                            View view = listView.getChildAt(0);
                            if (view != null) {
                                Object tagObject = view.getTag(R.id.tag_position);
                                if (tagObject != null) {
                                    int position = (Integer) tagObject;
                                    startPositionLoadingItem = position / viewTypeCount;
                                    startPositionLoadingItem--;

                                    runPredownloadBottomUp(startPositionLoadingItem, listCount);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                private void runPredownloadTopDown(int topListPosition, int count) {
                    // Posts left below the start; for example 20 posts starting at 15 leave 5,
                    // then capped by getPreDownloadingSize. A start at or past the end gives zero
                    // or less and the loop does not run.
                    int moreItemCount = count - topListPosition;

                    // Use the PRELOADING item count
                    int limitCount = getPreDownloadingSize();
                    moreItemCount = moreItemCount > limitCount ? limitCount : moreItemCount;

                    // The items by the loading item to be downloaded
                    for (int index = 0; index < moreItemCount; index++) {
                        // listPosition is the actual index of the ListFeed(not array index)
                        int listPosition = topListPosition + index;
                        // Breaks instead of continuing, since later indices only move further from
                        // the valid range.
                        if (listPosition < 0 || count < listPosition) {
                            break;
                        }

                        int correctPosition = listPosition * viewTypeCount;
                        Post post = adapter.getItem(correctPosition);

                        if (postItemSize != null) {
                            // Passes the post on; runPreDownloading skips it unless it is a
                            // GENERAL post with a post type and media.
                            runPreDownloading(post);
                        }

                        if (simplePostItemSize != null) {
                            // Iterates latestPostList directly, so a null list throws and is
                            // caught by doInBackground, ending the pass.
                            for (SimplePost simplePost : post.latestPostList) {
                                runPreDownloading(simplePost);
                            }
                        }
                    }
                }

                private void runPredownloadBottomUp(int bottomListPosition, int count) {
                    // The start index doubles as the count of posts to walk upward; for example
                    // starting at 10 with a limit of 5 visits posts 10, 9, 8, 7 and 6.
                    int moreItemCount = bottomListPosition;

                    // Use the PRELOADING item count
                    int limitCount = getPreDownloadingSize();
                    moreItemCount = moreItemCount > limitCount ? limitCount : moreItemCount;

                    // The items by the loading item to be downloaded
                    for (int index = 0; index < moreItemCount; index++) {
                        // listPosition is the actual index of the ListFeed(not array index)
                        int listPosition = bottomListPosition - index;
                        if (listPosition < 0 || count < listPosition) {
                            break;
                        }

                        int correctPosition = listPosition * viewTypeCount;
                        Post post = adapter.getItem(correctPosition);

                        if (postItemSize != null) {
                            runPreDownloading(post);
                        }

                        // Runs even when simplePostItemSize is null; runPreDownloading(SimplePost)
                        // then returns without downloading.
                        for (SimplePost simplePost : post.latestPostList) {
                            runPreDownloading(simplePost);
                        }
                    }
                }

                // Queues, in order, the main image or video thumbnail at postItemSize, the
                // author's profile image at profileImageRawSize and the picker profiles. All three
                // are background downloads rather than loads into views.
                private void runPreDownloading(Post post) {
                    if (post == null) {
                        return;
                    }

                    if (post.itemType == ItemType.GENERAL && post.postType != null && post.media != null && postItemSize != null && postItemSize.length >= 2) {
                        String imageUrl = null;
                        switch (post.postType) {
                            case IMAGE:
                                imageUrl = post.media.getInitMediaUrlFit(postItemSize[0], postItemSize[1]);
                                break;
                            case MOVIE:
                                imageUrl = post.media.getInitVideoThumbnailUrl(postItemSize[0], postItemSize[1]);
                                break;
                            default:
                                break;
                        }

                        if (StringUtils.isNotBlank(imageUrl)) {
                            ImageFactory.backgroundDownloadBig(groupId, imageUrl, null);
                        }

                        String profileImageUrl = post.getInitUserProfileUrlFit(profileImageRawSize);
                        if (StringUtils.isNotBlank(profileImageUrl)) {
                            ImageFactory.backgourndDownloadSmall(groupId, profileImageUrl, null);
                        }

                        backgroundDownloadPicker(post);
                    }
                }

                // Queues one small background download per latest post of type IMAGE or MOVIE;
                // other types and non-GENERAL items produce nothing.
                private void runPreDownloading(SimplePost simplePost) {
                    if (simplePost == null) {
                        return;
                    }

                    if (simplePost.itemType == ItemType.GENERAL && simplePost.postType != null && simplePostItemSize != null && simplePostItemSize.length >= 2) {
                        String imageUrl = null;
                        switch (simplePost.postType) {
                            case IMAGE:
                                imageUrl = simplePost.getInitMediaUrlFit(simplePostItemSize[0], simplePostItemSize[1]);
                                break;
                            case MOVIE:
                                imageUrl = simplePost.getInitMediaThumbnailUrlFit(simplePostItemSize[0], simplePostItemSize[1]);
                                break;
                            default:
                                break;
                        }

                        if (StringUtils.isNotBlank(imageUrl)) {
                            ImageFactory.backgourndDownloadSmall(groupId, imageUrl, null);
                        }
                    }
                }

                // Off Wi-Fi the count is halved with integer division, so 5 becomes 2 and 3
                // becomes 1; a count of 0 or 1 is used as is.
                private int getPreDownloadingSize() {
                    if (NetworkUtils.isWifiNetwork() == false && preLoadingCount >= 2) {
                        // is mobile network and preloadingCount is valid
                        return preLoadingCount / 2;
                    } else {
                        return preLoadingCount;
                    }
                }
            };

            // A new task is created on each run because each task instance is executed once here.
            preDownloadTask.execute();
        }
    };

    /**
     * Logged by the constructor; lists the view type count, the computed preLoadingCount and both
     * size arrays.
     */
    @Override
    public String toString() {
        return "PreLoadingRunner [context=" + context + ", listView=" + listView + ", adapter=" + adapter
                + ", viewTypeCount=" + viewTypeCount + ", preLoadingCount=" + preLoadingCount
                + ", postItemSize=" + Arrays.toString(postItemSize) + ", simplePostItemSize="
                + Arrays.toString(simplePostItemSize) + "]";
    }
}
