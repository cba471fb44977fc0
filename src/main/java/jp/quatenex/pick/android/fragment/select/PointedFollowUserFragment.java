/*
 * Shows a sortable, searchable list of the users that userHash follows or is followed by, fetched
 * page by page from UserProfileAPI. Every load path (selection, header refresh, footer "more",
 * search, sort change, search cancel) builds a sort parameter map and passes it to loadItem.
 * loadItem runs one background task at a time and merges each result into listContainer.
 * supplyAdapter then rebuilds the single sort-header row. The chosen sort order is stored in
 * preferences separately for each follow type, so initArgs must set followType before
 * getPreferenceKey or getSortableTitleRes run.
 */
package jp.quatenex.pick.android.fragment.select;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.ArrayAdapterEx;
import jp.quatenex.pick.android.adapter.UserSelectAdapter;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Adds follow-list loading, paging and sort selection on top of the search-friend screen, reusing
 * its listView, adapter, task, listContainer and areaCode.
 */
public class PointedFollowUserFragment extends PointedSearchFriendFragment {

    /**
     * Decides which API call loadItem makes and which area code and empty message apply; it is set
     * only from saved state in initArgs.
     */
    protected FollowFragment.FollowType followType;

    /**
     * Search term of the last successful load, copied from the request's "query" entry in
     * onResult. When it is non-blank, refresh and "more" loads keep the search and the empty view
     * shows the search message.
     */
    protected String searchedUserNick;

    /**
     * Current sort order; it is restored from preferences in initArgs and replaced only through
     * setSortTypeTextView.
     */
    protected SortableHelper.SortType sortType;

    /**
     * Text for the EMPTY_FOLLOW view; it stays unset when followType is neither FOLLOWING nor
     * FOLLOWER.
     */
    private String followEmptyMessage;

    /**
     * Cancel control for the search box; it is shown after a successful search load and hidden
     * when clicked.
     */
    protected TextView editCancel;

    /**
     * Instead of listing the loaded users, notifyDataSetChanged resets graphUserExList to at most
     * one SORTABLE header row, and getItem and getCount read that list.
     */
    private final ArrayAdapterEx.SupplyAdapter<GraphUser> supplyAdapter = new ArrayAdapterEx.SupplyAdapter<GraphUser>() {

        @Override
        public void notifyDataSetChanged() {

            // Clearing first keeps repeated notifications from stacking header rows.
            if (!graphUserExList.isEmpty()) {
                graphUserExList.clear();
            }

            if (listContainer.size() != 0) {
                int[] titleRes = getSortableTitleRes();
                // The header needs exactly three ids. For FOLLOWING, {following, -1, -1} yields
                // one SORTABLE row titled with the following string.
                if (titleRes != null && titleRes.length == 3) {
                    graphUserExList.add(new UserSelectAdapter.GraphUserEx((GraphUser) null,
                            UserSelectAdapter.RowType.SORTABLE,
                            titleRes[0], titleRes[1], titleRes[2]));
                }
            }
        }

        @Override
        public GraphUser getItem(int position) {
            return graphUserExList.get(position);
        }

        @Override
        public int getCount() {
            return graphUserExList.size();
        }

    };

    /**
     * Reloads the whole list from position 0 with the current sort, keeping any remembered search
     * term.
     */
    @Override
    public void onSelected(BaseFragment.SelectedType selectType) {

        Map<String, String> param = null;

        // A blank nick selects the sort-only parameter overload; otherwise the term goes in as the
        // query.
        if (StringUtils.isBlank(searchedUserNick)) {
            param = SortableHelper.getSortParam(sortType, null);
        } else {
            param = SortableHelper.getSortParam(sortType, searchedUserNick, null);
        }
        loadItem(LoadingType.ENTIRE_LOADING, 0, param);
    }

