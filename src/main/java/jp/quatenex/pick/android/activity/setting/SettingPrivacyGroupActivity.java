/*
 * Shows the user's privacy groups in a non-refreshable list, between a header row that toggles the
 * sort and a footer row that creates a group. The groups are loaded through PrivacyAPI in the
 * saved sort order each time the screen resumes. A tap fetches the group's members and opens the
 * member selector in instant-update mode. A long tap asks for confirmation, then deletes the group
 * on the server and from the local list. groupList is what the adapter shows. The task field lets
 * only one load run at a time.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PrivacyGroupSelectActivity;
import jp.quatenex.pick.android.adapter.PrivacyGroupAdapter;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.fragmentactivity.PrivacySelectFrameFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.PreferencesUtils;

/**
 * The user's privacy groups: sorted by name or by last use, a row to make a new group, a tap to
 * edit a group's members, a long tap to delete it.
 */
public class SettingPrivacyGroupActivity extends BaseSettingActivity {
    /**
     * The same request code is passed to both the create-group dialog and the member editor. In
     * either case the list is reloaded by onResume when this screen comes back.
     */
    private static final int REQUEST_EDIT_GROUP = 1;

    /**
     * The adapter's backing list. It is replaced only by a successful load and shrunk only by a
     * successful delete.
     */
    private final List<PrivacyGroup> groupList = new ArrayList<PrivacyGroup>();
    /**
     * These hold one PrivacyGroupEx each, the sort row and the create row, added in onCreate.
     * getGroup rejects them, so they are never edited or deleted.
     */
    private final List<PrivacyGroup> headerList = new ArrayList<PrivacyGroup>();
    private final List<PrivacyGroup> footerList = new ArrayList<PrivacyGroup>();
    private PrivacyGroupAdapter adapter;
    private SortableHelper.SortType sortType;
    /**
     * The load in progress, or null. loadGroups returns early while it is set, and onResult clears
     * it.
     */
    private ErrorAwareAsyncTask task;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SettingPrivacyGroupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_group_list_main);
        TitleHelper.setTitleText(this, getString(R.string.setting_public_count_list));

        // Uses the index saved by onClickSortType. Alphabetical order is the default when nothing
        // has been saved yet.
        int sortIndex = PreferencesUtils.getValue(this, SortableHelper.PREFERENCE_SETTING_PRIVACYGROUP_KEY,
                SortableHelper.SortType.PRIVACT_ALPHABET.index);
        sortType = SortableHelper.SortType.get(sortIndex);

        headerList.add(new PrivacyGroupAdapter.PrivacyGroupEx(PrivacyGroupAdapter.RowType.SORTABLE));
        footerList.add(new PrivacyGroupAdapter.PrivacyGroupEx(PrivacyGroupAdapter.RowType.CREATE));

        listView = RefreshableListHelper.getNonRefreshableListView(this);
        adapter = new PrivacyGroupAdapter(this, groupList, new PrivacyGroupSelectActivity.ListSupply(headerList),
                new PrivacyGroupSelectActivity.ListSupply(footerList));
        adapter.setOnEventListener(new PrivacyGroupAdapter.OnEventListener() {
            @Override
            public void onClickSortType(View view) {
                // Flips between the two privacy sorts: ALPHABET becomes RECENTUSED, and RECENTUSED
                // becomes ALPHABET. Any other type becomes ALPHABET.
                sortType = (sortType == SortableHelper.SortType.PRIVACT_ALPHABET)
                        ? SortableHelper.SortType.PRIVACT_RECENTUSED : SortableHelper.SortType.PRIVACT_ALPHABET;
                PreferencesUtils.setValue(SettingPrivacyGroupActivity.this, SortableHelper.PREFERENCE_SETTING_PRIVACYGROUP_KEY, sortType.index);
                adapter.setSortableType(sortType);
                // The server returns the list already sorted, so a new load is needed. If a load
                // is already running, loadGroups returns at once and the new order appears only at
                // the next load.
                loadGroups();
            }

            @Override
            public void onClickCreateItem(View view) {
                PrivacyGroupSelectActivity.showCreateGroupDialog(SettingPrivacyGroupActivity.this, REQUEST_EDIT_GROUP);
            }
        });
        adapter.setSortableType(sortType);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The group comes from the row's tag, not from position. Header and footer rows
                // give null, so tapping them does nothing here.
                PrivacyGroup group = getGroup(view);
                if (group != null) {
                    editGroup(group);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PrivacyGroup group = getGroup(view);
                if (group == null) {
                    // Returning false leaves the long press on header and footer rows unconsumed.
                    return false;
                }
                confirmDelete(group);
                return true;
            }
        });
    }

    /**
     * Returns the group tagged on the row. It returns null for untagged rows and for
     * PrivacyGroupEx rows, which are PrivacyGroup subclasses and so need the extra instanceof
     * check.
     */
    private static PrivacyGroup getGroup(View view) {
        Object item = view.getTag(R.id.tag_privacygroup);
        if (item instanceof PrivacyGroup && !(item instanceof PrivacyGroupAdapter.PrivacyGroupEx)) {
            return (PrivacyGroup) item;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in the member editor or the create dialog show
        // up when the user comes back.
        loadGroups();
    }

    @Override
    protected void restore() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshByMenu() {
        loadGroups();
    }

    /**
     * The last constructor argument is true only once some groups have already been loaded into
     * the list.
     */
    private void loadGroups() {
        if (task != null) {
            return;
        }
        task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            ListContainer<PrivacyGroup> container;

            @Override
            public boolean executeExceptionSafely() {
                container = new PrivacyAPI().getPrivacyGroupList(SortableHelper.getPrivacyGroupSortParam(sortType));
                return container != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Cleared before the result is checked, so a failed load does not block later
                // calls to loadGroups.
                task = null;
                if (result) {
                    groupList.clear();
                    groupList.addAll(container.list);
                }
                adapter.notifyDataSetChanged();
            }
        }, groupList.size() > 0);
        task.execute();
    }

    /** Loads the group's members and opens the member selection, which saves at once. */
    private void editGroup(final PrivacyGroup group) {
        // Fetches the members before opening the editor, and a failed fetch opens nothing. The
        // editor gets its own copy of the member list.
        new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            ListContainer<GraphUser> members;

            @Override
            public boolean executeExceptionSafely() {
                members = new PrivacyAPI().getPrivacyGroup(group.id, null);
                return members != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    PrivacySelectFrameFragmentActivity.startActivityForResult(SettingPrivacyGroupActivity.this, REQUEST_EDIT_GROUP,
                            PrivacySelectFrameFragmentActivity.LaunchMode.INSTANT_UPDATE, group.id, group.name,
                            new ArrayList<GraphUser>(members.list));
                }
            }
        }).execute();
    }

    /**
     * The dialog message is only the group's name. Cancel just closes the dialog.
     */
    private void confirmDelete(final PrivacyGroup group) {
        new AlertDialog.Builder(this)
                .setMessage(group.name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ErrorAwareAsyncTask(SettingPrivacyGroupActivity.this, new HandyAsyncCommand() {
                            @Override
                            public boolean executeExceptionSafely() {
                                return new PrivacyAPI().deletePrivacyGroup(group.id);
                            }

                            @Override
                            public void onResult(boolean result, Exception exception) {
                                if (result) {
                                    // Changes only the local list, without reloading. remove drops
                                    // the tapped instance, or an element equal to it.
                                    groupList.remove(group);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }).execute();
                    }
                }).show();
    }
}
