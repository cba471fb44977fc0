/*
 * Shows a selectable list of users fetched from UserProfileAPI.getPointed, with an optional cache
 * layer in front of the network. onInitialize builds the list and adapter, then starts a database
 * task that fills the list from the cache and a network load whose background work blocks on a
 * one-shot latch until the cache step has finished. Because of that latch, the network result is
 * merged into the shared listContainer only after any cached items have been applied. Fresh
 * non-empty results set the modified flag, and onStop writes a truncated copy back to the cache.
 * When the owning activity implements UserSelectable, it supplies the selected-user list and
 * tracks whether the selection changed, which drives the enabled state and label of the title add
 * button.
 */
package jp.quatenex.pick.android.fragment.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.ArrayAdapterEx;
import jp.quatenex.pick.android.adapter.UserSelectAdapter;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Subclasses adjust behaviour through the protected hooks (layout, cache support, select-count
 * support, follow flag, sort and limit callbacks) rather than by replacing the loading flow.
 */
public class PointedRecentlyUserFragment extends BaseFragment {

    /**
     * The adapter is built over this container's list, so it is the single store that both the
     * cache task and the network task write into, and that the adapter displays.
     */
    protected final ListContainer<GraphUser> listContainer = new ListContainer<GraphUser>();
    protected UserSelectAdapter adapter;
    /**
     * Non-null while a network load is running; loadItem ignores new requests until onResult sets
     * it back to null.
     */
    protected HandyAsyncTaskRe task;

    /**
     * Read from the "listType" argument; it supplies the default cache key prefix and the
     * follow-list check.
     */
    private ListType listType;

    protected String userHash;
    /**
     * Built by initCache and used for both cache reads and writes; it stays null when
     * isSupportCache returns false.
     */
    private String cacheKey;

    private Button userAddButton;
    /**
     * The owner's own list reference, handed to the adapter, so checking users in the adapter and
     * the owner's selection refer to one list.
     */
    protected List<GraphUser> selectUserList;

    // Released once the cached list has been loaded (or caching is skipped)
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Event area name sent with NStatHelper events and passed to the adapter.
     */
    protected String areaCode = "cmr_usr";

    /**
     * Set when a network load returns at least one item; storeCache rewrites a non-empty list only
     * while this is true, then clears it.
     */
    protected boolean modified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        Bundle args = getArguments();
        initArgs(args);

        // Read here so that initCache, which runs later in onInitialize, can append it to the
        // cache key.
        this.userHash = UserProfileHelper.getUserHash();
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        initUI();
        // The factory is set before any load, and storeCache copies it into the container it
        // caches.
        listContainer.setItemFactory(new ItemFactory.GraphUserFactory());

        boolean cacheable = isSupportCache();
        if (cacheable) {
            // Must run before loadItemInCachePriority, which reads cacheKey.
            initCache();
        }

        // The adapter has to exist before either load starts, because both of their completion
        // paths call adapter.notifyDataSetChanged.
        initList();

        if (cacheable) {
            loadItemInCachePriority();
        } else {
            // Without a cache step nothing else would release the latch, and the network task's
            // background work would wait on it forever.
            latch.countDown();
        }

