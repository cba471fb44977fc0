/*
 * Shows the picks made on one post and lets the user pick or unpick that post from a bottom
 * toolbar button. Loads are started from onResume, the menu refresh, the list's header and footer
 * refresh, and after each successful pick or unpick. Each load runs through loadItem, which keeps
 * at most one background task alive, fetches a page from PickAPI and merges it into
 * currentListContainer. The adapter shares that container's list, so notifyDataCompleted only has
 * to redraw the list, the title count and the button. The pick and unpick listeners change both
 * currentListContainer and post.pickList before the server replies, then roll back on failure or
 * reload on success.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PickListAdapter;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.api.PickAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.helper.PickHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class PickListActivity extends BaseActivity {
    /**
     * Tag sent with every NStatHelper event from this screen, and also passed to the adapter.
     */
    private static final String AREA_CODE = "pcl";

    /**
     * Its list object is handed to the adapter in initList, so adding or removing items here
     * changes what the list shows after notifyDataSetChanged.
     */
    private final ListContainer<Pick> currentListContainer = new ListContainer<Pick>();

    /**
     * Outcome of the latest load; onBackPressed uses it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    private boolean lastResult = false;

    private Post post;
    
    private ViewGroup bottomToolbarLayout;
    private ViewGroup bottomBtn;
    private TextView bottomBtnText;

    private PickListAdapter adapter;
    /**
     * Non-null while a load is running; loadItem does nothing while it is set, and onResult sets
     * it back to null.
     */
    private HandyAsyncTaskRe task;

    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(this) {
        @Override
        public void onHeaderRefresh() {
            NStatHelper.sendEvent(AREA_CODE, "refresh");
            if(adapter != null)
                adapter.clearFadeInEffect();
            // lastId 0 asks for the list from the top again.
            loadItem(LoadingType.New.HEADER_LOADING, 0, 0);            
        }

        @Override
        public void onFooterRefresh() {
            NStatHelper.sendEvent(AREA_CODE, "viewmore");
            // Passes the id of the last loaded pick so the next page follows it.
            loadItem(LoadingType.New.FOOTER_LOADING, 0, currentListContainer.getLastId());
        }

        @Override
        public void onEmptyList() {
            ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_PICK);
        }
    };

    public static void startActivityForResult(Activity owner, Post post, int requestCode) {
        startActivityForResult(owner, post, requestCode, null);
    }
    
    /**
     * coverSkinType may be null, in which case onCreate keeps the layout's default backgrounds.
     */
    public static void startActivityForResult(Activity owner, Post post, int requestCode, String coverSkinType) {
        Intent i = new Intent(owner, PickListActivity.class);
        i.putExtra("postModel", post);
        i.putExtra("coverSkinType", coverSkinType);
        
        owner.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_list_main);

        Intent intent = getIntent();
        // The post read here is dereferenced by the title, every load and both pick listeners.
        this.post = (Post) intent.getSerializableExtra("postModel");

        bottomToolbarLayout = (ViewGroup) findViewById(R.id.bottom_toolbar_layout);
        bottomBtn = (ViewGroup) findViewById(R.id.bottom_btn);
        bottomBtnText = (TextView) findViewById(R.id.buttom_text);
        
        String coverSkinType = intent.getStringExtra("coverSkinType");
        if (coverSkinType != null) {
            SkinType.CoverSkin coverSkin = SkinType.getCoverSkin(coverSkinType);
            TitleHelper.setTitleBackground(this, coverSkin.titleBackGroundResId);
            bottomToolbarLayout.setBackgroundResource(coverSkin.bgResId);
            
            // The pressed state is added first because a StateListDrawable uses the first matching
            // entry; the empty state array matches any state, so it acts as the fallback.
            StateListDrawable pickBtnBgDrawable = new StateListDrawable();
            pickBtnBgDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources()
                    .getDrawable(coverSkin.buttonPressedResId));
            pickBtnBgDrawable.addState(new int[] {}, getResources().getDrawable(coverSkin.buttonResId));
            
            bottomBtn.setBackgroundDrawable(pickBtnBgDrawable);
        }
        // Shows the count carried in the intent until the first load replaces it with the server
        // total.
        TitleHelper.setTitleText(this, String.valueOf(post.repickCount));
        
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show after onCreate and again whenever the screen returns to the
        // foreground.
        loadItem(LoadingType.New.HEADER_LOADING, 0, 0);
    }

    @Override
    protected void restore() {
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        Intent intent = new Intent();
        intent.putExtra("postId", post.postId);
        // postId is returned in both cases, so the caller can tell which post to refresh.
        if (true == lastResult)
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);

        finish();
    }

    @Override
    public void onRefreshByMenu() {
        loadItem(LoadingType.New.HEADER_LOADING, 0, 0);
    }
    
    
    protected void initList() {
        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setOnRefreshListener(this.onRefreshListener);
        TitleHelper.initListLayout(this, listView);

        // hashCode() is the same group id that populateBackgroundImageDownload uses for its image
        // prefetches.
        adapter = new PickListAdapter(this, hashCode(), currentListContainer.list);
        adapter.setAreaCode(AREA_CODE);
        listView.setAdapter(adapter);
    }

    private void loadItem(final LoadingType.New loadingType, final int position, final long lastId) {
        // A call made while a load is running is dropped, not queued.
        if (null == task) {
            // The full-screen loading view appears only for an empty list, so a refresh leaves the
            // existing items visible.
            if (currentListContainer.size() == 0) {
                ExceptionViewHelper.showLoadingView(listView);
            }

            task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {

                // Filled on the background thread and read in resultSuccess once the result
                // arrives.
                ListContainer<Pick> lastListContainer;

                @Override
                public boolean executeExceptionSafely() {
                    PickAPI pickAPI = new PickAPI();

                    lastListContainer = pickAPI.getPickListWithRecentPost(post.postId, lastId);
                    // Pickability is only refetched for a logged-in user; otherwise post.pickable
                    // keeps its current value.
                    if (LoginFacade.isLogined()) {
                        post.pickable = pickAPI.checkPickable(post.postId);
                    }

                    populateBackgroundImageDownload(lastListContainer);

                    return true;
                }

                @Override
                public void onResult(boolean result, Exception exception) {
                    // Cleared first so that later loadItem calls can start again; both refresh
                    // indicators are stopped, whichever one began the load.
                    task = null;
                    listView.onHeaderRefreshComplete();
                    listView.onFooterRefreshComplete();
                    lastResult = result;

                    if (true == lastResult) {
                        resultSuccess();
                    } else {
                        // For the three post error codes, throwErrorCode takes over and the usual
                        // redraw is skipped.
                        if (true == handleFailure(exception)) {
                            return;
                        }
                    }

                    notifyDataCompleted(exception);
                }

                private void resultSuccess() {
                    // Merges the new page into currentListContainer according to loadingType.
                    RefreshableListHelper.processNewLoadingType(loadingType, listView, currentListContainer, lastListContainer,
                            adapter);

                    // The server total replaces the local count, including any optimistic change
                    // made by the pick listeners.
                    post.repickCount = lastListContainer.totalCount;
                    
                    // The toolbar slides in only the first time a load succeeds; after that it
                    // stays visible.
                    if(bottomToolbarLayout.getVisibility() != View.VISIBLE) {
                        bottomToolbarLayout.setVisibility(View.VISIBLE);
                        bottomToolbarLayout.startAnimation(AnimationUtils.loadAnimation(PickListActivity.this,
                                R.anim.bottom_toolbar_visible));
                    }
                }

                private boolean handleFailure(Exception exception) {
                    boolean throwErr = false;
                    if (exception instanceof InvalidStatusCodeExceptionEx) {
                        InvalidStatusCodeExceptionEx ex = (InvalidStatusCodeExceptionEx) exception;
                        // Any other status code falls through the switch, so false is returned and
                        // notifyDataCompleted shows the error.
                        ErrorCode errorCode = ErrorCode.valueOf(ex.actualCode);
                        switch (errorCode) {
                            case CODE_ACCESS_DENIED_POST:
                                throwErrorCode(post, errorCode);
                                throwErr = true;
                                break;
                            case CODE_BLIND_POST:
                                throwErrorCode(post, errorCode);
                                throwErr = true;
                                break;
                            case CODE_DELETED_POST:
                                throwErrorCode(post, errorCode);
                                throwErr = true;
                                break;
                        }
                    }
                    return throwErr;
                }
            }, currentListContainer.size() > 0);

            // Registered for the same three codes that handleFailure passes to throwErrorCode.
            task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);
            task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
            task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);

            task.execute();
        }
    }

    private void populateBackgroundImageDownload(ListContainer<Pick> container) {
        if (adapter == null || container == null)
            return;

        // The URLs are sized with the adapter's profile and media sizes and use its group id.
        final int profileRawOffset = adapter.getProfileImageRawSize();
        final int mediaOffset = adapter.getMediaImageNearestResize();
        final int groupId = hashCode();

        // Each pick yields its profile image plus up to two recent-post thumbnails; for example,
        // 10 picks with 5 recent posts each start 30 downloads.
        for (Pick pick : container.list) {
            String userProfileUrlFit = pick.getInitUserProfileUrlFit(profileRawOffset);
            ImageFactory.backgourndDownloadSmall(groupId, userProfileUrlFit, null);

            // A pick with no recent-post list gets only its profile image prefetched.
            if (pick.userRecentPosts == null)
                continue;

            final int postDataSize = pick.userRecentPosts.size();

            // prefetch thumbnails of at most two recent posts per user
            for (int index = 0; index < 2 && index < postDataSize; index++) {
                SimplePost p = pick.userRecentPosts.get(index);
                String mediaImageUrlFit = p.getInitMediaThumbnailUrlFit(mediaOffset, mediaOffset);
                ImageFactory.backgourndDownloadSmall(groupId, mediaImageUrlFit, null);
            }
        }
    }

    /**
     * post.pickable selects the action; it is set by checkPickable during loads and flipped by the
     * listeners below.
     */
    public void onClickBottomBtn(View v) {
        NStatHelper.sendEvent(AREA_CODE, "pickbutton");

        if (post.pickable) {
            PickHelper.pickPost(this, post, new PickListener());
        } else {
            PickHelper.unpickPost(this, post, new UnpickListener());
        }
    }
    
    private void pickBtnCountTextView(boolean pickable) {
        // Selected means the post is already picked, which is the opposite of pickable.
        bottomBtn.setSelected(!pickable);

        // The count text is shown only for a positive count; zero or below hides it.
        if(post.repickCount > 0) {
            if(bottomBtnText.getVisibility() != View.VISIBLE)
                bottomBtnText.setVisibility(View.VISIBLE);
            bottomBtnText.setText(String.valueOf(post.repickCount));
        } else {
            if(bottomBtnText.getVisibility() != View.GONE)
                bottomBtnText.setVisibility(View.GONE);
        }
    }

    /**
     * The shared redraw after any change to the list or post, whether from a load or from a pick
     * or unpick.
     */
    private void notifyDataCompleted(Exception e) {
        adapter.notifyDataSetChanged();
        listView.notifyShowListCompleted();
        // The last argument is true only for an empty list.
        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PICK, e, currentListContainer.size() == 0);

        TitleHelper.setTitleText(this, String.valueOf(post.repickCount));
        pickBtnCountTextView(post.pickable);
    }

    /**
     * Optimistic pick: onPrepared inserts a placeholder, and onSuccess swaps it for the server's
     * pick and reloads. onFailed removes the placeholder and restores the count; mockPick carries
     * the placeholder between these calls.
     */
    private final class PickListener implements PickHelper.OnRequest {
        Pick mockPick;

        @Override
        public void onSuccess(Post post, Object response) {
            if (response instanceof Pick) {
                Pick pick = (Pick) response;

                // The real pick replaces the placeholder at the top of both lists, so the screen
                // list and the post model stay in step.
                currentListContainer.list.remove(mockPick); 
                currentListContainer.add(0, pick);
                
                post.pickList.remove(mockPick);
                post.pickList.add(0, pick);

                notifyDataCompleted(null);
            }
            ListContainerSyncManager.updateListContainer(post);
            mockPick = null;
            // The reload brings the list and count back in line with the server.
            loadItem(LoadingType.New.HEADER_LOADING, 0, 0);
        }

        @Override
        public void onPrepared(Post post) {
            PopupAnimationProvider.showPickUp(PickListActivity.this);

            // show a placeholder pick until the server responds
            mockPick = PickHelper.getMockPick(post);
            currentListContainer.add(0, mockPick);
            post.pickList.add(0, mockPick);

            // The change assumes success, for example a count of 4 becomes 5; onFailed undoes it.
            post.pickable = false;
            post.repickCount += 1;
            notifyDataCompleted(null);
        }

        @Override
        public void onFailed(Post post, Object response, Exception exception) {
            // The three post error codes are handed to throwErrorCode and return before the
            // rollback below.
            if (exception instanceof InvalidStatusCodeExceptionEx) {
                InvalidStatusCodeExceptionEx ex = (InvalidStatusCodeExceptionEx) exception;
                ErrorCode errorCode = ErrorCode.valueOf(ex.actualCode);
                switch (errorCode) {
                    case CODE_ACCESS_DENIED_POST:
                        throwErrorCode(post, errorCode);
                        return;
                    case CODE_BLIND_POST:
                    case CODE_DELETED_POST:
                        throwErrorCode(post, errorCode);
                        return;
                }
            }
            // Rollback: the placeholder leaves both lists and the count returns, for example from
            // 5 to 4.
            currentListContainer.list.remove(mockPick);
            post.pickList.remove(mockPick);

            post.pickable = true;
            post.repickCount -= 1;

            mockPick = null;
            notifyDataCompleted(null);
        }
    }

    /**
     * Optimistic unpick that remembers the removed pick and its index in each list, so onFailed
     * can put them back in the same places.
     */
    private final class UnpickListener implements PickHelper.OnRequest {
        int position;
        Pick pick;
        int postPosition;
        Pick postPick;

        @Override
        public void onSuccess(Post post, Object response) {
            ListContainerSyncManager.updateListContainer(post);
            // Clears the saved index and pick before the reload refreshes the list from the
            // server.
            position = -1;
            pick = null;
            loadItem(LoadingType.New.HEADER_LOADING, 0, 0);
        }

        @Override
        public void onPrepared(Post post) {
            PopupAnimationProvider.showPickDown(PickListActivity.this);
            // getPickPosition returns -1 when nothing matches, and then nothing is removed.
            position = PickHelper.getPickPosition(currentListContainer.list);
            if (position != -1) {
                pick = currentListContainer.list.remove(position);
            }

            postPosition = PickHelper.getPickPosition(post);
            if (postPosition != -1) {
                postPick = post.pickList.remove(postPosition);
            }

            post.pickable = true;
            // For example, a count of 5 becomes 4 and the button turns back to pickable.
            post.repickCount -= 1;

            notifyDataCompleted(null);
        }

        @Override
        public void onFailed(Post post, Object response, Exception exception) {
            if (exception instanceof InvalidStatusCodeExceptionEx) {
                InvalidStatusCodeExceptionEx ex = (InvalidStatusCodeExceptionEx) exception;
                ErrorCode errorCode = ErrorCode.valueOf(ex.actualCode);
                switch (errorCode) {
                    case CODE_ACCESS_DENIED_POST:
                        throwErrorCode(post, errorCode);
                        return;
                    case CODE_BLIND_POST:
                    case CODE_DELETED_POST:
                        throwErrorCode(post, errorCode);
                        return;
                }
            }

            // restore the removed picks
            if (position != -1) {
                // A pick removed from index 3 is inserted again at index 3.
                currentListContainer.add(position, pick);
            }
            position = -1;
            pick = null;

            if (postPosition != -1) {
                post.pickList.add(postPosition, postPick);
            }

            post.pickable = false;
            // Undoes the decrement made in onPrepared.
            post.repickCount += 1;

            postPosition = -1;
            postPick = null;

            // The exception is passed on here, so an error view can appear when the list is empty.
            notifyDataCompleted(exception);
        }
    }
}
