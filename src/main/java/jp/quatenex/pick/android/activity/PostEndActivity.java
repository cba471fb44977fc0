/*
 * Shows one post chosen by id and the actions on it. buildIntent packs the post id and display
 * context into extras, onCreate reads them back, and loadPost fetches the post into
 * currentListContainer. The adapter draws from that same list, and the delete and more handlers
 * and onBackPressed read its element 0. The task field keeps loads from overlapping, and
 * lastResult, set by the latest load, picks the result code sent back on back. Adapter callbacks
 * go through onPostListListener to other screens, and onActivityResult passes post-error results
 * further up.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PostListEndAdapter;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

/**
 * A post's detail: the post itself (PostListEndAdapter, row by row as in the lists) followed by
 * the author's recent posts as a grid, with a pick / comment / delete / more toolbar at the
 * bottom. The post is loaded from the server by id on every resume.
 */
public class PostEndActivity extends BaseActivity {
    /**
     * Area label sent with every NStatHelper event from this screen and handed to the adapter.
     */
    private static final String AREA_CODE = "pst";

    /**
     * Extra keys written by buildIntent and read back in onCreate; the two must use the same keys.
     */
    private static final String EXTRA_POST_ID = "postId";
    private static final String EXTRA_USER_NICK = "usernick";
    private static final String EXTRA_USER_HASH = "userhash";
    private static final String EXTRA_COVER_SKIN_TYPE = "coverSkinType";
    private static final String EXTRA_TAG = "tagModel";
    private static final String EXTRA_LIST_TYPE = "listType";

    /**
     * Holds at most one post, because loadPost clears it before adding. It is final because the
     * adapter is given its inner list directly, so it must be changed in place, never replaced.
     */
    private final ListContainer<Post> currentListContainer = new ListContainer<Post>();

    private long postId;
    private String userNick;
    /** The user whose pick list the post was opened from, or null. */
    private String pickerUserHash;
    /**
     * Used only in onCreate to pick the title mode: the mode counts as tagged only when the tag is
     * non-null and its tagId is positive.
     */
    private Tag tag;
    /**
     * Passed to the adapter and to PostEndActivity screens opened from here, so the list context
     * carries forward.
     */
    private ListType listType;
    private SkinType.CoverSkin coverSkin;

    private ViewGroup toolbarLayout;
    private PostListEndAdapter adapter;
    /**
     * Non-null while a load is running; loadPost returns early then, and onResult sets it back to
     * null.
     */
    private HandyAsyncTaskRe task;
    /**
     * Outcome of the most recent load. If the screen closes before any load succeeds,
     * onBackPressed reports RESULT_CANCELED.
     */
    private boolean lastResult = false;

    /**
     * Launch without a result and without a picker hash.
     */
    public static void startActivity(Activity owner, long postId, String userNick, String coverSkinType, Tag tag, ListType listType) {
        owner.startActivity(buildIntent(owner, postId, userNick, null, coverSkinType, tag, listType));
    }

    /**
     * Same as the next overload with a null user hash, so the post is fetched without a picker
     * context.
     */
    public static void startActivityForResult(Activity owner, long postId, int requestCode, String userNick, String coverSkinType, Tag tag, ListType listType) {
        owner.startActivityForResult(buildIntent(owner, postId, userNick, null, coverSkinType, tag, listType), requestCode);
    }

    public static void startActivityForResult(Activity owner, long postId, int requestCode, String userNick, String userHash, String coverSkinType, Tag tag, ListType listType) {
        owner.startActivityForResult(buildIntent(owner, postId, userNick, userHash, coverSkinType, tag, listType), requestCode);
    }

