/*
 * Lets the user pick a privacy audience and returns it. Three lists feed
 * PrivacyGroupSelectAdapter: the default audiences and a separator as header rows through
 * ListSupply, the groups fetched by loadGroups as body rows, and a single footer row whose kind
 * tracks the load as loading, create or no network. selectIdSet marks the id passed in. Tapping a
 * real group returns it through finishWith. The create row runs showCreateGroupDialog, and a group
 * made that way comes back through onActivityResult and is returned at once. showCreateGroupDialog
 * and ListSupply are static and are also used by ProfilePrivacyGroupActivity.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.ArrayAdapterEx;
import jp.quatenex.pick.android.adapter.PrivacyGroupSelectAdapter;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.fragmentactivity.PrivacySelectFrameFragmentActivity;
import jp.quatenex.pick.android.helper.PrivacyHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupResponse;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Chooses who may see a post: the fixed audiences (PrivacyGroup.DefaultGroup) above the user's own
 * privacy groups, with a row to make a new group. The choice goes back as "privacyGroupId" and
 * "privacyGroupName".
 */
public class PrivacyGroupSelectActivity extends BaseActivity {
    /**
     * Handed to showCreateGroupDialog, so the member-selection result arrives in onActivityResult
     * under this code.
     */
    private static final int REQUEST_EDIT_GROUP = 1;

    /**
     * Server groups. The adapter reads this list directly and the header and footer lists through
     * ListSupply.
     */
    private final List<PrivacyGroup> groupList = new ArrayList<PrivacyGroup>();
    private final List<PrivacyGroup> headerList = new ArrayList<PrivacyGroup>();
    private final List<PrivacyGroup> footerList = new ArrayList<PrivacyGroup>();
    /**
     * Holds only the id passed in at launch; nothing here changes it afterwards.
     */
    private final Set<Long> selectIdSet = new HashSet<Long>();
    private PrivacyGroupSelectAdapter adapter;
    /**
     * Non-null while a load runs, so loadGroups drops overlapping calls.
     */
    private ErrorAwareAsyncTask task;

    /**
     * The id passed in is shown as the current choice.
     */
    public static void startActivityForResult(Activity owner, int requestCode, long privacyGroupId) {
        Intent intent = new Intent(owner, PrivacyGroupSelectActivity.class);
        intent.putExtra("privacyGroupId", privacyGroupId);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_group_list_main);
        TitleHelper.setTitleText(this, getString(R.string.postcommit_public_custom));
        // A missing extra falls back to the PUBLIC default group's id.
        selectIdSet.add(getIntent().getLongExtra("privacyGroupId", PrivacyGroup.DefaultGroup.PUBLIC.groupId));

        // One header row per DefaultGroup value, in declaration order, each with its drawable and
        // localized name, followed by one separator row.
        for (PrivacyGroup.DefaultGroup defaultGroup : PrivacyGroup.DefaultGroup.values()) {
            PrivacyGroupSelectAdapter.PrivacyGroupEx item = new PrivacyGroupSelectAdapter.PrivacyGroupEx(
                    PrivacyGroupSelectAdapter.RowType.PRIVACYGROUP, defaultGroup.drawableResId);
            item.id = defaultGroup.groupId;
            item.name = getString(defaultGroup.stringResId);
            headerList.add(item);
        }
        headerList.add(new PrivacyGroupSelectAdapter.PrivacyGroupEx(PrivacyGroupSelectAdapter.RowType.SEPARAOR, 0));

