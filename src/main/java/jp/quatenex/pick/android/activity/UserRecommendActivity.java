/*
 * Shows a pull-to-refresh list of recommended users from UserProfileAPI, and tapping a row opens
 * that user's page. loadItem runs at most one ErrorAwareAsyncTask at a time, guarded by the task
 * field. Header refresh, menu refresh and every onResume reload from the start, while footer
 * refresh pages on from the last loaded item. RefreshableListHelper.processNewLoadingType merges
 * each result into currentListContainer, which the adapter reads directly, and each fetched user's
 * thumbnail is queued for background download.
 */
package jp.quatenex.pick.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.UserRecommendAdapter;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class UserRecommendActivity extends BaseActivity {

    /**
     * Area code used both for this screen's analytics events and by the adapter.
     */
    private final String AREA_CODE = "rmu";

    /**
     * Non-null while a load runs. loadItem starts nothing while it is set.
     */
    private HandyAsyncTaskRe task;

    private UserRecommendAdapter adapter;

    /**
     * A single final container shared with the adapter, so loads change what the list shows in
     * place.
     */
    private final ListContainer<UserRecommend> currentListContainer = new ListContainer<UserRecommend>();

    private DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(this) {
        @Override
        public void onHeaderRefresh() {
            // Clears the adapter's fade-in state before reloading from scratch with a zero cursor.
            if (adapter != null) {
                adapter.clearFadeInEffect();
            }
            loadItem(LoadingType.New.HEADER_LOADING, 0, 0, null);
        }

        @Override
        public void onFooterRefresh() {
            int size = currentListContainer.list.size();
            // Takes the last loaded item. The container's last id and this item's userHash, passed
            // in the parameter named lastUserNick, form the paging cursor.
            UserRecommend userRecomment = currentListContainer.list.get(size - 1);

            loadItem(LoadingType.New.FOOTER_LOADING, 0, currentListContainer.getLastId(), userRecomment.userHash);
        }

        @Override
        public void onEmptyList() {
            // Shows the empty-person view when the list has no rows.
            ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON);
        }
    };

    public static void startActivity(Context context) {
        startActivity(context, null);
    }

    /**
     * The skin type may be null, in which case onCreate leaves the title background unchanged.
     */
    public static void startActivity(Context context, String coverSkinType) {
        Intent intent = new Intent(context, UserRecommendActivity.class);
        intent.putExtra("coverSkinType", coverSkinType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recommend_user_main);

        String coverSkinType = getIntent().getStringExtra("coverSkinType");
        if (coverSkinType != null) {
            SkinType.CoverSkin type = SkinType.getCoverSkin(coverSkinType);
            TitleHelper.setTitleBackground(this, type.titleBackGroundResId);
        }

        // Read before initList because the adapter and the thumbnail prefetch both use this size.
        profileThumbnailRawSize = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);

        TitleHelper.setTitleText(this, getResources().getString(R.string.mypage_follow_recommend_user));
        ((ImageView) findViewById(R.id.search_friends)).setVisibility(View.VISIBLE);

        initList();
    }

    @Override
    public void onRefreshByMenu() {

        loadItem(LoadingType.New.HEADER_LOADING, 0, 0, null);
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate, so each return to the screen
        // reloads the first page.
        loadItem(LoadingType.New.HEADER_LOADING, 0, 0, null);
    }

    @Override
    protected void restore() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onClickSearchFriends(View v) {
        NStatHelper.sendEvent(AREA_CODE, "findfriends");
        SearchFriendFragmentActivity.startActivity(this);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts the header rows. For example, with 1 header a click at position 3 is list
            // index 2. Header rows, indexes past the list and FOLDED items open nothing.
            int decreasePosition = listView.getHeaderViewsCount();
            int currentPosition = position - decreasePosition;

            if (currentPosition >= 0) {
                if (currentListContainer.size() > currentPosition) {

                    UserRecommend current = currentListContainer.list.get(currentPosition);

                    Base.LOG.debug("currentPosition = " + currentPosition + ", current.itemType = " + current.itemType);
                    if (current.itemType != ItemType.FOLDED) {
                        MyFrameFragmentActivity.startActivity(UserRecommendActivity.this, current.userHash, current.userNick, current.coverSkinType, current.coverHomeSkinType);
                    }
                }
            }
        }
    };

    protected int profileThumbnailRawSize;

    private void initList() {

        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setDivider(null);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(onItemClickListener);

        currentListContainer.setItemFactory(new ItemFactory.UserRecommendFactory());
        TitleHelper.initListLayout(this, listView);
        // hashCode() serves as the adapter's task id and is the same id used by
        // populateBackgroundImageDownload.
        adapter = new UserRecommendAdapter(this, hashCode(), currentListContainer, profileThumbnailRawSize);
        adapter.setAreaCode(AREA_CODE);
        listView.setAdapter(adapter);
    }

    private void loadItem(final LoadingType.New loadingType, final int size, final long lastScore, final String lastUserNick) {

        if (task == null) {

            // The loading view is shown only when nothing has been loaded yet. The same empty
            // check is passed to the task.
            if (currentListContainer.size() == 0) {
                ExceptionViewHelper.showLoadingView(listView);
            }

            task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {

                ListContainer<UserRecommend> lastListContainer;

                @Override
                public boolean executeExceptionSafely() {

                    UserProfileAPI api = new UserProfileAPI();
                    lastListContainer = api.getRecommendUserList(lastScore, lastUserNick, ListViewHelper.getListItemSize());
                    // Queues thumbnail downloads for the fetched users within the same command
                    // that fetched them.
                    populateBackgroundImageDownload(lastListContainer);
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {

                    // Clears the guard and stops both refresh indicators whether or not the load
                    // succeeded.
                    task = null;
                    listView.onHeaderRefreshComplete();
                    listView.onFooterRefreshComplete();

                    if (result) {
                        // Merges the fetched page into the container according to whether this was
                        // a header or a footer load.
                        RefreshableListHelper.processNewLoadingType(loadingType, listView, currentListContainer, lastListContainer, adapter);
                        adapter.notifyDataSetChanged();
                    }

                    // Receives the exception and whether the list is still empty after every load,
                    // so it can choose which view to show.
                    ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON, e, currentListContainer.size() == 0);
                }
            }, currentListContainer.size() == 0);

            task.execute();
        }
    }

    private void populateBackgroundImageDownload(ListContainer<UserRecommend> fetchedSkinLockList) {

        // Does nothing when no container was fetched. Otherwise each user's thumbnail URL, fitted
        // to profileThumbnailRawSize, is downloaded under this activity's task id.
        if (fetchedSkinLockList != null) {

            int taskId = hashCode();
            for (BaseUser skinLock : fetchedSkinLockList.list) {
                ImageFactory.backgourndDownloadSmall(taskId, skinLock.getInitUserProfileUrlFit(profileThumbnailRawSize), null);
            }
        }
    }
}
