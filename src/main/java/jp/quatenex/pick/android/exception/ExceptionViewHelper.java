/*
 * Shows one status view (loading, error or empty) inside the container supplied by an ErrorView,
 * chosen either directly as a ViewType or by mapping an exception in showError. showView hides
 * every other child of the container, inflates or reuses the matching ViewStub, fills its text
 * views and click listeners, then reveals it after a short delay. All state is static: one Handler
 * and one pending reveal Runnable, which hideView and each new inflate cancel so that only the
 * latest request becomes visible. Calls should come from the thread whose looper the Handler is
 * bound to.
 */
package jp.quatenex.pick.android.exception;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import java.util.IllegalFormatException;
import java.util.Locale;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.common.android.safefilter.util.NetworkTestUtils;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.Refreshable;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;

public class ExceptionViewHelper {
	/**
	 * Milliseconds between preparing the chosen view as INVISIBLE and the posted Runnable making
	 * it VISIBLE.
	 */
	private static final long INFLATED_VISIBLE_DELAY = 100;
	/**
	 * Created when the class is initialized, so it binds to the looper of the thread that first
	 * loads this class; every delayed reveal runs there.
	 */
	private final static Handler handler = new Handler();
	/**
	 * The only pending reveal. Non-null means a view is prepared and waiting to be shown; showView
	 * uses it to ignore a repeat request, and the Runnable itself checks it so a cleared one does
	 * nothing.
	 */
	private static Runnable inflateRunnable = null;

	public static void showLoadingView(ErrorView errorView) {
		showView(errorView, ViewType.LOADING, null, null);
	}

	public static void showView(ErrorView errorView, ViewType viewType) {
		showView(errorView, viewType, null, null);
	}