        // Starts alongside the cache task; its result is applied only after the latch opens.
        loadEntire();
    }

    @Override
    public void onResume() {
        super.onResume();
        TitleHelper.initListLayout(getActivity(), listView);
    }

    @Override
    public void onSelected(SelectedType selectedType) {
        // Reloads every time the fragment is selected; the call is dropped if a load is already in
        // flight.
        loadEntire();
    }

    @Override
    public void onStop() {
        // Written on stop so that the next onInitialize can show the list before the network
        // answers.
        if (isSupportCache()) {
            storeCache();
        }
        super.onStop();
    }

    private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {

        // Login refresh and activity results need no handling in this list.
        @Override
        public void onRefreshWhenLoginSucceeded() {

        }

        @Override
        public void onRefreshByMenu() {
            // Same reload as a pulled header refresh, but without sending the "refresh" event.
            loadHeaderRefresh();
        }

        @Override
        public void onBackPressed() {
            NStatHelper.sendEvent(areaCode, "backbutton");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    };

    @Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return activityCallbackListener;
    }

    @Override
    protected void restore() {
        // Redraws the rows from the existing data without reloading anything.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected int getLayoutResId() {
        return R.layout.post_my_list;
    }

    /**
     * Blocks the calling thread until the cached list has been applied or skipped; it is called
     * from the network command's background work.
     */
    protected void awaitCachePriority() {
        LatchHelper.awaitSafely(latch);
    }

    protected void initArgs(Bundle args) {
        // With null args, listType stays null, so isFollowListType returns false.
        if (args != null) {
            listType = (ListType) args.getSerializable("listType");
        }
    }

    protected void initUI() {
        FragmentActivity activity = getActivity();
        // The button is looked up only when the activity is present and select counts are
        // supported; it starts disabled and is enabled later by onChangeSelectCountForAddButton.
        if (activity != null && isSupportSelectCount()) {
            userAddButton = (Button) activity.findViewById(R.id.title_add_button);
            userAddButton.setEnabled(false);
        }
    }

    protected boolean isSupportSelectCount() {
        return true;
    }

    protected boolean isSupportCache() {
        return true;
    }

    /**
     * Example: if getCacheKeyPrefix returns "P" and userHash is "u1", the key is "select_P_u1";
     * with an empty hash it is "select_P_".
     */
    private void initCache() {
        StringBuilder sb = new StringBuilder();
        sb.append("select_").append(getCacheKeyPrefix()).append("_");
        if (!StringUtils.isEmpty(userHash)) {
            sb.append(userHash);
        }
        cacheKey = sb.toString();
    }

    protected String getCacheKeyPrefix() {
        return listType.toString();
    }

    private void initList() {
        listView = RefreshableListHelper.getRefreshableListView(this);
        // The loading footer is shown only while the list is being wired up and is hidden at the
        // end of this method.
        listView.showLoadingFooterView();
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setDivider(null);

        adapter = new UserSelectAdapter(getActivity(), hashCode(), listContainer.list, getSupplyAdapter());

        final FragmentActivity owner = getActivity();

        // Only a UserSelectable owner gets the selection list and the event listener; with any
        // other owner, check-count changes never reach the add button.
        if (owner instanceof UserSelectable) {
            final UserSelectable userSelectable = (UserSelectable) owner;
            handleUserSelectable(userSelectable, adapter);
            adapter.setEventListener(adapterEventListener);
        }

        adapter.setAreaCode(areaCode);
        handleAdapter(adapter);
        listView.setAdapter(adapter);
        listView.hideLoadingFooterView();
    }

    /**
     * Subclasses can override this to share the selection in a different way; the default passes
     * the owner's list reference directly to the adapter.
     */
    protected void handleUserSelectable(final UserSelectable userSelectable, final UserSelectAdapter adapter) {
        selectUserList = userSelectable.getSelectUserList();
        adapter.setSelectUserList(selectUserList);
    }

    protected void handleAdapter(UserSelectAdapter adapter) {
    }

    protected ArrayAdapterEx.SupplyAdapter<GraphUser> getSupplyAdapter() {
        return null;
    }

    protected boolean isSupportSetFollowFlag() {
        return false;
    }

    /**
     * True only for the two follow list types; a null listType yields false.
     */
    protected boolean isFollowListType() {
        return listType != null && (listType == ListType.MY_FOLLOWING || listType == ListType.MY_FOLLOWER);
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The count, first visible position and top offset are captured before toggling,
            // because toggling can change the number of adapter rows.
            final int beforeAdapterCount = adapter.getCount();
            final int topViewPosition = listView.getFirstVisiblePositionWithoutOverHeader();
            final int yAxis = getTopYAxis();

            boolean isChecked = adapter.isChecked(view);
            // A checked row is always unchecked, while an unchecked row is checked only if the
            // adapter reports it as checkable.
            if (isChecked) {
                // 삭제
                adapter.setChecked(view, false);
            } else if (adapter.isCheckable(view)) {
                adapter.setChecked(view, true);
            }

            boolean isSetFollowFlag = isSupportSetFollowFlag();
            // Runs only when a subclass enables it, and marks the row as followed exactly for the
            // follow list types.
            if (isSetFollowFlag) {
                boolean followUser = isFollowListType();
                if (followUser) {
                    adapter.setFollowFlag(view, true);
                } else {
                    adapter.setFollowFlag(view, false);
                }
            }

            adapter.notifyDataSetChanged();

            // Keep the visible position when the item count changes
            final int afterAdapterCount = adapter.getCount();
            // Example: with 10 rows before and 11 after, and a top position of 4, the list scrolls
            // to position 5 at the same y offset, so the same row stays in place.
            if (beforeAdapterCount != afterAdapterCount) {
                listView.setSelectionFromTop(afterAdapterCount - beforeAdapterCount + topViewPosition, yAxis);
            }
        }

        // Returns the pixel top of the first visible child, or 0 when the list has no children.
        private int getTopYAxis() {
            final View topView = listView.getChildAt(0);
            return topView != null ? topView.getTop() : 0;
        }

    };

    /**
     * A pulled header refresh sends a "refresh" event before reloading; footer refresh delegates
     * to loadFooterRefresh.
     */
    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {

        @Override
        public void onHeaderRefresh() {
            NStatHelper.sendEvent(areaCode, "refresh");
            loadHeaderRefresh();
        }

        @Override
        public void onFooterRefresh() {
            loadFooterRefresh();
        }

        @Override
        public void onEmptyList() {
        }
    };

    private void storeCache() {
        // A non-empty list is written only when a fresh load changed it, while an empty list is
        // always queued, replacing any earlier cache entry.
        if (listContainer.size() > 0) {
            if (modified) {
                // Truncation is applied to this copy so that the rows still on screen keep their
                // full length.
                final ListContainer<GraphUser> container = new ListContainer<GraphUser>();
                container.itemsPerRow = listContainer.itemsPerRow;
                container.hasNext = listContainer.hasNext;
                container.totalCount = listContainer.totalCount;
                container.itemFactory = listContainer.itemFactory;
                container.list.addAll(listContainer.list);
                getCacheProxy().putInQueue(CacheProxy.Category.GRAPH_USER_LIST, cacheKey,
                        ListContainerSyncManager.truncateListAndModifyFoldedCount(container));
                modified = false;
            }
        } else {
            getCacheProxy().putInQueue(CacheProxy.Category.GRAPH_USER_LIST, cacheKey, listContainer);
        }
    }

    private void loadItemInCachePriority() {
        // executeDbWork succeeds only for a non-empty cached container. Both onSucceeded and
        // onFailed must count the latch down, or the network task would never return.
        DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
            ListContainer<GraphUser> cachedListContainer;

            @Override
            protected boolean executeDbWork() {
                cachedListContainer = loadUserItemInCachePriority();
                return cachedListContainer != null && cachedListContainer.size() > 0;
            }

            @Override
            protected void onSucceeded() {
                setUserItemInCachePriority(cachedListContainer);
                adapter.notifyDataSetChanged();
                listView.notifyShowListCompleted();
                // Called after the cached rows are in place, so the empty view is shown only if
                // the list is still empty.
                loadedInCachePriority();
                // Released last so that the network result cannot be merged before the cached
                // items have been copied in.
                latch.countDown();
            }

            @Override
            protected void onFailed() {
                adapter.notifyDataSetChanged();
                listView.notifyShowListCompleted();
                latch.countDown();
            }

            

            private ListContainer<GraphUser> loadUserItemInCachePriority() {
                return (ListContainer<GraphUser>) getCacheProxy().getFromCache(CacheProxy.Category.GRAPH_USER_LIST,
                        cacheKey);
            }

            private void setUserItemInCachePriority(ListContainer<GraphUser> pCachedListContainer) {
                // Repeats the success check so the shared container is left untouched when the
                // cache is empty.
                if (pCachedListContainer != null && pCachedListContainer.size() > 0) {
                    listContainer.copy(pCachedListContainer);
                    listView.setLoadingFooterView(listContainer.hasNext);
                }
            }
        };
        dbTask.execute();
    }

    protected void loadedInCachePriority() {
        ExceptionViewHelper
                .showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON, new String[] { getString(R.string.select_recently_no_data) },
                        null, null, listContainer.size() == 0, true);
    }

    protected void loadEntire() {
        loadItem(LoadingType.ENTIRE_LOADING);
    }

    /**
     * Fade-in effects are cleared before a manual refresh reloads the list.
     */
    protected void loadHeaderRefresh() {
        if (adapter != null) {
            adapter.clearFadeInEffect();
        }
        loadItem(LoadingType.REFRESH_LOADING);
    }

    /**
     * Does nothing in this class, so a footer refresh loads no further pages here.
     */
    protected void loadFooterRefresh() {
    }

    private void loadItem(final LoadingType loadingType) {
        if (task == null) {

            // The full loading view appears only when no rows are shown yet, for example when the
            // cache was empty.
            if (listContainer.size() == 0) {
                ExceptionViewHelper.showLoadingView(listView);
            }

            task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

                ListContainer<GraphUser> lastListContainer;

                @Override
                public boolean executeExceptionSafely() {
                    // The latch is awaited in finally, so even if the API call throws, the outcome
                    // is reported only after the cache step has completed.
                    try {
                        final UserProfileAPI api = new UserProfileAPI();
                        lastListContainer = api.getPointed();
                    } finally {
                        awaitCachePriority();
                    }
                    // Any non-null container counts as success, including an empty one.
                    return lastListContainer != null;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    // Cleared before the isAdded check, so later loads are allowed even if this
                    // result arrives after the fragment has been detached.
                    task = null;
                    // Views are touched only while the fragment is still attached.
                    if (PointedRecentlyUserFragment.this.isAdded()) {

                        // Stops the refresh indicator that matches the load type; ENTIRE_LOADING
                        // falls into the default branch and stops both indicators.
                        switch (loadingType) {
                        case REFRESH_LOADING:
                        case AUTO_LOADING:
                            listView.onHeaderRefreshComplete();
                            break;
                        case MORE_LOADING:
                            listView.onFooterRefreshComplete();
                            break;
                        default:
                            listView.onHeaderRefreshComplete();
                            listView.onFooterRefreshComplete();
                            break;
                        }

                        if (result) {
                            // An empty response does not mark the list for rewriting in onStop.
                            if (lastListContainer.size() > 0) {
                                modified = true;
                            }
                            RefreshableListHelper.reflectResult(loadingType, listView, listContainer, lastListContainer,
                                    null, 0);
                        } else {
                            switch (loadingType) {
                            case REFRESH_LOADING:
                                // On a refresh that reports no change, the existing list is kept,
                                // and refreshRegion(0) is applied to it.
                                if (e instanceof NotModifiedException)
                                    listContainer.refreshRegion(0);
                                break;
                            default:
                                break;
                            }
                        }

                        adapter.notifyDataSetChanged();
                        listView.notifyShowListCompleted();
                        // Shows the error for e if there is one, or the empty-person view when the
                        // list ended up empty.
                        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON,
                                new String[] { getString(R.string.select_recently_no_data) }, null, e,
                                listContainer.size() == 0, true);
                    }
                }
            }, listContainer.size() > 0);
            task.execute();
        }
    }

    protected void onClickSortType(View button) {
    }

    protected boolean isSupportLimitedSize() {
        return true;
    }

    private final UserSelectAdapter.EventListener adapterEventListener = new UserSelectAdapter.EventListener() {
        // Each event is forwarded to an overridable method of the fragment, so subclasses can
        // change the reaction without replacing the listener.
        @Override
        public void onClickSortType(View button) {
            PointedRecentlyUserFragment.this.onClickSortType(button);
        }

        @Override
        public boolean isSupportLimitedSize() {
            return PointedRecentlyUserFragment.this.isSupportLimitedSize();
        }

        @Override
        public void onChangeSelectCount(int selectCount) {
            // The hook is always called, but the add button is updated only when select counts are
            // supported.
            PointedRecentlyUserFragment.this.onChangeSelectCount(selectCount);

            if (PointedRecentlyUserFragment.this.isSupportSelectCount()) {
                PointedRecentlyUserFragment.this.onChangeSelectCountForAddButton(selectCount);
            }
        }

        @Override
        public void onLimitedSizeClicked(int limitedSize) {
            PointedRecentlyUserFragment.this.onLimitedSizeClicked(limitedSize);
        }

        @Override
        public void onBlockUserClicked(GraphUser blockUser) {
            PointedRecentlyUserFragment.this.onBlockUserClicked(blockUser);
        }

        @Override
        public void onHandleChecked(GraphUser graphUser) {
            final Activity activity = getActivity();
            if (activity instanceof UserSelectable) {
                UserSelectable userSelectable = (UserSelectable) activity;

                // The owner is marked as modified on the first check it handles; later checks
                // leave the flag as it is.
                if (!userSelectable.isModified()) {
                    userSelectable.setModified(true);
                }
            }
        }
    };

    protected void onChangeSelectCount(int selectCount) {
    }

    /**
     * Example: with 3 users selected, the label is the save text followed by " (3)"; with 0 users
     * it is the save text alone.
     */
    private void onChangeSelectCountForAddButton(int selectCount) {
        if (userAddButton != null) {
            final FragmentActivity owner = getActivity();
            if (owner instanceof UserSelectable) {
                UserSelectable userSelectable = (UserSelectable) owner;
                boolean selectedFlag = selectCount > 0;

                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(getString(R.string.setting_write_profile_save));

                if (selectedFlag) {
                    titleBuilder.append(" (").append(selectCount).append(")");

                }
                userAddButton.setText(titleBuilder.toString());
                boolean alreadyMidified = userAddButton.isEnabled();
                // The button is only ever enabled here, never disabled, so once the owner reports
                // a modification it stays enabled.
                if (!alreadyMidified) {
                    userAddButton.setEnabled(userSelectable.isModified());
                    userAddButton.requestLayout();
                }
            }
        }
    }

    protected void onLimitedSizeClicked(int limitedSize) {
        // The limit is formatted with Locale.US so that digits are the same in every locale.
        ToastUx.show(String.format(Locale.US, getString(R.string.user_select_limit), limitedSize));
    }

    protected void onBlockUserClicked(GraphUser blockUser) {
        new AlertDialogFragment.Builder(getActivity()).setMessage(
                String.format(Locale.US, getResources().getString(R.string.user_block_pointed), blockUser.userNick,
                        blockUser.userNick)).setSimplePositiveButton().show();
    }

}
