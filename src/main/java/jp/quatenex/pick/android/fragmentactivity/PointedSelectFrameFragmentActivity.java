/*
 * Lets the user pick a set of users from four tabbed lists (recent, following, follower, search)
 * and hands the pick back to the caller as an activity result. The caller passes the current
 * selection under "selectedUser". init keeps that list as the live selection and copies it into a
 * separate snapshot. Tab fragments reach the live list through the UserSelectable methods and flag
 * edits through setModified. The confirm button returns the live list with RESULT_OK, while back
 * returns the snapshot with RESULT_CANCELED, first asking for confirmation when the modified flag
 * is set.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.fragment.select.PointedFollowUserFragment;
import jp.quatenex.pick.android.fragment.select.PointedRecentlyUserFragment;
import jp.quatenex.pick.android.fragment.select.PointedSearchFriendFragment;
import jp.quatenex.pick.android.fragment.select.UserSelectable;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.model.container.PostInfoHolder;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class PointedSelectFrameFragmentActivity extends BaseFragmentActivity
		implements UserSelectable {

	/**
	 * Tab order: tabIdx equals each constant's position, which is also the index into buttons and
	 * the index passed to setCurrentTab.
	 */
	public static enum TabType {

		RECENTLY(0), FOLLOWING(1), FOLLOWER(2), SEARCH(3);

		public final int tabIdx;

		private TabType(int tabIdx) {
			this.tabIdx = tabIdx;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) with a lookup by index. Any index outside
		 * 0..3 falls through the switch and yields null, so valueOf(4) returns null.
		 */
		public static TabType valueOf(int tabIdx) {
			TabType tab = null;
			switch (tabIdx) {
				case 0:
					tab = RECENTLY;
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
	 * Live selection: the same list object read from the launching intent. It stays null when no
	 * list extra was supplied, and resultFinish then returns a null extra.
	 */
	private List<GraphUser> selectUserList;
	/**
	 * Snapshot of the starting selection. addAll copies the element references into a separate
	 * list, so later changes to the list from getSelectUserList do not alter what forceFinish
	 * returns.
	 */
	private final List<GraphUser> fromManageUserList = new ArrayList<GraphUser>();
	private final List<String> userHashList = new ArrayList<String>();

	/**
	 * One button per tab, filled by initUI in TabType order, so buttons[i] belongs to the tab
	 * whose tabIdx is i.
	 */
	private final Button[] buttons = new Button[TabType.values().length];
	private String areaCode = "cmr_usr";
	private boolean modified = false;
	
	public static void startActivityForResult(Activity activity, int requestCode,
			ArrayList<GraphUser> selectedUserList) {
		Intent intent = new Intent(activity,
				PointedSelectFrameFragmentActivity.class);
		// The list must be an ArrayList to travel as a Serializable extra; init reads it back
		// under the same key.
		intent.putExtra("selectedUser", selectedUserList);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pointed_select_fragment_activity);
		Intent intent = getIntent();
		init(intent);
		initUI();
	}

	@Override
	protected void onInitialize() {
		Bundle argsRecently = new Bundle();
		argsRecently.putSerializable("listType", ListType.MY_POINTED);
		this.addFragment(TabType.RECENTLY.toString(), TabType.RECENTLY.toString(),
				PointedRecentlyUserFragment.class, argsRecently);

		Bundle argsFollowing = new Bundle();
		argsFollowing.putSerializable("listType", ListType.MY_FOLLOWING);
		argsFollowing.putSerializable("type", FollowFragment.FollowType.FOLLOWING);
		this.addFragment(TabType.FOLLOWING.toString(), TabType.FOLLOWING.toString(),
				PointedFollowUserFragment.class, argsFollowing);
		
		Bundle argsFollower = new Bundle();
		argsFollower.putSerializable("listType", ListType.MY_FOLLOWER);
		argsFollower.putSerializable("type", FollowFragment.FollowType.FOLLOWER);
		this.addFragment(TabType.FOLLOWER.toString(), TabType.FOLLOWER.toString(),
				PointedFollowUserFragment.class, argsFollower);

		Bundle argsSearch = new Bundle();
		this.addFragment(TabType.SEARCH.toString(), TabType.SEARCH.toString(),
				PointedSearchFriendFragment.class, argsSearch);

		// A value of -1 means no index came back from getInstanceFragmentIndex. The code then
		// falls back to the index held in PostInfoHolder, which selectFrame updates on every
		// switch, so the last tab used reopens.
		int instanceFragmentIndex = getInstanceFragmentIndex();
		if (-1 == instanceFragmentIndex) {
			instanceFragmentIndex = PostInfoHolder.getInstance().getUserTabIndex();
		}
		this.selectFrame(instanceFragmentIndex);
	}
	
	@Override
	public void onBackPressed() {
		// The negative button has no listener, so it only closes the dialog and the activity stays
		// open.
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
			forceFinish();
		}
	}
	
	private void init(Intent intent) {
		if (intent != null) {
			Serializable serializableObj = intent
					.getSerializableExtra("selectedUser");
			// The instanceof check guards the cast against a missing extra or one of another type.
			// Element types are not checked, so the list is taken to hold GraphUser objects.
			if (serializableObj instanceof ArrayList<?>) {
				ArrayList<GraphUser> pointedUserList = (ArrayList<GraphUser>) serializableObj;
				this.selectUserList = pointedUserList;
				fromManageUserList.addAll(pointedUserList);
				for (GraphUser user : pointedUserList) {
					userHashList.add(user.userHash);
				}
			}
		}
	}

	private void initUI() {
		int idx = 0;
		buttons[idx] = (Button) findViewById(R.id.pointed_btn);
		// idx++ advances after the listener is attached, so the four blocks fill buttons[0]
		// through buttons[3] in turn.
		buttons[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "pointedtab");
				selectFrameOrListTop(TabType.RECENTLY.tabIdx);
			}
		});
		
		buttons[idx] = (Button) findViewById(R.id.following_btn);
		buttons[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.FOLLOWING.tabIdx);
			}
		});

		buttons[idx] = (Button) findViewById(R.id.follower_btn);
		buttons[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.FOLLOWER.tabIdx);
			}
		});

		buttons[idx] = (Button) findViewById(R.id.search_btn);
		buttons[idx++].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "followtab");
				selectFrameOrListTop(TabType.SEARCH.tabIdx);
			}
		});

	}

	/**
	 * Example: with tab 1 showing, tapping tab 1 goes to TitleHelper for the current fragment's
	 * list, while tapping tab 2 calls selectFrame(2).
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

	/**
	 * Marks only the button whose index equals idx as selected. Every entry is dereferenced, so
	 * initUI must already have filled buttons.
	 */
	@Override
	public void selectFrame(int idx) {
		for (int i = 0; i < buttons.length; i++) {
			boolean isSelected = idx == i;
			buttons[i].setSelected(isSelected);
		}
		PostInfoHolder.getInstance().setUserTabIndex(idx);
		this.setCurrentTab(idx);
	}

	public void onClickConfirmBtn(View v) {
		NStatHelper.sendEvent(areaCode, "addbutton");
		resultFinish();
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
	 * Cancel path: returns the starting snapshot so the caller keeps the selection it passed in.
	 */
	private void forceFinish() {
		Intent intent = new Intent();
		intent.putExtra("selectedUser", (ArrayList<GraphUser>) fromManageUserList);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * The cast holds because selectUserList is only ever set by init, which accepts nothing but an
	 * ArrayList.
	 */
	private void resultFinish() {
		Intent intent = new Intent();
		intent.putExtra("selectedUser", (ArrayList<GraphUser>) selectUserList);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