    @Override
    protected void initArgs(final Bundle savedInstanceState) {
        super.initArgs(savedInstanceState);
        // Follow type, area code, empty message and sort order are restored only when saved state
        // exists.
        if (savedInstanceState != null) {

            // Subclasses returning false skip the follow-type switch, and the switch leaves
            // areaCode and followEmptyMessage unchanged.
            if (isSupportFollowType()) {
                followType = (FollowFragment.FollowType) savedInstanceState
                        .getSerializable("type");
                switch (followType) {
                    case FOLLOWING:
                        this.areaCode = "usr_flw";
                        followEmptyMessage = getString(R.string.exception_no_following);
                        break;
                    case FOLLOWER:
                        this.areaCode = "usr_flr";
                        followEmptyMessage = getString(R.string.exception_no_follower);
                        break;
                    default:
                        break;
                }
            }

            // This read uses getPreferenceKey, which reads followType, so it has to come after the
            // switch above.
            final int sortTypeIndex = loadSortTypeOnPreference();
            this.sortType = SortableHelper.SortType.get(sortTypeIndex);
        }
    }

    protected boolean isSupportFollowType() {
        return true;
    }

    /**
     * Reads the int stored in the "sortType" preferences under the per-type key and falls back to
     * the FOLLOW index when nothing is stored.
     */
    private int loadSortTypeOnPreference() {
        return PreferencesUtils.getValue(getActivity(), "sortType", getPreferenceKey(), getDefaultSortTypeIndex());
    }

    /**
     * Gives each follow type its own key; FOLLOWING gives "pointed_FOLLOWING", so both lists
     * remember their sort independently.
     */
    protected String getPreferenceKey() {
        return "pointed_" + followType.name();
    }

    protected int getDefaultSortTypeIndex() {
        return SortableHelper.SortType.FOLLOW.index;
    }

    /**
     * Pushes the restored sort order to the adapter once the parent has created it.
     */
    @Override
    public void onInitialize() {
        super.onInitialize();
        if (adapter != null) {
            adapter.setSortableType(sortType);
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        setEditTextHint(R.string.select_filtering_user);

        // The cancel view is looked up in the activity's layout, not in this fragment's view.
        editCancel = (TextView) getActivity().findViewById(R.id.search_cancel);
        editCancel.setOnClickListener(onClickEditCancel);
    }

    @Override
    protected boolean isSupportCache() {
        return true;
    }

    @Override
    protected boolean isSupportSetFollowFlag() {
        return true;
    }

    @Override
    protected boolean isSupportStoreSearchUserNick() {
        return false;
    }

    @Override
    protected void handleAdapter(UserSelectAdapter adapter) {
    }

    @Override
    protected ArrayAdapterEx.SupplyAdapter<GraphUser> getSupplyAdapter() {
        return supplyAdapter;
    }

    /**
     * Shows the empty-follow view, with the flag telling whether the container currently holds no
     * users.
     */
    @Override
    protected void loadedInCachePriority() {
        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_FOLLOW,
                new CharSequence[] {
                        followEmptyMessage
                }, null, null, this.listContainer.size() == 0, true);
    }

    /**
     * Clears the search box and the remembered nick, then loads the first page sorted without a
     * query.
     */
    @Override
    protected void loadEntire() {
        setEditText(null);
        searchedUserNick = null;
        loadItem(LoadingType.ENTIRE_LOADING, 0, SortableHelper.getSortParam(sortType, null));
    }

    /**
     * Logs the refresh, drops fade-in effects, then reloads from the top with REFRESH_LOADING
     * while keeping the current search.
     */
    @Override
    protected void loadHeaderRefresh() {

        NStatHelper.sendEvent(areaCode, "refresh");
        if (adapter != null) {
            adapter.clearFadeInEffect();
        }
        Map<String, String> param = null;

        if (StringUtils.isBlank(searchedUserNick)) {
            param = SortableHelper.getSortParam(sortType, null);
        }
        else {
            param = SortableHelper.getSortParam(sortType, searchedUserNick, null);
        }
        loadItem(LoadingType.REFRESH_LOADING, 0, param);
    }