	/**
	 * Returns without change when errorView or its container is null, when a RefreshableListView
	 * is showing its own progress, or when the requested view is already VISIBLE or is INVISIBLE
	 * with a reveal still pending. Otherwise null or empty arrays are replaced by defaults, which
	 * may themselves be null.
	 */
	public static void showView(ErrorView errorView, ViewType viewType,
			CharSequence[] messages, View.OnClickListener[] clickListeners) {
		if (errorView == null) {
			return;
		}
		
		boolean listFlag = (errorView instanceof RefreshableListView);
		
		if (true == listFlag) {
			RefreshableListView listView = (RefreshableListView)errorView;
			if (true == listView.isShowInnerProgress()) return;
		}
		
		ViewGroup errorLayout = errorView.getErrorViewGroup();
		if (errorLayout == null) {
			return;
		}

		// The inflated id exists only after the stub has been inflated once; before that this
		// returns null and both repeat checks are skipped.
		View alreadyVisiableView = errorLayout.findViewById(viewType.inflatedId);
		if (alreadyVisiableView != null) {
			if (alreadyVisiableView.getVisibility() == View.VISIBLE) {
				return;
			}

			// INVISIBLE with a pending Runnable means this same view is partway through its
			// delayed reveal; going on would restart the delay.
			if (inflateRunnable != null && alreadyVisiableView.getVisibility() == View.INVISIBLE) {
				return;
			}
		}

		if (messages == null || messages.length == 0) {
			messages = getDefaultMessage(errorLayout, viewType);
		}

		if (clickListeners == null || clickListeners.length == 0) {
			clickListeners = getDefaultClickListener(errorLayout, viewType);
		}

		inflateViewStub(errorLayout, viewType, messages, clickListeners);
		
		// The list recomputes its layout after the container's content changes.
		if (true == listFlag) {
			RefreshableListView listView = (RefreshableListView)errorView;
			listView.updateLayout();
		}
		
		// The container becomes visible at once, while the chosen child stays INVISIBLE until the
		// delayed Runnable fires.
		errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Only EMPTY_PERSON gets a default, the no-contents string; every other type returns null, so
	 * postInflateViewStub leaves its texts as they are.
	 */
	protected static CharSequence[] getDefaultMessage(ViewGroup errorLayout,
			ViewType viewType) {
		boolean makeMessage = ViewType.EMPTY_PERSON == viewType;
		CharSequence[] messages = null;
		if (makeMessage == true) {
			Context context = errorLayout.getContext();
			messages = new CharSequence[] { context
					.getString(R.string.exception_no_contents) };
		}
		return messages;
	}

	/**
	 * Only the two network types get a default, and only when the container's Context implements
	 * Refreshable; the listener then calls onRefreshByMenu. Otherwise null is returned and the
	 * click views get no new listener.
	 */
	protected static android.view.View.OnClickListener[] getDefaultClickListener(
			ViewGroup errorLayout, ViewType viewType) {
		boolean makeClickListener = ViewType.EXCEPTION_NETWORK == viewType || ViewType.EXCEPTION_NETWORK_NO_ICON == viewType;
		View.OnClickListener[] clickListeners = null;
		if (makeClickListener == true) {
			Context context = errorLayout.getContext();
			if (context instanceof Refreshable) {
				final Refreshable refreshable = (Refreshable) context;
				View.OnClickListener refreshListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshable.onRefreshByMenu();
					}
				};
				clickListeners = new View.OnClickListener[] { refreshListener };
			}
		}
		return clickListeners;
	}

	public static void setErrorViewBackgroundColor(ErrorView errorView,
			int backgroundColorResId) {
		ViewGroup errorLayout = errorView.getErrorViewGroup();

		if (errorLayout == null) {
			return;
		}

		errorLayout.setBackgroundResource(backgroundColorResId);
	}

	public static void showError(ErrorView errorView, ViewType viewType,
			Exception exception, boolean clearError) {
		showError(errorView, viewType, null, null, exception, clearError, true);
	}

	/**
	 * Always hides the current view first; with clearError false that is all it does.
	 * NotModifiedException, a null exception and any unmapped exception show the requested
	 * viewType; the status-code, response and network exceptions override it.
	 */
	public static void showError(ErrorView errorView, ViewType viewType,
			CharSequence[] messages, View.OnClickListener[] clickListeners,
			Exception exception, boolean clearError, boolean networkExceptionWithIcon) {
		hideView(errorView);
		if (clearError == false) {
			return;
		}

		if (exception == null) {
			showView(errorView, viewType, messages, clickListeners);
			return;
		}

		if (exception instanceof NotModifiedException) {
			if (clearError == true) {
				showView(errorView, viewType, messages, clickListeners);
			}
			return;
		}

		// Must be tested before InvalidStatusCodeException, which this subclass extends, or these
		// codes would fall into the network branch. For example, CODE_USER_DELETED shows
		// EXCEPTION_USER_NOTEXISTS, and an unlisted code shows EXCEPTION_UNKNOWN.
		if (exception instanceof InvalidStatusCodeExceptionEx) {
			InvalidStatusCodeExceptionEx statusCodeException = (InvalidStatusCodeExceptionEx) exception;
			ErrorCode errorCode = ErrorCode.valueOf(statusCodeException.actualCode);
			switch (errorCode) {
				case CODE_ACCESS_DENIED_POST: {
					showView(errorView, ViewType.EXCEPTION_ACCESS_DENIED, messages, clickListeners);
					break;
				}
				case CODE_USER_NOT_EXIST: {
					// fall through
				}
				case CODE_USER_DELETED: {
					showView(errorView, ViewType.EXCEPTION_USER_NOTEXISTS, messages, clickListeners);
					break;
				}
				default: {
					showView(errorView, ViewType.EXCEPTION_UNKNOWN, messages, clickListeners);
					break;
				}
			}
			return;
		}

		if (exception instanceof InvalidStatusCodeException) {
			// Caller listeners are dropped here; showNetworkException passes null so the refresh
			// default from getDefaultClickListener applies.
			showNetworkException(errorView, messages, networkExceptionWithIcon);
			return;
		}

		if (exception instanceof InvalidResponseException) {
			showNetworkException(errorView, messages, networkExceptionWithIcon);
			return;
		}

		if (exception instanceof NetworkException) {
			showNetworkException(errorView, messages, networkExceptionWithIcon);
			return;
		}

		showView(errorView, viewType, messages, clickListeners);
		return;
	}

	private static void showNetworkException(ErrorView errorView, CharSequence[] messages, boolean networkExceptionWithIcon) {
		if (networkExceptionWithIcon == true) {
			showView(errorView, ViewType.EXCEPTION_NETWORK, messages, null);
		}
		else {
			showView(errorView, ViewType.EXCEPTION_NETWORK_NO_ICON, messages, null);
		}
	}
	
	/**
	 * Cancels the pending reveal first, so a late Runnable cannot show a view after it has been
	 * hidden. It then resets the list's added height and sets every child and the container to
	 * GONE.
	 */
	protected static void hideView(ErrorView errorView) {
		if (errorView == null) {
			return;
		}
		clearInflateRunnable();
		
		boolean listFlag = (errorView instanceof RefreshableListView);
		if (true == listFlag) {
			RefreshableListView listView = (RefreshableListView)errorView;
			listView.setAddedViewHeight(0);
		}

		ViewGroup exceptionViewGroup = errorView.getErrorViewGroup();
		// Returns quietly if the ErrorView returns a null container, as showView does.
		if (exceptionViewGroup == null) {
			return;
		}
		int childCount = exceptionViewGroup.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View childAt = exceptionViewGroup.getChildAt(i);
			childAt.setVisibility(View.GONE);
		}
		exceptionViewGroup.setVisibility(ViewGroup.GONE);
	}

	/**
	 * Every case passes on the same ViewType it matched, so each child is handled by
	 * setVisibility: the matching stub is inflated, an already inflated match is refilled, and
	 * everything else becomes GONE. Clearing first cancels any reveal posted by an earlier call.
	 */
	private static void inflateViewStub(ViewGroup exceptionViewGroup,
			ViewType viewType, CharSequence[] messages,
			View.OnClickListener[] clickListeners) {
		clearInflateRunnable();

		int childCount = exceptionViewGroup.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View childAt = exceptionViewGroup.getChildAt(i);

			switch (viewType) {
			case LOADING: {
				setVisibility(childAt, ViewType.LOADING, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_NOTEXISTS: {
				setVisibility(childAt, ViewType.EXCEPTION_NOTEXISTS, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_USER_NOTEXISTS: {
				setVisibility(childAt, ViewType.EXCEPTION_USER_NOTEXISTS,
						messages, clickListeners);
				break;
			}
			case EXCEPTION_BLIND: {
				setVisibility(childAt, ViewType.EXCEPTION_BLIND, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_BLIND_OWNER: {
				setVisibility(childAt, ViewType.EXCEPTION_BLIND_OWNER, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_NETWORK: {
				setVisibility(childAt, ViewType.EXCEPTION_NETWORK, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_NETWORK_NO_ICON: {
				setVisibility(childAt, ViewType.EXCEPTION_NETWORK_NO_ICON, messages,
						clickListeners);
				break;
			}
			case EXCEPTION_SHARE_REG_CONFIRM: {
				setVisibility(childAt, ViewType.EXCEPTION_SHARE_REG_CONFIRM,
						messages, clickListeners);
				break;
			}
			case EXCEPTION_SHARE_FRIEND_OPEN: {
				setVisibility(childAt, ViewType.EXCEPTION_SHARE_FRIEND_OPEN,
						messages, clickListeners);
				break;
			}
			case EXCEPTION_ACCESS_DENIED: {
				setVisibility(childAt, ViewType.EXCEPTION_ACCESS_DENIED,
						messages, clickListeners);
				break;
			}
			case EXCEPTION_UNKNOWN: {
				setVisibility(childAt, ViewType.EXCEPTION_UNKNOWN,
						messages, clickListeners);
				break;
			}
			case EMPTY_POST: {
				setVisibility(childAt, ViewType.EMPTY_POST, messages,
						clickListeners);
				break;
			}
			case EMPTY_COMMENTS: {
				setVisibility(childAt, ViewType.EMPTY_COMMENTS, messages,
						clickListeners);
				break;
			}
			case EMPTY_SEARCH: {
				setVisibility(childAt, ViewType.EMPTY_SEARCH, messages,
						clickListeners);
				break;
			}
			case EMPTY_PICK: {
				setVisibility(childAt, ViewType.EMPTY_PICK, messages,
						clickListeners);
				break;
			}
			case EMPTY_FOLLOW: {
				setVisibility(childAt, ViewType.EMPTY_FOLLOW, messages,
						clickListeners);
				break;
			}
			case EMPTY_DM_MAIN: {
				setVisibility(childAt, ViewType.EMPTY_DM_MAIN, messages, clickListeners);
				break;
			}
			case EMPTY_DM_USER: {
				setVisibility(childAt, ViewType.EMPTY_DM_USER, messages, clickListeners);
				break;
			}
			case EMPTY_DM_DETAIL: {
				setVisibility(childAt, ViewType.EMPTY_DM_DETAIL, messages, clickListeners);
				break;
			}
			case EMPTY_NEWS: {
				setVisibility(childAt, ViewType.EMPTY_NEWS, messages, clickListeners);
				break;
			}		
			case EMPTY_PERSON: {
				setVisibility(childAt, ViewType.EMPTY_PERSON, messages,
						clickListeners);
				break;
			}
			case EMPTY_FAVORITE: {
				setVisibility(childAt, ViewType.EMPTY_FAVORITE, messages,
						clickListeners);
				break;
			}
			case EMPTY_PRIVACYGROUP: {
				setVisibility(childAt, ViewType.EMPTY_PRIVACYGROUP, messages,
						clickListeners);
				break;
			}
			case EMPTY_PRIVACYGROUP_MEMBER: {
				setVisibility(childAt, ViewType.EMPTY_PRIVACYGROUP_MEMBER, messages,
						clickListeners);
				break;
			}
			case EMPTY_FRIENDS: {
				setVisibility(childAt, ViewType.EMPTY_FRIENDS, messages, clickListeners);
				break;
			}
			}
		}
	}

	/**
	 * A child is matched by id against either the stub id or the inflated id of the type.
	 */
	private static void setVisibility(View childAt, ViewType viewType,
			CharSequence[] messages, View.OnClickListener[] clickListeners) {
		int id = childAt.getId();
		View parentView = (View) childAt.getParent();

		if (id == viewType.id) {
			ViewStub vs = (ViewStub) childAt;
			// Making an uninflated ViewStub INVISIBLE inflates its layout and replaces the stub in
			// its parent. The next lookup relies on the inflated layout carrying
			// viewType.inflatedId.
			vs.setVisibility(View.INVISIBLE);

			View inflated = parentView.findViewById(viewType.inflatedId);
			postInflateViewStub(viewType, parentView, inflated, messages, clickListeners);
			// Stored so that hideView, a later inflate or showView's repeat check can see and
			// cancel this reveal.
			inflateRunnable = makeVisiableRunnable(inflated);
			handler.postDelayed(inflateRunnable, INFLATED_VISIBLE_DELAY);
		} else if (id == viewType.inflatedId) {
			postInflateViewStub(viewType, parentView, childAt, messages, clickListeners);
			inflateRunnable = makeVisiableRunnable(childAt);
			handler.postDelayed(inflateRunnable, INFLATED_VISIBLE_DELAY);
		} else {
			childAt.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the queued reveal from the Handler and forgets it; nothing happens when none is
	 * pending.
	 */
	private static void clearInflateRunnable() {
		if (inflateRunnable != null) {
			handler.removeCallbacks(inflateRunnable);
			inflateRunnable = null;
		}
	}

	/**
	 * The null check lets a Runnable that was cleared but already dequeued do nothing. The finally
	 * block resets the field in every case, so showView stops treating the view as pending even if
	 * setVisibility threw.
	 */
	private static Runnable makeVisiableRunnable(final View invisibleView) {
		return new Runnable() {
			public void run() {
				if (inflateRunnable == null) {
					return;
				}
				try {
					invisibleView.setVisibility(View.VISIBLE);
				} catch (Exception ignore) {
					Base.LOG.error(ignore);
				} finally {
					inflateRunnable = null;
				}
			}
		};
	}

	/**
	 * Runs in four steps on the inflated view: touch blocking for some types, texts, click
	 * listeners, and the network fail view.
	 */
	private static void postInflateViewStub(ViewType viewType, View parentView,
			View inflated, CharSequence[] messages,
			View.OnClickListener[] clickListeners) {
		// Set for the types whose layouts carry buttons or refresh actions; for these the parent
		// is passed to RefreshableListHelper.ignoreTouchEvent.
		boolean needStopDoubleTab = false;
		switch (viewType) {
		case EMPTY_FAVORITE:
		case EMPTY_PRIVACYGROUP:
		case EMPTY_FRIENDS:
		case EMPTY_PRIVACYGROUP_MEMBER:
		case EXCEPTION_BLIND_OWNER:
		case EXCEPTION_NETWORK:
		case EXCEPTION_NETWORK_NO_ICON:
		case EXCEPTION_SHARE_REG_CONFIRM:
		case EXCEPTION_SHARE_FRIEND_OPEN:
			needStopDoubleTab = true;
			break;
		default:
			break;
		}
		if (needStopDoubleTab) {
			RefreshableListHelper.ignoreTouchEvent(parentView);
		}

		// messages[i] pairs with textViewIds[i] and defaultTextIds[i]; ids of 0 or less are
		// skipped, so the {0} placeholders disable text filling. A Spannable is set as it is; any
		// other message is formatted into its default string with Locale.US. For example,
		// EMPTY_SEARCH with {"cats"} formats "cats" into formatter_string for
		// exception_no_serarch_text.
		if (viewType.textViewIds != null && viewType.textViewIds.length > 0
				&& messages != null && messages.length > 0) {
			int size = viewType.textViewIds.length;
			for (int i = 0; i < size; ++i) {
				int messageViewId = viewType.textViewIds[i];
				if (messageViewId <= 0) {
					continue;
				}
				View messageView = inflated.findViewById(messageViewId);
				if (messageView instanceof TextView) {
					TextView textView = (TextView) messageView;
					CharSequence message = messages[i];
					if (message instanceof Spannable) {
						textView.setText(message);
					} else {
						try {
							int defaultId = viewType.defaultTextIds[i];
							Context context = textView.getContext();
							CharSequence defaultText = context.getText(defaultId);
							// An empty or missing default string leaves the text view unchanged.
							if (defaultText != null && defaultText.length() > 0) {
								String updatedMessage = String.format(Locale.US,
										defaultText.toString(), message);
								textView.setText(updatedMessage);
							}
						} catch (IllegalFormatException exception) {
							textView.setText(message);
						}
					}
				}
			}
		}

		// clickListeners[i] pairs with clickViewIds[i]; views with no listener at their index keep
		// whatever they had. For example, EXCEPTION_BLIND_OWNER given one listener sets it only on
		// show_post_button.
		if (viewType.clickViewIds != null && viewType.clickViewIds.length > 0) {
			int length = (clickListeners == null) ? 0 : clickListeners.length;
			int size = viewType.clickViewIds.length;
			for (int i = 0; i < size; ++i) {
				int clickViewId = viewType.clickViewIds[i];
				if (clickViewId <= 0) {
					continue;
				}
				View clickView = inflated.findViewById(clickViewId);
				if (clickView != null && length > i) {
					clickView.setOnClickListener(clickListeners[i]);
				}
			}
		}

		// For both network types, the inflated view is also passed to
		// NetworkTestUtils.showFailView, but only when its Context is a FragmentActivity.
		boolean showFailView = ViewType.EXCEPTION_NETWORK == viewType
				|| ViewType.EXCEPTION_NETWORK_NO_ICON == viewType;
		if (showFailView == true) {
			Context context = inflated.getContext();
			if (context instanceof FragmentActivity) {
				context = (FragmentActivity)context;
				NetworkTestUtils.showFailView((FragmentActivity)context, inflated);
			}
		}
	}

	/**
	 * Each constant holds the stub id, the id of the inflated layout, parallel arrays of text view
	 * ids and default format string ids, and the ids of the clickable views. An entry of 0 means
	 * none.
	 */
	public static enum ViewType {
		LOADING(R.id.loading_layout, R.id.loading, new int[] {0}, new int[] {0}, new int[] {0}),
		EXCEPTION_NOTEXISTS(R.id.exception_not_exists_layout, R.id.exception_not_exists, new int[] {0}, new int[] {0}, new int[] {0}),
		EXCEPTION_USER_NOTEXISTS(R.id.exception_user_not_exists_layout, R.id.exception_user_not_exists, new int[] {0}, new int[] {0}, new int[] {0}),
		EXCEPTION_BLIND(R.id.exception_blind_layout, R.id.exception_blind, new int[] {0}, new int[] {0}, new int[] {0}),
		EXCEPTION_BLIND_OWNER(R.id.exception_blind_owner_layout, R.id.exception_blind_owner, new int[] {0}, new int[] {0}, new int[] {R.id.show_post_button, R.id.delete_post_Button}),
		EXCEPTION_NETWORK(R.id.exception_network_layout, R.id.exception_network, new int[] {0}, new int[] {0}, new int[] {R.id.exception_button}),
		EXCEPTION_NETWORK_NO_ICON(R.id.exception_network_without_icon_layout, R.id.exception_network_without_icon, new int[] {0}, new int[] {0}, new int[] {R.id.exception_button}),
		EXCEPTION_SHARE_REG_CONFIRM(R.id.exception_share_reg_confirm_layout, R.id.exception_share_reg_confirm, new int[] { R.id.share_exception_title, R.id.share_exception_button }, new int[] { R.string.share_reg_confirm_exception_title_format, R.string.share_reg_confirm_exception_button }, new int[] { R.id.share_exception_button } ),
		EXCEPTION_SHARE_FRIEND_OPEN(R.id.exception_share_friend_open_layout, R.id.exception_share_friend_open, new int[] {0}, new int[] {0}, new int[] { R.id.share_exception_button } ),
		EXCEPTION_ACCESS_DENIED(R.id.exception_access_denied_layout, R.id.exception_access_denied, new int[] {0}, new int[] {0}, new int[] {0}),
		EXCEPTION_UNKNOWN(R.id.exception_unknown_layout, R.id.exception_unknown, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_POST(R.id.exception_no_posts_layout, R.id.exception_no_posts, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_COMMENTS(R.id.exception_no_comments_layout, R.id.exception_no_comments, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_SEARCH(R.id.exception_no_search_layout, R.id.exception_no_search, new int[] {R.id.exception_no_serarch_text}, new int[] {R.string.formatter_string}, new int[] {0}),
		EMPTY_PICK(R.id.exception_no_pick_layout, R.id.exception_no_pick, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_DM_MAIN(R.id.exception_no_dm_main_layout, R.id.exception_no_dm_main, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_DM_USER(R.id.exception_no_dm_user_layout, R.id.exception_no_dm_user, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_DM_DETAIL(R.id.exception_no_dm_detail_layout, R.id.exception_no_dm_detail, new int[] {0}, new int[] {0}, new int[] {0}),
		EMPTY_NEWS(R.id.exception_no_news_layout, R.id.exception_no_news, new int[] {0}, new int[] {0}, new int[] {0}),		
		EMPTY_PERSON(R.id.exception_no_person_layout, R.id.exception_no_person, new int[] {R.id.empty_exception_text}, new int[] {R.string.formatter_string}, new int[] {0}),
		EMPTY_FOLLOW(R.id.exception_no_follow_layout, R.id.exception_no_follow, new int[] {R.id.exception_follow_text}, new int[] {R.string.formatter_string}, new int[] {0}),
		EMPTY_FAVORITE(R.id.exception_empty_favorite_layout, R.id.exception_empty_favorite, new int[] {R.id.favorite_empty_title}, new int[] {R.string.formatter_string}, new int[] {R.id.favorite_empty_button}),
		EMPTY_PRIVACYGROUP(R.id.exception_empty_privacygroup_layout, R.id.exception_empty_privacygroup, new int[] {0}, new int[] {0}, new int[] {R.id.create_list_button}),
		EMPTY_PRIVACYGROUP_MEMBER(R.id.exception_empty_privacygroup_member_layout, R.id.exception_empty_privacygroup_member, new int[] {0}, new int[] {0}, new int[] {R.id.create_member_button}),
		EMPTY_FRIENDS(R.id.exception_empty_friends_layout, R.id.exception_empty_friends, new int[] {0}, new int[] {0}, new int[] {0});
		;

		protected final int[] textViewIds;
		protected final int[] defaultTextIds;
		protected final int[] clickViewIds;
		protected final int id;
		protected final int inflatedId;

		ViewType(int id, int inflatedId, int[] textViewIds, int[] defaultTextIds, int[] clickViewIds) {
			this.id = id;
			this.inflatedId = inflatedId;
			this.textViewIds = textViewIds;
			this.defaultTextIds = defaultTextIds;
			this.clickViewIds = clickViewIds;
		}
	}

	/**
	 * Supplies the container holding the ViewStubs; returning null makes the helper's show and
	 * hide calls do nothing.
	 */
	public interface ErrorView {
		ViewGroup getErrorViewGroup();
	}
}
