/*
 * Runs pick and unpick requests for a post and finds the current user's entry in a list of picks.
 * Both entry points first require a login. They then check through isPossible that the post is
 * idle and in the opposite state, mark it processing, and hand off to PickRequest. PickRequest
 * calls onPrepared, runs the API call through an error-aware async task, and clears the processing
 * flag in its result callback before reporting to the listener. Unpicking first waits for the user
 * to confirm in a dialog. getMockPick builds a local Pick for the current user with pickId -1.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PickAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.model.container.PageableListContainer;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class PickHelper {
	/**
	 * Callbacks for one request: onPrepared comes before the task starts, then at most one of
	 * onSuccess or onFailed. Some "already done" error codes end the request with neither.
	 */
	public static interface OnRequest {
		void onPrepared(Post post);

		void onSuccess(Post post, Object response);

		void onFailed(Post post, Object response, Exception e);
	}

	/**
	 * A pick needs pickable true and an unpick needs it false. A post already marked processing is
	 * refused, which keeps a second tap from sending a duplicate request.
	 */
	protected static boolean isPossible(Post post, boolean requestPick) {
		return (post != null) && !post.isProcessing() && (post.pickable == requestPick);
	}

	public static void pickPost(Activity activity, Post post, OnRequest listener) {
		// When not logged in, the user is asked to log in, and no request or listener call is
		// made.
		if (!LoginFacade.isLogined()){
			// DIALOG_CONFIRM_TO_LOG_IN: login request dialog
			DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
		} else {
			if (isPossible(post, true)) {
				post.setProcessing(true);
	
				PickRequest request = new PickRequest(activity, post, true, listener);
				request.execute();
			}
		}
	}

	public static void unpickPost(final FragmentActivity activity, final Post post, final OnRequest listener) {
		if (!LoginFacade.isLogined()){
			// DIALOG_CONFIRM_TO_LOG_IN: login request dialog
			DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
		} else {
			if (isPossible(post, false)) {
				// The processing flag is set only when the positive button is pressed, so closing
				// the dialog leaves the post unchanged and free to retry.
				new AlertDialogFragment.Builder(activity,true).setTitle(R.string.pick_unpick_action)
						.setMessage(R.string.dialog_to_refuse_pick).setNegativeButton(R.string.close, null)
						.setPositiveButton(R.string.pick_unpick_action, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								post.setProcessing(true);
	
								PickRequest request = new PickRequest(activity, post, false, listener);
								request.execute();
							}
						},true).show();
			}
		}
	}

	public static Pick getMockPick(Post post) {
		if (post == null) {
			return null;
		}

		String userHash = UserProfileHelper.getUserHash();

		Pick mock = new Pick();
		mock.postId = post.postId;
		// -1 marks a pick that has no server-side id.
		mock.pickId = -1L;

		// Prefers the cached profile for the nick and images. Without it, only the stored hash and
		// nick are used, and both image URLs are null.
		UserProfile profile = UserProfileHelper.loadUserProfileInCache(userHash);
		if (profile != null) {
			mock.userHash = profile.userHash;
			mock.userNick = profile.userNick;

			mock.setUserProfileImageProxyUrl(profile.mediaImageProxyThumbnailUrl);
			mock.setUserProfileImageObsUrl(profile.obsImageUrl);
		} else {
			mock.userHash = userHash;
			mock.userNick = UserProfileHelper.getUserNick();

			mock.setUserProfileImageProxyUrl(null);
			mock.setUserProfileImageObsUrl(null);
		}

		return mock;
	}

	public static int getPickPosition(Post post) {
		if (post == null) {
			return -1;
		}

		String userHash = UserProfileHelper.getUserHash();
		if (StringUtils.isBlank(userHash)) {
			return -1;
		}

		// Stops early when the post has no repicks or its loaded list is empty. Otherwise it
		// returns the first index whose userHash equals the current user's, for example 2 when the
		// user's pick is third.
		if (post.repickCount == 0 || post.pickList.isEmpty()) {
			return -1;
		}

		PageableListContainer<Pick> pickList = post.pickList;
		for (int i = 0, count = pickList.size(); i < count; ++i) {
			Pick pick = pickList.get(i);

			if (userHash.equals(pick.userHash)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same search as the post variant, run over a plain list and without the repick count check.
	 */
	public static int getPickPosition(List<Pick> pickList) {
		if (pickList == null) {
			return -1;
		}

		String userHash = UserProfileHelper.getUserHash();
		if (StringUtils.isBlank(userHash)) {
			return -1;
		}

		if (pickList.isEmpty()) {
			return -1;
		}

		for (int i = 0, count = pickList.size(); i < count; ++i) {
			Pick pick = pickList.get(i);

			if (userHash.equals(pick.userHash)) {
				return i;
			}
		}

		return -1;
	}

	private static class PickRequest {
		final Context context;
		final Post post;
		final boolean requestPick;
		final OnRequest listener;

		public PickRequest(Context context, Post post, boolean requestPick, OnRequest listener) {
			this.context = context;
			this.post = post;
			this.requestPick = requestPick;
			this.listener = listener;
		}

		/**
		 * The listener hears of the request before the task runs, so it can react while the call
		 * is in flight.
		 */
		public void execute() {
			if (listener != null) {
				listener.onPrepared(post);
			}

			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand() {
				Pick pick;
				Integer unpick;

				// Success means the API returned a non-null value: the new Pick for a pick, or the
				// returned Integer for an unpick.
				public boolean executeExceptionSafely() {
					PickAPI api = new PickAPI();

					if (requestPick) {
						pick = api.setPick(post.postId);

						return (pick != null);
					} else {
						unpick = api.setUnPick(post.postId);

						return (unpick != null);
					}
				}

				public void onResult(boolean result, Exception e) {
					// Cleared first so that every outcome, including the early returns below,
					// frees the post for another request.
					post.setProcessing(false);

					if (e != null && e instanceof InvalidStatusCodeExceptionEx) {
						InvalidStatusCodeExceptionEx invalidStatus = (InvalidStatusCodeExceptionEx) e;
						// An already-picked error on a pick, or already-unpicked on an unpick,
						// means the server is already in the wanted state, so the method returns
						// with no listener call. A mismatched code breaks out and is reported as a
						// failure below. Access denied goes straight to onFailed, and other codes
						// fall through to the normal report.
						ErrorCode errorCode = ErrorCode.valueOf(invalidStatus.actualCode);	
						switch(errorCode) {
							case CODE_ALREADY_PICKED_POST: 
								if (requestPick) return;
								break;
							case CODE_ALREADY_UNPICKED_POST:
								if (!requestPick) return;
								break;
							case CODE_ACCESS_DENIED_POST:
								if (listener != null)
									listener.onFailed(post, pick, e);
								return;
						}
					}

					if (listener != null) {
						if (result) {
							if (requestPick)
								listener.onSuccess(post, pick);
							else
								listener.onSuccess(post, unpick);
						} else {
							if (requestPick)
								listener.onFailed(post, pick, e);
							else
								listener.onFailed(post, unpick, e);
						}
					}
				}
			});
			// These three codes are handled in onResult, so the task is told never to show its own
			// error message for them.
			task.addAlwaysHideErrorCode(ErrorCode.CODE_ALREADY_PICKED_POST);
			task.addAlwaysHideErrorCode(ErrorCode.CODE_ALREADY_UNPICKED_POST);
			task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);
			task.execute();
		}
	}
}