    /**
     * Requests the next page using the last loaded user as a cursor. getCompareParam adds
     * parameters derived from that user to the sort parameters, so the server continues after it.
     * With an empty list, or a null last entry, nothing is requested.
     */
    @Override
    protected void loadFooterRefresh() {
        NStatHelper.sendEvent(areaCode, "viewmore");
        List<GraphUser> graphUserList = listContainer.list;
        if (!graphUserList.isEmpty()) {

            final GraphUser lastGraphUser = graphUserList.get(graphUserList.size() - 1);
            if (lastGraphUser != null) {
                Map<String, String> param = null;

                if (StringUtils.isBlank(searchedUserNick)) {
                    param = SortableHelper.getSortParam(sortType, null);
                }
                else {
                    param = SortableHelper.getSortParam(sortType, searchedUserNick, null);
                }
                param = SortableHelper.getCompareParam(sortType, lastGraphUser, param);
                loadItem(LoadingType.MORE_LOADING, 0, param);
            }

        }
    }

    /**
     * The query is used as typed; searchedUserNick changes only if this load succeeds.
     */
    @Override
    protected void loadSearchUser(String query) {

        final Map<String, String> param = SortableHelper.getSortParam(sortType, query, null);

        loadItem(LoadingType.ENTIRE_LOADING, 0, param);
    }

