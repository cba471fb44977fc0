/*
 * Hosts a four-tab friend search screen for Facebook, Twitter, Pick and Line, with each tab a
 * fragment registered in onInitialize under its enum name. Tab clicks go through
 * selectFrameOrListTop to selectFrame, which marks one tab view selected, sends an analytics event
 * and switches the current tab. Fragments ask for social credentials through getSocialToken. If
 * the service is not connected, the activity starts a connection and finishes the request later in
 * onSocialServiceChanged, using the pending listener and lastConnectSocialService as shared state.
 * Only the Facebook and Twitter tabs map to a social controller.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragment.SearchFriendFragment;
import jp.quatenex.pick.android.fragment.SearchLineFriendFragment;
import jp.quatenex.pick.android.fragment.SearchSocialFriendFragment;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.fragmentactivity.BaseShareFragmentActivity;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;

public class SearchFriendFragmentActivity extends BaseShareFragmentActivity {

	/**
	 * Each tabIdx equals the constant's ordinal, so getListTypeFromTabIdx can index values()
	 * directly; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public enum TabType {
		FACEBOOK(0, "ffd_fcb"), 
		TWITTER(1, "ffd_twt"), 
		PICK(2, "ffd_pck"), 
		LINE(3, "ffd_line");

		public final int tabIdx;
		public final String nStatCode;

		private TabType(int idx, String nstatCode) {
			this.tabIdx = idx;
			this.nStatCode = nstatCode;
		}

		static TabType getListTypeFromTabIdx(int tabIdx) {
			TabType[] tabType = TabType.values();
			return tabType[tabIdx];
		}
	}

	/**
	 * With no tab given, the screen opens on the LINE tab (index 3).
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SearchFriendFragmentActivity.class);
		intent.putExtra("tabIdx", TabType.LINE.tabIdx);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, TabType tabType) {
		Intent intent = new Intent(context, SearchFriendFragmentActivity.class);
		intent.putExtra("tabIdx", tabType.tabIdx);
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, int requestCode, TabType tabType) {
		Intent intent = new Intent(activity, SearchFriendFragmentActivity.class);
		intent.putExtra("tabIdx", tabType.tabIdx);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Analytics area code sent with every tab selection event from selectFrame.
	 */
	private static final String areaCode = "ffd_hdr";
	private View facebookTab;
	private View twitterTab;
	private View pickTab;
	private View lineTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend_fragment_activity);
		initUI();
		ToolTipHelper.getInstance().disableToolTip(ToolTipHelper.ToolTipType.SOCIAL_SEARCH);
	}

	@Override
	protected void onInitialize() {
		// A fresh Bundle per fragment keeps one tab's arguments out of another's; the PICK
		// fragment gets no type argument.
		Bundle bundle = new Bundle();
		bundle.putSerializable("type", TabType.FACEBOOK);
		addFragment(TabType.FACEBOOK.toString(), TabType.FACEBOOK.toString(), SearchSocialFriendFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("type", TabType.TWITTER);
		addFragment(TabType.TWITTER.toString(), TabType.TWITTER.toString(), SearchSocialFriendFragment.class, bundle);
		bundle = new Bundle();
		addFragment(TabType.PICK.toString(), TabType.PICK.toString(), SearchFriendFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("type", TabType.LINE);
		addFragment(TabType.LINE.toString(), TabType.LINE.toString(), SearchLineFriendFragment.class, bundle);
		// A saved fragment index wins; otherwise the intent's tabIdx is used, falling back to
		// FACEBOOK (0) when the intent or the extra is absent.
		int index = getInstanceFragmentIndex();
		if (-1 == index) {
			index = TabType.FACEBOOK.tabIdx;
			Intent intent = getIntent();
			if (intent != null) {
				index = intent.getIntExtra("tabIdx", TabType.FACEBOOK.tabIdx);
			}
		}
		selectFrame(index);
	}

	@Override
	protected void restore() {
	}

	/**
	 * Must run after setContentView, since the four tab views come from that layout and
	 * selectFrame later dereferences them.
	 */
	private void initUI() {
		TitleHelper.setTitleText(this, getString(R.string.find_friends));
		facebookTab = findViewById(R.id.search_facebook_friend);
		twitterTab = findViewById(R.id.search_twitter_friend);
		pickTab = findViewById(R.id.search_pick_friend);
		lineTab = findViewById(R.id.search_line_friend);
		facebookTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFrameOrListTop(TabType.FACEBOOK.tabIdx);
			}
		});
		twitterTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFrameOrListTop(TabType.TWITTER.tabIdx);
			}
		});
		pickTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFrameOrListTop(TabType.PICK.tabIdx);
			}
		});
		lineTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFrameOrListTop(TabType.LINE.tabIdx);
			}
		});
	}

	/**
	 * A tap on the tab that is already current goes to TitleHelper.selectTopCurrentFragmentList
	 * instead of reselecting, so no second analytics event is sent; e.g. with tab 1 current,
	 * tapping TWITTER acts on its list while tapping PICK selects tab 2.
	 */
	public void selectFrameOrListTop(int tabIdx) {
		int oldTab = getCurrentTab();
		if (oldTab == tabIdx) {
			TitleHelper.selectTopCurrentFragmentList(SearchFriendFragmentActivity.this);
		} else {
			selectFrame(tabIdx);
		}
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Returning false stops the search request from starting.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public int  getSelectedFrame() {
		return getCurrentTab();
	}

	/**
	 * All four tabs are cleared first so exactly one ends up selected; an event is sent on every
	 * call, including the initial selection from onInitialize.
	 */
	@Override
	public void selectFrame(int tabIdx) {
		facebookTab.setSelected(false);
		twitterTab.setSelected(false);
		pickTab.setSelected(false);
		lineTab.setSelected(false);
		TabType listType = TabType.getListTypeFromTabIdx(tabIdx);
		switch (listType) {
		case FACEBOOK:
			NStatHelper.sendEvent(areaCode, "facebook");
			facebookTab.setSelected(true);
			break;
		case TWITTER:
			NStatHelper.sendEvent(areaCode, "twitter");
			twitterTab.setSelected(true);
			break;
		case PICK:
			NStatHelper.sendEvent(areaCode, "pick");
			pickTab.setSelected(true);
			break;
		case LINE:
			NStatHelper.sendEvent(areaCode, "line");
			lineTab.setSelected(true);
			break;
		default:
			break;
		}
		setCurrentTab(tabIdx);
	}

	/**
	 * Callback for getSocialToken; newlyConnected is true only when the service arrives after a
	 * connection this activity started.
	 */
	public interface OnSocialTokenListener {
		public void onSocialToken(boolean newlyConnected, SocialService socialService);
	}

	/**
	 * Pending listener, overwritten by each getSocialToken call and cleared once
	 * onSocialServiceChanged delivers a newly connected service.
	 */
	private OnSocialTokenListener onSocialTokenListener = null;

	/**
	 * The listener is stored before it is checked, so a null listener clears any pending one. When
	 * the service is already connected and enforceConnect is false, the listener is called at once
	 * with newlyConnected false; otherwise the social type is recorded as pending and a connection
	 * starts with its success dialog disabled, the result arriving in onSocialServiceChanged. PICK
	 * and LINE have no controller and return with no callback.
	 */
	public void getSocialToken(TabType listType, OnSocialTokenListener listener, boolean enforceConnect) {
		if (listType == null) {
			return;
		}

		this.onSocialTokenListener = listener;
		if (onSocialTokenListener == null) {
			return;
		}

		SocialServiceController socialServiceController = getSocialServiceController(listType);
		if (socialServiceController == null) {
			return;
		}

		if (true == socialServiceController.isConnected() && !enforceConnect) {
			SocialService socialService = socialServiceController.getData();
			listener.onSocialToken(false, socialService);
		} else {
			lastConnectSocialService = socialServiceController.getSocialType();
			socialServiceController.enableSuccessDialog(false);
			socialServiceController.connectSocialService();
		}
	}

	/**
	 * Returns null for a null type or for PICK and LINE, which map to no controller.
	 */
	public SocialService getSocialService(TabType listType) {
		if (listType == null) {
			return null;
		}
		SocialService socialService = null;
		SocialServiceController socialServiceController = getSocialServiceController(listType);
		if (socialServiceController != null) {
			socialService = socialServiceController.getData();
		}
		return socialService;
	}

	/**
	 * Maps only FACEBOOK and TWITTER to a SocialType and looks it up in the inherited
	 * socialServiceControllers map; other tabs yield null. The type must be non-null, since
	 * switching on null throws NullPointerException.
	 */
	protected SocialServiceController getSocialServiceController(TabType listType) {
		SocialType socialType = null;
		switch (listType) {
		case FACEBOOK:
			socialType = SocialType.FACEBOOK;
			break;
		case TWITTER:
			socialType = SocialType.TWITTER;
			break;
		default:
			break;
		}
		SocialServiceController socialServiceController = null;
		if (socialType != null) {
			socialServiceController = socialServiceControllers.get(socialType);
			if (socialServiceController == null) {
				socialServiceController = null;
			}
		}
		return socialServiceController;
	}

	@Override
	public void onShareChanged(Share share) {
	}

	/**
	 * The result is handled on the UI thread, and only when getSocialToken started a connection
	 * and SocialHelper.checkConnected accepts the service; both pending fields are then cleared so
	 * the listener fires once.
	 */
	@Override
	public void onSocialServiceChanged(final SocialService socialService) {
		if (socialService == null) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (lastConnectSocialService != null) {
					if (true == SocialHelper.checkConnected(socialService)) {
						lastConnectSocialService = null;
						if (onSocialTokenListener != null) {
							onSocialTokenListener.onSocialToken(true, socialService);
							onSocialTokenListener = null;
						}
					}
				}
			}
		});
	}
}
