/*
 * Creates or edits privacy groups through the privacy API and keeps a selection of users across
 * screens. Group edits and the save and load of the selection each run on a non-cancelable
 * progress task: the command does the work, and onResult reports to an OnResponse listener. The
 * selection is stored as one serialized file in internal storage. saveSelectUserList writes it,
 * and loadSelectUserList reads it and then deletes it, so a saved selection is handed back once.
 * compareSelectedUserList and mergeUserHashList work on user hash lists in memory without any file
 * access.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.api.PrivacyAPI;
import jp.quatenex.pick.android.fragment.select.UserSelectable;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupResponse;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StoreUtils;

public final class PrivacyHelper {
	private static final LogObject LOG = new LogObject("Privacy");

	public static interface OnResponse<T> {
		void onSuccess(T response);

		void onFailed(Exception e);
	}

	public static void updatePrivacyGroup(Context context, final long groupId, final String groupName, final List<String> addUserHashList,
			final List<String> removeUserHashList, final OnResponse<PrivacyGroupResponse> listener) {
		ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(context, new HandyAsyncCommand() {
			PrivacyGroupResponse privacyGroupResponse;

			public boolean executeExceptionSafely() {
				PrivacyAPI privacyApi = new PrivacyAPI();
				// A groupId of 0 means a new group: it is created from the add list alone, the
				// remove list is ignored, and the returned id is wrapped in a response.
				if (groupId == 0) {
					long resultGroupId = privacyApi.createPrivacyGroup(groupName, addUserHashList);
					privacyGroupResponse = new PrivacyGroupResponse(resultGroupId);
				} else {
					privacyGroupResponse = privacyApi.updatePrivacyGroup(groupId, groupName, addUserHashList, removeUserHashList);
				}

				// Success requires a non-null response. Otherwise onFailed receives the exception
				// given to onResult, which may be null.
				return privacyGroupResponse != null;
			}

			public void onResult(boolean result, Exception e) {
				if (listener != null) {
					if (result) {
						listener.onSuccess(privacyGroupResponse);
					} else {
						listener.onFailed(e);
					}
				}
			}
		});

		task.setCancelable(false);
		task.execute();
	}

	/**
	 * Replaces the contents of userHashList with the hashes of userList, in order. If either list
	 * is null, nothing changes.
	 */
	public static void mergeUserHashList(List<GraphUser> userList, List<String> userHashList) {
		if (userList == null) {
			return;
		}

		if (userHashList == null) {
			return;
		}

		if (!userHashList.isEmpty()) {
			userHashList.clear();
		}

		for (GraphUser graphUser : userList) {
			userHashList.add(graphUser.userHash);
		}
	}

	/**
	 * Result of compareSelectedUserList: userList holds the edited users, and removUserHashList
	 * holds hashes dropped from the selection.
	 */
	public static final class SelectContainer {
		public final List<GraphUser> userList = new ArrayList<GraphUser>();

		public final List<String> addUserHashList = new ArrayList<String>();
		public final List<String> removUserHashList = new ArrayList<String>();
	}

	/**
	 * Compares the edited users against the previous selection by hash. With edit [A, B] and
	 * selected [B, C], userList is [A, B], the add list is [A] and the remove list is [C]. Returns
	 * null if either input is null. Each lookup uses List.contains, so the cost grows with the
	 * product of the two sizes.
	 */
	public static SelectContainer compareSelectedUserList(List<GraphUser> editUserList, List<String> selectedUserHashList) {
		if (editUserList == null || selectedUserHashList == null) {
			return null;
		}

		SelectContainer selectContainer = new SelectContainer();

		List<String> editUserHashList = new ArrayList<String>();
		for (GraphUser graphUser : editUserList) {
			editUserHashList.add(graphUser.userHash);

			boolean existsUser = selectedUserHashList.contains(graphUser.userHash);
			if (!existsUser) {
				selectContainer.addUserHashList.add(graphUser.userHash);
			}

			selectContainer.userList.add(graphUser);
		}

		for (String userHash : selectedUserHashList) {
			boolean existsUser = editUserHashList.contains(userHash);
			if (!existsUser) {
				selectContainer.removUserHashList.add(userHash);
			}
		}

		return selectContainer;
	}

	public static void saveSelectUserList(final Activity activity, final ArrayList<GraphUser> selectUserList, final PrivacyHelper.OnResponse<List<GraphUser>> listener) {
		LOG.debug("saveSelectUserList() - activity: " + activity + ", selectUserList: " + selectUserList);

		// A null list fails at once with a null exception, and no task is started.
		if (selectUserList == null) {
			if (listener != null)
				listener.onFailed(null);
			return;
		}

		ProgressAsyncTaskRe task = new ProgressAsyncTaskRe(activity, new HandyAsyncCommand() {
			public boolean executeExceptionSafely() {
				String rootFilePath = StoreUtils.getSafeInternalFilesPath();
				String filePath = rootFilePath + "/privacySelect.bin";

				StoreUtils.saveObject(filePath, selectUserList);
				LOG.debug("saveSelectUserList() - filePath: " + filePath);
				
				if (selectUserList != null)
					LOG.debug("saveSelectUserList() - selectUserList.size(): " + selectUserList.size() + " - " + selectUserList);

				// Success is judged by the file being present after the write.
				return (new File(filePath)).exists();
			}

			public void onResult(boolean result, Exception e) {
				if (listener != null) {
					if (result) {
						listener.onSuccess(selectUserList);
					} else {
						listener.onFailed(e);
					}
				}
			}
		});

		task.setCancelable(false);
		task.execute();
	}

	public static void loadSelectUserList(Activity activity, UserSelectable userSelectable, final PrivacyHelper.OnResponse<List<GraphUser>> listener) {
		LOG.debug("loadSelectUserList() - activity: " + activity + ", userSelectable: " + userSelectable);

		// An in-memory selection from the UserSelectable takes precedence and is returned without
		// reading the file.
		if (userSelectable != null) {
			List<GraphUser> selectUserList = userSelectable.getSelectUserList();
			if (selectUserList != null) {
				if (listener != null)
					listener.onSuccess(selectUserList);
				return;
			}
		}

		ProgressAsyncTaskRe task = new ProgressAsyncTaskRe(activity, new HandyAsyncCommand() {
			List<GraphUser> lastSelectUserList;

			public boolean executeExceptionSafely() {
				String rootFilePath = StoreUtils.getSafeInternalFilesPath();
				String filePath = rootFilePath + "/privacySelect.bin";

				lastSelectUserList = (List<GraphUser>) StoreUtils.loadObject(filePath);
				LOG.debug("loadSelectUserList() - filePath: " + filePath);
				
				if (lastSelectUserList != null)
					LOG.debug("loadSelectUserList()- lastSelectUserList.size(): " + lastSelectUserList.size() + " - " + lastSelectUserList);

				// The file is deleted after reading whether or not it could be read, so the next
				// load without a fresh save finds nothing and fails.
				File saveFile = new File(filePath);
				if (saveFile.exists()) {
					LOG.debug("loadSelectUserList() - delete: " + saveFile.getAbsolutePath());
					saveFile.delete();
				}

				return (lastSelectUserList != null);
			}

			public void onResult(boolean result, Exception e) {
				if (listener != null) {
					if (result) {
						listener.onSuccess(lastSelectUserList);
					} else {
						listener.onFailed(e);
					}
				}
			}
		});

		task.setCancelable(false);
		task.execute();
	}
}