    /**
     * Null strings, tag and listType are stored as they are; onCreate copes with each being
     * absent.
     */
    private static Intent buildIntent(Activity owner, long postId, String userNick, String userHash, String coverSkinType, Tag tag, ListType listType) {
        Intent intent = new Intent(owner, PostEndActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        intent.putExtra(EXTRA_USER_NICK, userNick);
        intent.putExtra(EXTRA_USER_HASH, userHash);
        intent.putExtra(EXTRA_COVER_SKIN_TYPE, coverSkinType);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_LIST_TYPE, listType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_end_main);

        Intent intent = getIntent();
        // A missing id reads as 0 and is passed to getPost unchanged.
        postId = intent.getLongExtra(EXTRA_POST_ID, 0);
        userNick = intent.getStringExtra(EXTRA_USER_NICK);
        pickerUserHash = intent.getStringExtra(EXTRA_USER_HASH);
        // The instanceof checks turn a missing or wrong-typed extra into null instead of a
        // ClassCastException.
        Serializable tagObj = intent.getSerializableExtra(EXTRA_TAG);
        tag = (tagObj instanceof Tag) ? (Tag) tagObj : null;
        Serializable listTypeObj = intent.getSerializableExtra(EXTRA_LIST_TYPE);
        listType = (listTypeObj instanceof ListType) ? (ListType) listTypeObj : null;

        String coverSkinType = intent.getStringExtra(EXTRA_COVER_SKIN_TYPE);
        // Without a skin string, the skin at index 0 is used for the adapter, but the title
        // background is left as the layout has it.
        coverSkin = (coverSkinType != null) ? SkinType.getCoverSkin(coverSkinType) : SkinType.getCoverSkin(0);
        if (coverSkinType != null) {
            TitleHelper.setTitleBackground(this, coverSkin.titleBackGroundResId);
        }
        // The nick may be absent at launch; it is replaced by the post's own nick once the load
        // succeeds.
        TitleHelper.setTitleText(this, (userNick != null) ? userNick : "");
        // For example, a tag with tagId 0 gives false here, the same as no tag.
        TitleHelper.switchPostEndTitleMode(this, false, tag != null && tag.tagId > 0);

        // Looked up before initList because the adapter constructor takes the toolbar.
        toolbarLayout = (ViewGroup) findViewById(R.id.bottom_toolbar_layout);
        initList();
    }

