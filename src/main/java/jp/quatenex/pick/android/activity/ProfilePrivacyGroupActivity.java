/*
 * Lets the viewer put one profile's user into privacy groups or take them out. loadGroups fetches
 * every group alphabetically, then each group's members, and fills both memberIdSet and
 * selectIdSet with the ids of groups containing the profile's userHash. Taps toggle ids in
 * selectIdSet, and save compares the two sets over groupList and sends one update per changed
 * group. New groups are made through PrivacyGroupSelectActivity.showCreateGroupDialog and lead to
 * a reload. The screen reuses ListSupply, and headerList is never filled.
 */
package jp.quatenex.pick.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PrivacyGroupAdapter;
import jp.quatenex.pick.android.adapter.ProfilePrivacyGroupAdapter;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;

/**
 * Adds the user of a profile to the viewer's privacy groups or takes them out: every group is
 * listed with a toggle that shows whether the user is a member; the done button saves the
 * changed groups.
 */
public class ProfilePrivacyGroupActivity extends BaseActivity {
    /**
     * Request code for the create dialog; an OK result under it reloads the groups.
     */
    private static final int REQUEST_EDIT_GROUP = 1;

    private UserProfile profile;
    private final List<PrivacyGroup> groupList = new ArrayList<PrivacyGroup>();
    private final List<PrivacyGroup> headerList = new ArrayList<PrivacyGroup>();
    private final List<PrivacyGroup> footerList = new ArrayList<PrivacyGroup>();
    /** groups the user is in on the server */
    private final Set<Long> memberIdSet = new HashSet<Long>();
    /** groups the user is in on this screen */
    private final Set<Long> selectIdSet = new HashSet<Long>();
    private ProfilePrivacyGroupAdapter adapter;
    private ErrorAwareAsyncTask task;

    public static void startActivity(Context context, UserProfile profile) {
        // A null context or profile launches nothing.
        if (context == null || profile == null) {
            return;
        }
        Intent intent = new Intent(context, ProfilePrivacyGroupActivity.class);
        intent.putExtra("userProfile", profile);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadGroups and save both read profile.userHash, so the profile must be present in the
        // extras.
        profile = (UserProfile) getIntent().getSerializableExtra("userProfile");
        setContentView(R.layout.privacy_group_list_main);
        TitleHelper.setTitleText(this, getString(R.string.setting_public_add_friend_title));

        // The only footer row is the create row, which set up once and never changes.
        footerList.add(new PrivacyGroupAdapter.PrivacyGroupEx(PrivacyGroupAdapter.RowType.CREATE));
        listView = RefreshableListHelper.getNonRefreshableListView(this);
        adapter = new ProfilePrivacyGroupAdapter(this, groupList, new PrivacyGroupSelectActivity.ListSupply(headerList),
                new PrivacyGroupSelectActivity.ListSupply(footerList));
        adapter.setSelectIdSet(selectIdSet);
        adapter.setOnEventListener(new PrivacyGroupAdapter.OnEventListener() {
            @Override
            public void onClickSortType(View view) {
            }

            @Override
            public void onClickCreateItem(View view) {
                PrivacyGroupSelectActivity.showCreateGroupDialog(ProfilePrivacyGroupActivity.this, REQUEST_EDIT_GROUP);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = view.getTag(R.id.tag_privacygroup);
                // PrivacyGroupEx rows, such as the create footer, are skipped, so only server
                // groups toggle.
                if (item instanceof PrivacyGroup && !(item instanceof PrivacyGroupAdapter.PrivacyGroupEx)) {
                    long groupId = ((PrivacyGroup) item).id;
                    // remove returns false when the id is absent, and then it is added, so each
                    // tap flips membership on this screen only.
                    if (!selectIdSet.remove(groupId)) {
                        selectIdSet.add(groupId);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The done button saves; nothing is sent before it is pressed.
        View doneButton = findViewById(R.id.bottom_btn);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads so the new group appears. The data is not read, so the user is not added to the
        // new group here.
        if (REQUEST_EDIT_GROUP == requestCode && RESULT_OK == resultCode) {
            loadGroups();
        }
    }

    /** Loads the groups and, for each, whether the profile's user is a member. */
    private void loadGroups() {
        if (task != null) {
            return;
        }
        task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            ListContainer<PrivacyGroup> container;
            // Collected inside the command and copied to the fields only when onResult sees
            // success.
            final Set<Long> members = new HashSet<Long>();

            @Override
            public boolean executeExceptionSafely() {
                PrivacyAPI api = new PrivacyAPI();
                container = api.getPrivacyGroupList(SortableHelper.getPrivacyGroupSortParam(SortableHelper.SortType.PRIVACT_ALPHABET));
                if (container == null) {
                    return false;
                }
                for (PrivacyGroup group : container.list) {
                    // One request per group, so N groups cost N + 1 calls.
                    ListContainer<GraphUser> users = api.getPrivacyGroup(group.id, null);
                    for (GraphUser user : users.list) {
                        // The null check on the member's hash keeps equals from being called on
                        // null.
                        if (user.userHash != null && user.userHash.equals(profile.userHash)) {
                            members.add(group.id);
                        }
                    }
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                task = null;
                if (result) {
                    groupList.clear();
                    groupList.addAll(container.list);
                    // Both sets are reset to the same members, so a reload discards any toggles
                    // not yet saved.
                    memberIdSet.clear();
                    memberIdSet.addAll(members);
                    selectIdSet.clear();
                    selectIdSet.addAll(members);
                }
                // Redraws even on failure; the old lists stay as they were.
                adapter.notifyDataSetChanged();
            }
        }, groupList.size() > 0);
        task.execute();
    }

    /** Adds the user to the newly toggled groups and removes them from the untoggled ones. */
    private void save() {
        // The one-element list serves as the add list or the remove list.
        final List<String> userHashes = Collections.singletonList(profile.userHash);
        final List<Long> addIds = new ArrayList<Long>();
        final List<Long> removeIds = new ArrayList<Long>();
        // Only listed groups are compared. For example, selected {3, 5} and members {5, 7} give
        // add [3] and remove [7].
        for (PrivacyGroup group : groupList) {
            boolean selected = selectIdSet.contains(group.id);
            boolean member = memberIdSet.contains(group.id);
            if (selected && !member) {
                addIds.add(group.id);
            } else if (!selected && member) {
                removeIds.add(group.id);
            }
        }
        // With no change, the screen closes without a request and without setting a result.
        if (addIds.isEmpty() && removeIds.isEmpty()) {
            finish();
            return;
        }
        new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                PrivacyAPI api = new PrivacyAPI();
                for (Long id : addIds) {
                    // One update per group with a null name. The return values are not checked, so
                    // the result is true unless an exception is thrown.
                    api.updatePrivacyGroup(id, null, userHashes, new ArrayList<String>());
                }
                for (Long id : removeIds) {
                    api.updatePrivacyGroup(id, null, new ArrayList<String>(), userHashes);
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    // RESULT_OK is set only after the updates finish; on failure the screen stays
                    // open with its toggles.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }).execute();
    }
}
