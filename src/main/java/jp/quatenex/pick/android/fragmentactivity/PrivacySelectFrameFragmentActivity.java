/*
 * Lets the user pick the members of a privacy group from four tabbed lists (favorites, following,
 * follower, search). Before launching, startActivityForResult saves the incoming list through
 * PrivacyHelper and passes only the mode, group id and group name as extras. The first
 * setSelectUserList call from a fragment records a snapshot of the selection and its user hashes;
 * later calls only replace the live list. On leaving, INSTANT_UPDATE first sends the added and
 * removed hashes for the group. Every exit then goes through handleSelectUserList, which saves the
 * chosen list when the modified flag is set, then sets the result and finishes.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.fragment.select.PrivacyFavoriteUserFragment;
import jp.quatenex.pick.android.fragment.select.PrivacyFollowUserFragment;
import jp.quatenex.pick.android.fragment.select.PrivacySearchFriendFragment;
import jp.quatenex.pick.android.fragment.select.UserSelectable;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.PrivacyHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupResponse;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class PrivacySelectFrameFragmentActivity extends BaseFragmentActivity
		implements UserSelectable {
	
	private static final LogObject LOG = new LogObject("Privacy");
	
	/**
	 * Tab order: tabIdx equals each constant's position and indexes tabButtonView.
	 */
	public static enum TabType {

		FAVORITE(0), FOLLOWING(1), FOLLOWER(2), SEARCH(3);

		public final int tabIdx;

		private TabType(int tabIdx) {
			this.tabIdx = tabIdx;
		}

		/**
		 * Lookup by index that overloads the enum's valueOf(String). Indices outside 0..3 return
		 * null.
		 */
		public static TabType valueOf(int tabIdx) {
			TabType tab = null;
			switch (tabIdx) {
				case 0:
					tab = FAVORITE;
					break;
				case 1:
					tab = FOLLOWING;
					break;
				case 2:
					tab = FOLLOWER;
					break;
				case 3:
					tab = SEARCH;
					break;
			}
			return tab;
		}
	}
	
	/**
	 * Chooses how handleFinish ends the screen. SKIP_UPDATE returns the selection without a group
	 * update; INSTANT_UPDATE updates the group first.
	 */
	public static enum LaunchMode {
		SKIP_UPDATE, INSTANT_UPDATE
	}
	
	private LaunchMode launchMode;
	/**
	 * Read from the extra with a default of 0 when absent, and passed to updatePrivacyGroup.
	 */
	private long groupId;
	private String groupName;
	private List<GraphUser> selectUserList;
	private final List<GraphUser> fromManageUserList = new ArrayList<GraphUser>();
	/**
	 * Hashes of the snapshot users: the baseline that instantUpdateFinish compares the live
	 * selection against.
	 */
	private final List<String> userHashList = new ArrayList<String>();
	/**
	 * Guards setSelectUserList so the snapshot comes from the first list a fragment supplies and
	 * is never overwritten.
	 */
	private boolean startRecorded;

	private final View[] tabButtonView = new View[TabType.values().length];
	private boolean modified;
	private String areaCode = "cmr_usr";
	
	public static void startActivityForResult(final Activity activity, final int requestCode,
			final LaunchMode launchMode,
			final long groupId, final String groupName,
			ArrayList<GraphUser> userList) {
		
		final Intent intent = new Intent(activity, PrivacySelectFrameFragmentActivity.class);
		intent.putExtra("launchMode", launchMode);
		intent.putExtra("privacyGroupId", groupId);
		intent.putExtra("privacyGroupName", groupName);
		
		// A null list is replaced by an empty one, so saveSelectUserList always gets a list.
		if (userList == null) {
			userList = new ArrayList<GraphUser>();
		}
		
		// the activity is started whether or not saving the list succeeded
		PrivacyHelper.saveSelectUserList(activity, userList, new PrivacyHelper.OnResponse<List<GraphUser>>() {
			@Override
			public void onSuccess(List<GraphUser> groupList) {
				activity.startActivityForResult(intent, requestCode);
			}
			
			@Override
			public void onFailed(Exception error) {
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_select_fragment_activity);
		Intent intent = getIntent();
		init(intent);
	}

	@Override
	protected void onInitialize() {
		Bundle argsPrivacyFavorite = new Bundle();
		this.addFragment(TabType.FAVORITE.toString(), TabType.FAVORITE.toString(),
				PrivacyFavoriteUserFragment.class, argsPrivacyFavorite);

		Bundle argsFollowing = new Bundle();
		argsFollowing.putSerializable("listType", ListType.MY_FOLLOWING);
		argsFollowing.putSerializable("type", FollowFragment.FollowType.FOLLOWING);
		this.addFragment(TabType.FOLLOWING.toString(), TabType.FOLLOWING.toString(),
				PrivacyFollowUserFragment.class, argsFollowing);
		
		Bundle argsFollower = new Bundle();
		argsFollower.putSerializable("listType", ListType.MY_FOLLOWER);
		argsFollower.putSerializable("type", FollowFragment.FollowType.FOLLOWER);
		this.addFragment(TabType.FOLLOWER.toString(), TabType.FOLLOWER.toString(),
				PrivacyFollowUserFragment.class, argsFollower);

		Bundle argsSearch = new Bundle();
		this.addFragment(TabType.SEARCH.toString(), TabType.SEARCH.toString(),
				PrivacySearchFriendFragment.class, argsSearch);

		// When getInstanceFragmentIndex gives -1, the screen opens on the favorites tab.
		int instanceFragmentIndex = getInstanceFragmentIndex();
		if (-1 == instanceFragmentIndex) {
			instanceFragmentIndex = TabType.FAVORITE.tabIdx;
		}
		// initUI must run before selectFrame, which dereferences every entry of tabButtonView.
		this.initUI();
		this.selectFrame(instanceFragmentIndex);
	}
	
	@Override
	public void onBackPressed() {
		if (isModified()) {
			new AlertDialogFragment.Builder(this)
					.setMessage(R.string.setting_coverimage_quit_confirm)
					.setPositiveButton(R.string.dialog_highlight_to_quit_editing, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DialogHelper.dismissSafe(dialog);
							forceFinish();
						}
					}, true)
					.setNegativeButton(R.string.close, null)
					.show();
		} else {
			// With no edits, back still goes through forceFinish, which skips the save because the
			// flag is clear, then sets RESULT_CANCELED and finishes.
			forceFinish();
		}
	}
	
	private void init(Intent intent) {
		if (intent != null) {
			this.launchMode = (LaunchMode) intent.getSerializableExtra("launchMode");
			// A missing mode falls back to SKIP_UPDATE, so handleFinish's switch has a value
			// whenever the activity was started with an intent.
			if (this.launchMode == null) {
				this.launchMode = LaunchMode.SKIP_UPDATE;
			}
			this.groupId = intent.getLongExtra("privacyGroupId", 0);
			this.groupName = intent.getStringExtra("privacyGroupName");
		}
	}

	private void initUI() {
		TitleHelper.setTitleText(this, getString(R.string.setting_public_add_friend_title));
		TextView titleAddButton = (TextView) findViewById(R.id.title_add_button);
		// The title's add button is hidden on this screen; the tabs are the only controls set up
		// here.
		titleAddButton.setVisibility(View.GONE);
		
		int idx = 0;
		tabButtonView[idx] = findViewById(R.id.favorite_btn);
		// idx++ fills slots 0..3 in TabType order, so tabButtonView[i] belongs to tab i.
		tabButtonView[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "pointedtab");
				selectFrameOrListTop(TabType.FAVORITE.tabIdx);
			}
		});
		
		tabButtonView[idx] = findViewById(R.id.following_btn);
		tabButtonView[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.FOLLOWING.tabIdx);
			}
		});

		tabButtonView[idx] = findViewById(R.id.follower_btn);
		tabButtonView[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.FOLLOWER.tabIdx);
			}
		});

		tabButtonView[idx] = findViewById(R.id.search_btn);
		tabButtonView[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.SEARCH.tabIdx);
			}
		});

	}

	/**
	 * Tapping the showing tab hands off to TitleHelper for the current list; tapping another tab
	 * switches to it. For example, going from tab 0 to tab 3 calls selectFrame(3).
	 */
	public void selectFrameOrListTop(int tabIdx) {
		int oldTab = this.getCurrentTab();
		if (oldTab == tabIdx) {
			TitleHelper.selectTopCurrentFragmentList(this);
		} else {
			selectFrame(tabIdx);
		}
	}

	@Override
	public int getSelectedFrame() {
		return getCurrentTab();
	}

	@Override
	public void selectFrame(int idx) {
		for (int i = 0; i < tabButtonView.length; i++) {
			boolean isSelected = idx == i;
			tabButtonView[i].setSelected(isSelected);
		}
		this.setCurrentTab(idx);
	}

	@Override
	protected void restore() {

	}

	@Override
	public List<GraphUser> getSelectUserList() {
		return selectUserList;
	}

	@Override
	public void setSelectUserList(List<GraphUser> selectUserList) {
		// The live list reference is replaced on every call, but only the first call copies it.
		// For example, a first call with [a, b] followed by one with [b, c] leaves the snapshot at
		// [a, b] and the hashes at those of a and b.
		this.selectUserList = selectUserList;
		if (!startRecorded) {
			startRecorded = true;
			fromManageUserList.addAll(selectUserList);
			for (GraphUser user : selectUserList) {
				userHashList.add(user.userHash);
			}
		}
	}
	
	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	/**
	 * Entry point for finishing with a result. launchMode is set by init, so this switch relies on
	 * init having run with an intent.
	 */
	public void handleFinish() {
		switch (launchMode) {
		case SKIP_UPDATE:
			this.resultFinish();
			break;
		case INSTANT_UPDATE:
			this.instantUpdateFinish();
			break;
		}
	}
	
	/**
	 * Cancel path: passes the snapshot, so a modified session saves the starting list back. The
	 * result intent carries no extras.
	 */
	private void forceFinish() {
		handleSelectUserList(new Intent(), Activity.RESULT_CANCELED, fromManageUserList);
	}
	
	/**
	 * Confirm path without a group update: saves the live list when modified and returns RESULT_OK
	 * with an empty intent.
	 */
	private void resultFinish() {
		handleSelectUserList(new Intent(), Activity.RESULT_OK, selectUserList);
	}
	
	private void instantUpdateFinish() {
		// Diffs the live selection against the hashes recorded at start, giving the hashes to add
		// to and remove from the group.
		PrivacyHelper.SelectContainer compareUserHashList = PrivacyHelper.compareSelectedUserList(selectUserList, userHashList);
		PrivacyHelper.updatePrivacyGroup(this, groupId, null, compareUserHashList.addUserHashList,
				compareUserHashList.removUserHashList, 
				new PrivacyHelper.OnResponse<PrivacyGroupResponse>() {
					@Override
					public void onSuccess(PrivacyGroupResponse response) {
						// The result carries the group name from the launching intent and the
						// group id from the update response.
						Intent intent = new Intent();
						intent.putExtra("privacyGroupName", groupName);
						intent.putExtra("privacyGroupId", response.groupId);
						handleSelectUserList(intent, Activity.RESULT_OK, selectUserList);
					}
					
					@Override
					public void onFailed(Exception error) {
					}
				});
	}
	
	/**
	 * When the modified flag is set, finishing waits for the save. The result is set and the
	 * activity finished only in onSuccess, while a failed save logs any error and leaves the
	 * activity open. Without edits the result is set at once. A null list is saved as an empty
	 * one.
	 */
	private void handleSelectUserList(final Intent intent, final int resultCode, final List<GraphUser> saveUserList) {
		if (isModified()) {
			
			PrivacyHelper.saveSelectUserList(this, saveUserList == null ? new ArrayList<GraphUser>() : (ArrayList<GraphUser>) saveUserList,
					new PrivacyHelper.OnResponse<List<GraphUser>>() {
						
						@Override
						public void onSuccess(List<GraphUser> response) {
							setResult(resultCode, intent);
							finish();
						}
						
						@Override
						public void onFailed(Exception error) {
							if (error != null) {
								LOG.error(error);
							}
						}
			});
			
		} else {
			setResult(resultCode, intent);
			finish();
		}
	}
}