    private void initList() {
        // Uses the inherited listView field; this list has no pull refresh, and reloads come from
        // resume or the menu.
        listView = RefreshableListHelper.getNonRefreshableListView(this);
        TitleHelper.initListLayout(this, listView);

        // The adapter gets currentListContainer.list itself, so changes show after
        // notifyDataSetChanged.
        adapter = new PostListEndAdapter(this, hashCode(), listView, currentListContainer.list, toolbarLayout,
                AREA_CODE, coverSkin, listType, pickerUserHash);
        adapter.setOnPostListListener(onPostListListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means that returning from the modify, comment or
        // pick screens fetches the post again.
        loadPost();
    }

    @Override
    protected void restore() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefreshByMenu() {
        loadPost();
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        // postId is always returned; the post model only once one has been loaded.
        Intent intent = new Intent();
        intent.putExtra("postId", postId);
        if (currentListContainer.size() > 0) {
            intent.putExtra("postModel", currentListContainer.get(0));
        }
        setResult(lastResult ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    /**
     * One load at a time; a call while one is running is dropped. Blind, deleted and
     * access-denied posts close the screen with the error code (throwErrorCode).
     */
    private void loadPost() {
        // A call during a running load is ignored, not queued.
        if (task != null) {
            return;
        }
        // The loading view appears only on the first load; during a reload the current post stays
        // on screen.
        if (currentListContainer.size() == 0) {
            ExceptionViewHelper.showLoadingView(listView);
        }
        // The trailing flag is true when a post is already shown.
        task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            private Post post;

            @Override
            public boolean executeExceptionSafely() {
                post = new PostAPI().getPost(postId, pickerUserHash);
                // A null post makes the result false even when no exception was thrown.
                return post != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Cleared first, so the next resume or refresh can load again even when this
                // result closes the screen.
                task = null;
                lastResult = result;
                if (result) {
                    // Replace rather than append, so index 0 is always the latest post.
                    currentListContainer.clear();
                    currentListContainer.add(post);
                    userNick = post.userNick;
                    TitleHelper.setTitleText(PostEndActivity.this, userNick);
                    // the delete button is for the author only
                    findViewById(R.id.delete_btn).setVisibility(
                            LoginFacade.isLoginedUser(post.userHash) ? View.VISIBLE : View.GONE);
                    toolbarLayout.setVisibility(View.VISIBLE);
                } else if (exception instanceof InvalidStatusCodeExceptionEx) {
                    // Only the three post-state codes below leave the screen; any other code falls
                    // through to the error view.
                    ErrorCode errorCode = ErrorCode.valueOf(((InvalidStatusCodeExceptionEx) exception).actualCode);
                    switch (errorCode) {
                    case CODE_ACCESS_DENIED_POST:
                    case CODE_BLIND_POST:
                    case CODE_DELETED_POST:
                        // The load produced no post, so throwErrorCode gets a Post that carries
                        // only the id.
                        Post errorPost = new Post();
                        errorPost.postId = postId;
                        throwErrorCode(errorPost, errorCode);
                        // Returning skips the list update and the error view.
                        return;
                    default:
                        break;
                    }
                }
                // Reached on success and on every other failure. showError's last argument is true
                // only when nothing is displayed, so a failed reload keeps the old post visible.
                adapter.notifyDataSetChanged();
                listView.notifyShowListCompleted();
                ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_POST, exception,
                        currentListContainer.size() == 0);
            }
        }, currentListContainer.size() > 0);
        // The codes registered with addAlwaysHideErrorCode are the three that onResult handles by
        // closing the screen.
        task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);
        task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
        task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);
        task.execute();
    }

    /** Deletes the author's own post and closes the screen. */
    public void onClickDeleteBtn(View v) {
        // There is nothing to delete before the first load succeeds.
        if (currentListContainer.size() == 0) {
            return;
        }
        NStatHelper.sendEvent(AREA_CODE, "delete");
        // Final so the background command can capture it.
        final Post post = currentListContainer.get(0);
        new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                // deletePost's boolean becomes the task result.
                return new PostAPI().deletePost(post.postId);
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // On failure nothing happens here, and the screen stays open.
                if (result) {
                    ignoreErrorCode(post.postId, jp.quatenex.pick.android.model.type.StatusType.DELETE);
                }
            }
        }).execute();
    }

    /** The author modifies the post; anyone else reports it. */
    public void onClickMoreBtn(View v) {
        // Same guard as delete: no post, no action.
        if (currentListContainer.size() == 0) {
            return;
        }
        Post post = currentListContainer.get(0);
        // The author check compares the post's userHash with the logged-in user. The modify result
        // comes back under REQ_CODE_MODIFY.
        if (LoginFacade.isLoginedUser(post.userHash)) {
            NStatHelper.sendEvent(AREA_CODE, "modify");
            Intent intent = new Intent(this, PostCommitActivity.class);
            intent.putExtra(PostCommitActivity.PARAM_POST_MODE, PostCommitActivity.PostMode.MODIFY);
            intent.putExtra("postModel", post);
            startActivityForResult(intent, Base.REQ_CODE_MODIFY);
            return;
        }
        NStatHelper.sendEvent(AREA_CODE, "report");
        ReportFormActivity.startActivity(this, post);
    }

    private final PostListHelper.OnPostListListener onPostListListener = new PostListHelper.OnPostListListener() {
        @Override
        public void startPostEndActivity(Searchable searchable) {
            // A nested post keeps this screen's nick and listType but gets a null hash, skin and
            // tag, so it uses skin 0 and untagged title mode.
            PostEndActivity.startActivityForResult(PostEndActivity.this, searchable.getKey(), Base.REQ_CODE_POST_END, userNick,
                    null, null, listType);
        }

        @Override
        public void startFeedbackActivity(Post post) {
            FeedbackListActivity.startActivityForResult(PostEndActivity.this, post, Base.REQ_CODE_FEEDBACK, post.coverSkinType);
        }

        @Override
        public void startPickActivity(Post post) {
            PickListActivity.startActivityForResult(PostEndActivity.this, post, Base.REQ_CODE_PICK, post.coverSkinType);
        }

        @Override
        public void changePickCount(Post post) {
            // Hands the changed post to ListContainerSyncManager, then redraws this list.
            ListContainerSyncManager.updateListContainer(post);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPostError(Post post, ErrorCode errorCode) {
            // Both must be non-null; otherwise the error is dropped.
            if (post != null && errorCode != null) {
                throwErrorCode(post, errorCode);
            }
        }

        @Override
        public void startMyFrameFragmentActivity(String userHash, String userNick, String coverSkinType, String homeSkinType) {
            // The user's own profile opens on the photo tab and reports back under
            // REQ_CODE_PROFILE; any other user's profile opens without a result.
            if (userHash != null && userHash.equals(UserProfileHelper.getUserHash())) {
                MyFrameFragmentActivity.startActivityForResult(PostEndActivity.this, Base.REQ_CODE_PROFILE, userHash, userNick,
                        MyFrameFragmentActivity.TabType.PHOTO, coverSkinType, homeSkinType);
            } else {
                MyFrameFragmentActivity.startActivity(PostEndActivity.this, userHash, userNick, coverSkinType, homeSkinType);
            }
        }

        @Override
        public void needLogin() {
            DialogHelper.showDialog(PostEndActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        }

        // Does nothing on this screen.
        @Override
        public void removePick(Post post, int position) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the modified post goes to the lists behind; onResume reloads this screen
        if (requestCode == Base.REQ_CODE_MODIFY && resultCode == RESULT_OK && data != null) {
            // The cast expects a Post under "postModel"; a missing extra passes null to the sync
            // manager.
            ListContainerSyncManager.updateListContainer((Post) data.getSerializableExtra("postModel"));
        }
        // a comment or pick screen that found the post gone closes this one too
        if (resultCode == Base.RESULT_POST_ERROR && data != null) {
            // Forwards the same data, so the error reaches whichever screen opened this one.
            setResult(Base.RESULT_POST_ERROR, data);
            finish();
        }
    }
}