        listView = RefreshableListHelper.getNonRefreshableListView(this);
        // ListSupply wraps the live lists, so header and footer edits show on the adapter's next
        // notify.
        adapter = new PrivacyGroupSelectAdapter(this, groupList, new ListSupply(headerList), new ListSupply(footerList));
        adapter.setSelectIdSet(selectIdSet);
        adapter.setOnEventListener(new PrivacyGroupSelectAdapter.OnEventListener() {
            @Override
            public void onClickCreateItem(View view) {
                showCreateGroupDialog(PrivacyGroupSelectActivity.this, REQUEST_EDIT_GROUP);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's group comes from the view tag, not from position, so header and footer
                // offsets don't matter. Rows without a PrivacyGroup tag are ignored.
                Object item = view.getTag(R.id.tag_privacygroup);
                // Default-group headers are PrivacyGroupEx rows of type PRIVACYGROUP, so they can
                // be chosen; separator, loading, create and no-network rows cannot.
                if (item instanceof PrivacyGroup && !isSupplyRow((PrivacyGroup) item)) {
                    finishWith((PrivacyGroup) item);
                }
            }
        });
        loadGroups();
    }

    /**
     * Plain PrivacyGroup objects from the server give false. A PrivacyGroupEx gives true unless
     * its view type equals the PRIVACYGROUP ordinal.
     */
    private static boolean isSupplyRow(PrivacyGroup item) {
        return item instanceof PrivacyGroupSelectAdapter.PrivacyGroupEx
                && ((PrivacyGroupSelectAdapter.PrivacyGroupEx) item).getViewType() != PrivacyGroupSelectAdapter.RowType.PRIVACYGROUP.ordinal();
    }

    /**
     * Returns RESULT_OK with the chosen id and name, then closes.
     */
    private void finishWith(PrivacyGroup group) {
        Intent intent = new Intent();
        intent.putExtra("privacyGroupId", group.id);
        intent.putExtra("privacyGroupName", group.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clearing first keeps exactly one footer row.
     */
    private void setFooter(PrivacyGroupSelectAdapter.RowType rowType) {
        footerList.clear();
        footerList.add(new PrivacyGroupSelectAdapter.PrivacyGroupEx(rowType, 0));
        adapter.notifyDataSetChanged();
    }

    private void loadGroups() {
        if (task != null) {
            return;
        }
        // The footer shows the loading row while the request runs.
        setFooter(PrivacyGroupSelectAdapter.RowType.LOADING);
        task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            ListContainer<PrivacyGroup> container;

            @Override
            public boolean executeExceptionSafely() {
                container = new PrivacyAPI().getPrivacyGroupList(
                        SortableHelper.getPrivacyGroupSortParam(SortableHelper.SortType.PRIVACT_RECENTUSED));
                return container != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                task = null;
                if (result) {
                    // A successful load replaces the list and swaps the footer to the create row.
                    groupList.clear();
                    groupList.addAll(container.list);
                    setFooter(PrivacyGroupSelectAdapter.RowType.CREATE);
                } else {
                    // On failure the current groups stay and the footer becomes the no-network
                    // row, so the create row is gone until a later load succeeds.
                    setFooter(PrivacyGroupSelectAdapter.RowType.NO_NETWORK);
                }
            }
        }, true);
        task.execute();
    }

    @Override
    protected void restore() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshByMenu() {
        loadGroups();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a newly made group is chosen at once
        if (REQUEST_EDIT_GROUP == requestCode && RESULT_OK == resultCode && data != null) {
            PrivacyGroup group = new PrivacyGroup();
            // A missing id reads as 0.
            group.id = data.getLongExtra("privacyGroupId", 0);
            group.name = data.getStringExtra("privacyGroupName");
            // Ids below MIN_OPEN_CUSTOM_GROUP are not returned, and the screen stays open.
            if (group.id >= PrivacyGroup.MIN_OPEN_CUSTOM_GROUP) {
                finishWith(group);
            }
        }
    }

    /**
     * Asks for the new group's name, makes the group on the server and opens the member
     * selection for it (PrivacySelectFrameFragmentActivity), whose result arrives under
     * requestCode.
     */
    public static void showCreateGroupDialog(final Activity owner, final int requestCode) {
        // A single-line text field serves as the whole dialog body.
        final EditText nameEdit = new EditText(owner);
        nameEdit.setSingleLine();
        new AlertDialog.Builder(owner)
                .setTitle(R.string.setting_public_add_friend_title)
                .setView(nameEdit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed; a blank one closes the dialog and creates nothing.
                        final String name = nameEdit.getText().toString().trim();
                        if (StringUtils.isBlank(name)) {
                            return;
                        }
                        // Sends group id 0 with the new name and empty add and remove member
                        // lists.
                        PrivacyHelper.updatePrivacyGroup(owner, 0, name, new ArrayList<String>(), new ArrayList<String>(),
                                new PrivacyHelper.OnResponse<PrivacyGroupResponse>() {
                                    @Override
                                    public void onSuccess(PrivacyGroupResponse response) {
                                        // A response groupId of 0 shows the duplicate-name toast
                                        // and stops there.
                                        if (response.groupId == 0) {
                                            ToastUx.show(R.string.setting_public_list_name_duplicated);
                                            return;
                                        }
                                        // Opens member selection for the new id and name with no
                                        // members, and its result goes to owner under requestCode.
                                        PrivacySelectFrameFragmentActivity.startActivityForResult(owner, requestCode,
                                                PrivacySelectFrameFragmentActivity.LaunchMode.INSTANT_UPDATE,
                                                response.groupId, name, new ArrayList<GraphUser>());
                                    }

                                    // Failures are ignored here.
                                    @Override
                                    public void onFailed(Exception error) {
                                    }
                                });
                    }
                }).show();
    }

    /** A fixed list of rows shown above or below the groups. */
    public static class ListSupply implements ArrayAdapterEx.SupplyAdapter<PrivacyGroup> {
        /**
         * Keeps a reference to the caller's list, not a copy. notifyDataSetChanged has nothing to
         * do because getCount and getItem read the list live.
         */
        private final List<PrivacyGroup> items;

        public ListSupply(List<PrivacyGroup> items) {
            this.items = items;
        }

        @Override
        public void notifyDataSetChanged() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PrivacyGroup getItem(int position) {
            return items.get(position);
        }
    }
}