    /**
     * Calls arriving while task is non-null are ignored. onResult clears task so the next load can
     * start.
     */
    private void loadItem(final LoadingType loadingType, final int position,
            final Map<String, String> param) {

        if (task == null) {

            // The full loading view appears only when nothing is shown yet; otherwise the existing
            // rows stay visible.
            if (listContainer.size() == 0) {
                ExceptionViewHelper.showLoadingView(listView);
            }

            task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

                ListContainer<GraphUser> lastListContainer;

                @Override
                public boolean executeExceptionSafely() {
                    // The page size comes from ListViewHelper and is sent with every request.
                    int listSize = ListViewHelper.getListItemSize();

                    final UserProfileAPI api = new UserProfileAPI();
                    try {
                        // For any other follow type no request is made, lastListContainer stays
                        // null, and the result is false.
                        switch (followType) {
                            case FOLLOWING:
                                lastListContainer = api.getFolloweeList(userHash, param,
                                        listSize);
                                break;
                            case FOLLOWER:
                                lastListContainer = api.getFollowerList(userHash, param,
                                        listSize);
                                break;
                            default:
                                break;
                        }
                    }
                    finally {
                        // The finally block makes awaitCachePriority run even when the API call
                        // throws.
                        awaitCachePriority();
                    }

                    // Success means the API returned a container, which may still be empty.
                    return lastListContainer != null;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    // task is cleared before the isAdded check, so loading is not blocked after
                    // the fragment detaches.
                    task = null;
                    // If the fragment is detached, no views are touched.
                    if (!isAdded()) {
                        return;
                    }

                    // Only the indicator for this kind of load is stopped; ENTIRE_LOADING falls to
                    // the default and stops both.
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
                        // A search term is remembered only after its results arrive, so a failed
                        // search leaves the previous term in effect.
                        searchedUserNick = param.get("query");
                        if (StringUtils.isNotBlank(searchedUserNick)) {
                            TransitionHelper.setVisibility(editCancel, View.VISIBLE, null);
                        }

                        // modified is set only when the page actually brought users.
                        if (lastListContainer.size() > 0) {
                            modified = true;
                        }

                        // Merges the page into listContainer according to the loading type;
                        // position is always 0 from every caller in this class.
                        RefreshableListHelper.reflectResult(loadingType, listView,
                                listContainer,
                                lastListContainer, null, position);
                    } else {

                        // A NotModifiedException on a pull refresh keeps the existing data and
                        // only refreshes the region at position.
                        switch (loadingType) {
                            case REFRESH_LOADING:
                                if (e instanceof NotModifiedException) {
                                    listContainer.refreshRegion(position);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // The notification runs after both branches, so supplyAdapter adds or drops
                    // the header to match the container.
                    adapter.notifyDataSetChanged();

                    listView.notifyShowListCompleted();

                    // With an active search, the nick is filled into the no-search message format;
                    // otherwise the follow-specific message is used. In both cases the flag passes
                    // whether the container is empty.
                    if (StringUtils.isNotBlank(searchedUserNick)) {
                        String emptyMessage = MessageFormat.format(
                                getString(R.string.exception_no_search), searchedUserNick);
                        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_SEARCH,
                                new CharSequence[] {
                                        emptyMessage
                                }, null, e, listContainer.size() == 0 ? true : false,
                                true);

                    }
                    else {
                        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_FOLLOW,
                                new CharSequence[] {
                                        followEmptyMessage
                                }, null, e, listContainer.size() == 0 ? true : false,
                                true);
                    }
                }

            }, listContainer.size() > 0);
            task.execute();
        }
    }

    /**
     * Builds the dialog labels from the text ids and preselects the option matching the current
     * sort.
     */
    @Override
    protected void onClickSortType(View v) {
        int[] sortTypes = getSortTypeTextResId();
        final int[] sortTypeIndexs = getSortTypeIndex();
        String[] sortTypeList = new String[sortTypes.length];

        for (int i = 0; i < sortTypeList.length; i++) {
            sortTypeList[i] = getString(sortTypes[i]);
        }

        // If the current sort's text is not among the options, the first option is preselected.
        int index = 0;

        for (int i = 0; i < sortTypes.length; i++) {
            if (sortTypes[i] == sortType.textResId) {
                index = i;
                break;
            }
        }

        NStatHelper.sendEvent(areaCode, "sortingoption");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(sortTypeList, index, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked position maps through the parallel index array; picking the third
                // option yields FOLLOW's index.
                int sortTypeIndex = sortTypeIndexs[which];
                final SortableHelper.SortType targetSortType = SortableHelper.SortType.get(sortTypeIndex);
                setSortTypeTextView(targetSortType);
                DialogHelper.dismissSafe(dialog);
            }
        }).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    /**
     * Must stay in the same order and length as getSortTypeIndex, because the dialog position
     * indexes both arrays.
     */
    protected int[] getSortTypeTextResId() {

        return new int[] {
                SortableHelper.SortType.ALPHABET.textResId,
                SortableHelper.SortType.UPDATE.textResId,
                SortableHelper.SortType.FOLLOW.textResId
        };
    }

    protected int[] getSortTypeIndex() {
        return new int[] {
                SortableHelper.SortType.ALPHABET.index,
                SortableHelper.SortType.UPDATE.index,
                SortableHelper.SortType.FOLLOW.index
        };
    }

    /**
     * Choosing the current order does nothing. Otherwise the new order is applied to the adapter,
     * saved under the per-type key, and used to reload: a blank search box triggers loadEntire,
     * otherwise the box text is searched.
     */
    private void setSortTypeTextView(final SortableHelper.SortType targetSortType) {
        if (sortType != targetSortType) {
            sortType = targetSortType;
            if (adapter != null) {
                adapter.setSortableType(targetSortType);
            }

            PreferencesUtils.setValue(getActivity(), "sortType", getPreferenceKey(),
                    targetSortType.index);

            String query = getEditText();

            if (StringUtils.isBlank(query)) {
                loadEntire();
            }
            else {
                loadSearchUser(query);
            }
        }
    }

    /**
     * Only the first id names a title; the -1 entries fill the three-element shape that
     * supplyAdapter requires.
     */
    protected int[] getSortableTitleRes() {
        int[] titleRes = null;
        switch (followType) {
            case FOLLOWING:
                titleRes = new int[] {
                        R.string.following, -1, -1
                };
                break;
            case FOLLOWER:
                titleRes = new int[] {
                        R.string.follower, -1, -1
                };
                break;
            default:
                titleRes = new int[] {
                        -1, -1, -1
                };
                break;
        }
        return titleRes;
    }

    /**
     * Clears the search and reloads everything, then hides the cancel view and scrolls the list to
     * the top once the hide transition ends.
     */
    private final View.OnClickListener onClickEditCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadEntire();
            TransitionHelper.setVisibility(editCancel, View.GONE,
                    new TransitionHelper.TransitionHelperListener() {

                @Override
                public void endTransition(View view) {
                    listView.setSmoothSelectionTop();
                }

                @Override
                public void beginTransition(View view) {
                }
            });
        }

    };
}
