/*
 * Shows the comment list for one post, lets a logged-in user add a comment or reply with an
 * optional stamp or decomment image, and lets them delete, copy or share comments. The caller
 * passes a Post extra; onCreate builds the views and starts the first load. loadList merges server
 * pages into curListContainer through one background task at a time, then restores any saved reply
 * target by id. Attachment state (lastActionType, stamp fields, decommentImagePath, thumbnailPath)
 * drives the thumbnail, the buttons and which API overload onClickSendBtn calls. Sends and deletes
 * also update the Post's count and two-item preview list, then
 * ListContainerSyncManager.updateListContainer receives the Post; back returns the post id as
 * RESULT_OK.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.LinearLayoutForIme;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.FeedbackListAdapter;
import jp.quatenex.pick.android.api.FeedbackAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ProgressDialogUx;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.LanguageHelper;
import jp.quatenex.pick.android.helper.TemporarySharedMemory;
import jp.quatenex.pick.android.helper.TextHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.image.CameraImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.image.ImageActionHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.container.FeedbackListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.NetworkUtils;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Also serves as the click listener given to FeedbackListAdapter, so every row button arrives in
 * onClick and is dispatched by view id, with the row index read from the view's tag_position tag.
 */
public class FeedbackListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in initList; setReplyMode does nothing while this is still null.
	 */
	private FeedbackListAdapter adapter;

	/**
	 * Holds the comments on screen, oldest first; getItems returns its list, so row indexes from
	 * adapter tags index it directly. totalCount is seeded from post.feedbackCount in onCreate and
	 * decremented in removeFeedbackItem.
	 */
	private final FeedbackListContainer curListContainer = new FeedbackListContainer();
	private final FeedbackAPI api = new FeedbackAPI();
	/**
	 * Non-null while a list load runs; loadList ignores new calls until onResult sets it back to
	 * null, so a refresh during a load is dropped, not queued.
	 */
	private HandyAsyncTaskRe task;
	/**
	 * Area name passed to every NStatHelper.sendEvent call in this class.
	 */
	private static final String AREA_CODE = "cml";

	private View previousBtn;
	private View previousBtnLayout;
	private View previousProgressBar;

	private ViewGroup replyDisplayLayout;
	private TextView replyUserName;
	private TextView feedbackCountText;
	private FadeInOnUniqueImageLoadListener languageProfilImageDownloaderListener;
	private FadeInOnUniqueImageLoadListener profileImageLoadListener;
	private FadeInOnUniqueImageLoadListener stampImageLoadListener;
	private ImageViewEx languageProfileImage;
	private TextView languageText;
	private ViewGroup languageLayout;
	private ViewGroup bottomToolbarLayout;

	protected int profileThumbnailRawSize;
	protected int languageProfileThumbnailRawSize;

	private View stampButton;
	private View decommentButton;
	private ImageView stampImage;
	private EditText chatEdit;
	private ImageButton sendButton;
	private LinearLayout chatLayout;

	private ViewTreeObserverHelper viewTreeObserverHelper = null;
	/**
	 * Remembers the last list height and re-scrolls to the reply target only when the height
	 * changes, for example when the soft keyboard opens and the list shrinks, so ordinary layout
	 * passes do not scroll the list.
	 */
	private ViewTreeObserverHelper.Listener onObserverListener = new ViewTreeObserverHelper.Listener() {
		private int oldHeight = 0;

		@Override
		public void onGlobalLayout() {
			int newHeight = FeedbackListActivity.this.listView.getHeight();
			if (oldHeight != newHeight) {
				oldHeight = newHeight;
				adjustListViewPositionForReply();
			}
		}
	};

	/**
	 * Milliseconds before runAfterChange runs when the keyboard layout is opened from the closed
	 * state or closed; handler.postDelayed takes milliseconds.
	 */
	private static final int DELAY_VISIBLE_TOOLBAR = 300;

	/**
	 * Bundle keys shared by onSaveInstanceState and restoreInstanceState, so the chosen attachment
	 * survives recreation.
	 */
	private static final String INSTANCE_STAMP_CUSTOM_PATH = "stampCustomPath";
	private static final String INSTANCE_STAMP_OFFICIAL_URL = "stampOfficialUrl";
	private static final String INSTANCE_THUMBNAIL_PATH = "stampThumbnailPath";
	private static final String INSTANCE_DECOMMENT_IMAGE_PATH = "decommentImagePath";
	private static final String INSTANCE_LAST_ACTION_TYPE = "lastActionType";

	private DefaultTextWatcher defaultTextWathcer = null;
	/**
	 * Extra footer gap, in pixels, added under the list while the keyboard layout is open, so the
	 * last rows can scroll above the reply bar.
	 */
	private int replyLayerHeight;
	/**
	 * Desired keyboard state; onPause hides the keyboard without changing it, so onResume can
	 * reopen it.
	 */
	private boolean showKeyboard = false;
	private boolean isReply = false;
	/**
	 * List-view index of the reply target, headers included; -1 means no target and turns off the
	 * height-change re-scroll.
	 */
	private int replyPosition = -1;

	private View dummyLanguageHeader;

	/**
	 * The comment being replied to; its replySelected flag drives row highlighting and is cleared
	 * whenever the selection changes. It is saved in the bundle and matched again by id after a
	 * reload.
	 */
	private Feedback selectedItem = null;
	/**
	 * Cleared after the first successful full load so that load marks nothing as new.
	 */
	private boolean firstTimeLoadList = true;
	private String languageProfileImageUrlFit;
	/**
	 * Once true the language banner is never shown again in this activity; set by the close button
	 * or when the server's language names come out empty.
	 */
	private boolean userCloseLanguage = false;
	/**
	 * A stamp is either a custom file (stampCustomPath) or a server stamp (stampOfficialUrl);
	 * selectStampResult sets one of them after clearing both.
	 */
	private String stampCustomPath;
	private String stampOfficialUrl;
	/**
	 * Image file shown in stampImage, either the stamp thumbnail or the cropped decomment file.
	 */
	private String thumbnailPath;
	public String decommentImagePath = null;
	/**
	 * Pixel sizes sent with the attachment; decomment sizes of 0 mean unknown and fall back to the
	 * bitmap or screen size.
	 */
	private int stampWidth;
	private int stampHeight;
	private int decommentWidth;
	private int decommentHeight;

	/**
	 * Joined to a storage root by getDecommentTargetFilePath, giving root + "/decomment/deco.tmp".
	 */
	public static final String FILE_DECOMMENT = "/deco.tmp";
	public static final String PATH_DECOMMENT = "/decomment";

	private Post post;

	/**
	 * Chooses which attachment onClickSendBtn sends and which menu onClickThumbnailImage shows;
	 * NONE sends text only.
	 */
	private ACTION_TYPE lastActionType = ACTION_TYPE.NONE;
	/**
	 * Set in onDestroy; the send result checks it before touching chatEdit, which onDestroy sets
	 * to null.
	 */
	private boolean isDestory = false;

	public static void startActivityForResult(Activity ownerActivity, Post post, int requestCode) {
		startActivityForResult(ownerActivity, post, requestCode, null);
	}

	/**
	 * Does nothing when the owner or post is null. A null coverSkinType leaves the title
	 * background unchanged.
	 */
	public static void startActivityForResult(Activity ownerActivity, Post post, int requestCode, String coverSkinType) {
		if (ownerActivity == null || post == null)
			return;
		Intent intent = new Intent(ownerActivity, FeedbackListActivity.class);
		intent.putExtra("postModel", post);
		intent.putExtra("coverSkinType", coverSkinType);
		ownerActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// restoreInstanceState runs before any view exists because it only sets fields;
		// restoreLayout in onResume applies them to the views.
		super.onCreate(savedInstanceState);

		restoreInstanceState(savedInstanceState);
		setContentView(R.layout.feedback_list_main);

		replyLayerHeight = getResources().getDimensionPixelSize(R.dimen.feedback_reply_layer_height);

		Intent intent = getIntent();
		// The Post extra is required here; both static starters refuse to start without one.
		post = (Post) intent.getSerializableExtra("postModel");
		// Seeding the total lets the count show before the first load returns.
		curListContainer.totalCount = post.feedbackCount;

		initLayout();

		String coverSkinType = intent.getStringExtra("coverSkinType");

		if(coverSkinType != null){
			SkinType.CoverSkin skin = SkinType.getCoverSkin(coverSkinType);
			TitleHelper.setTitleBackground(this, skin.titleBackGroundResId);
		}

		initImage();
		initList();
		// true scrolls to the newest comment at the bottom once the first page arrives.
		loadList(LoadingType.New.HEADER_REV_NEW_LOADING, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// viewTreeObserverHelper is created in initList during onCreate, so it exists here; begin
		// pairs with end in onStop.
		viewTreeObserverHelper.begin();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies thumbnail, keyboard and reply state that releaseLayout hid in onPause.
		restoreLayout();
		this.BITMAP_LIFECYCLE_EARLY = false;
	}

	@Override
	protected void onPause() {
		// Hides the reply bar and keyboard but leaves isReply and showKeyboard untouched, so
		// onResume can bring both back.
		releaseLayout();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Recycles the thumbnail bitmap; toggleButton in onResume and restore decode it again from
		// thumbnailPath.
		releaseBitmap();
		viewTreeObserverHelper.end();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Set first so a send result arriving later skips its UI updates.
		isDestory = true;
		if (this.chatEdit != null) {
			if (this.defaultTextWathcer != null) {
				// Detaching the watcher and focus listener before nulling chatEdit stops them from
				// running against a destroyed screen.
				this.chatEdit.removeTextChangedListener(this.defaultTextWathcer);
			}
			this.chatEdit.setOnFocusChangeListener(null);
			this.chatEdit = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(AREA_CODE, "backbutton");
		Intent intent = new Intent();
		// The caller always gets RESULT_OK with the post id, whatever happened on this screen.
		intent.putExtra("postId", post.postId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRefreshByMenu() {
		// Leaves reply mode before the full reload so replyPosition cannot point at a row that
		// moves.
		setReplyMode(false, 0);
		loadList(LoadingType.New.HEADER_REV_ENTIRE_RE_LOADING);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("showKeyboard", showKeyboard);
		outState.putBoolean("isReply", isReply);
		outState.putSerializable("selectedItem", selectedItem);

		outState.putString(INSTANCE_STAMP_CUSTOM_PATH, stampCustomPath);
		outState.putString(INSTANCE_STAMP_OFFICIAL_URL, stampOfficialUrl);
		outState.putString(INSTANCE_THUMBNAIL_PATH, thumbnailPath);
		outState.putString(INSTANCE_DECOMMENT_IMAGE_PATH, decommentImagePath);
		outState.putSerializable(INSTANCE_LAST_ACTION_TYPE, lastActionType);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		restoreInstanceState(savedInstanceState);
	}

	/**
	 * Shared by onCreate and onRestoreInstanceState; a null bundle leaves every field at its
	 * default.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			showKeyboard = savedInstanceState.getBoolean("showKeyboard", false);
			isReply = savedInstanceState.getBoolean("isReply", false);
			selectedItem = (Feedback) savedInstanceState.getSerializable("selectedItem");

			stampCustomPath = savedInstanceState.getString(INSTANCE_STAMP_CUSTOM_PATH);
			stampOfficialUrl = savedInstanceState.getString(INSTANCE_STAMP_OFFICIAL_URL);
			thumbnailPath = savedInstanceState.getString(INSTANCE_THUMBNAIL_PATH);
			decommentImagePath = savedInstanceState.getString(INSTANCE_DECOMMENT_IMAGE_PATH);
			lastActionType = (ACTION_TYPE) savedInstanceState.getSerializable(INSTANCE_LAST_ACTION_TYPE);
		}
	}

	/**
	 * Casts to RelativeLayout.LayoutParams, so listView's parent must be a RelativeLayout or the
	 * cast throws.
	 */
	private void setListviewBottomMargin(int value) {
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		rlp.bottomMargin = value;
		listView.setLayoutParams(rlp);
	}

	/**
	 * toggleButton first shows the thumbnail or buttons for lastActionType, then the keyboard
	 * state is applied, then the reply target is reselected.
	 */
	private void restoreLayout() {
		toggleButton();
		setKeyboardLayout(showKeyboard);
		restoreReplyState();
	}

	private void releaseLayout() {
		this.replyDisplayLayout.setVisibility(View.GONE);

		hideKeyboardLayout(null, DELAY_VISIBLE_TOOLBAR);
	}

	/**
	 * Deferred to a later handler message so it runs after the current load-result handling
	 * finishes.
	 */
	private void postRestoreReplyState() {
		handler.post(new Runnable() {

			public void run() {
				restoreReplyState();
			}
		});
	}

	/**
	 * Matches selectedItem by id rather than position, because the list has just been reloaded;
	 * for example selected id 42 now at index 3 gives doReplyMode(3). If the id is gone reply mode
	 * is turned off; on an empty list nothing changes.
	 */
	private void restoreReplyState() {
		if (isReply && null != selectedItem) {
			List<Feedback> list = curListContainer.list;
			int curListContainerSize = list.size();
			if (curListContainerSize == 0) { // 목록이 비어있는 경우
				return; // 예외 처리

			}
			boolean doReplyMode = false;
			// ListContainer를 검색해 id를 찾고 리플라이 창을 띄운다.
			long selectedId = selectedItem.getId();
			for (int i = 0; i < curListContainerSize; i++) {
				Feedback feedback = list.get(i);
				if (selectedId == feedback.getId()) { // 같은경우
					doReplyMode = true;
					doReplyMode(i);
					break;
				}
			}
			if (!doReplyMode)
				setReplyMode(false, 0);
		}
	}

	@Override
	protected void restore() {
		// Called through the BaseActivity hook; reloads the language profile image and thumbnail
		// and redraws rows so their images load again.
		if (false == StringUtils.isEmpty(this.languageProfileImageUrlFit)) {
			ImageFactory.loadImageSmall(hashCode(), this.languageProfileImageUrlFit, this.languageProfileImage, this.languageProfilImageDownloaderListener);
		}
		restoreStampImage();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	private void releaseBitmap() {
		releaseStampImage();
	}

	private void initLayout() {
		// language layout
		languageLayout = (ViewGroup) findViewById(R.id.language_display_layout);
		languageProfileImage = (ImageViewEx) findViewById(R.id.language_profile_image);
		languageText = (TextView) findViewById(R.id.language_text);

		// chat layout
		stampButton = findViewById(R.id.stamp_button);
		stampImage = (ImageView) findViewById(R.id.stamp_image);
		decommentButton = findViewById(R.id.decomment_button);
		sendButton = (ImageButton) findViewById(R.id.send_button);
		chatEdit = (EditText) findViewById(R.id.chat_text);

		// reply display layout
		replyDisplayLayout = (ViewGroup) findViewById(R.id.reply_display_layout);
		replyUserName = (TextView) findViewById(R.id.reply_user_name);

		// bottom toolbar layout
		bottomToolbarLayout = (ViewGroup) findViewById(R.id.bottom_toolbar_layout);
		feedbackCountText = (TextView) findViewById(R.id.feedback_count_text);

		chatLayout = (LinearLayout) findViewById(R.id.common_chat_layout);
		updateFeedbackCount();

		// Only a LinearLayoutForIme reports a back press while the keyboard is up; that press
		// closes the reply bar and the keyboard layout together.
		if (chatLayout instanceof LinearLayoutForIme) {
			((LinearLayoutForIme) chatLayout).setBackPressedInImeListener(new LinearLayoutForIme.BackPressedInImeListener() {

				public void onBackPressed() {
					FeedbackListActivity.this.replyDisplayLayout.setVisibility(View.GONE);
					setReplyMode(false, 0);
					setKeyboardLayout(false);
				}
			});
		}

		defaultTextWathcer = new DefaultTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSendButton();
			}
		};

		chatEdit.addTextChangedListener(defaultTextWathcer);

		chatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Focus alone marks the keyboard as wanted; when logged out the login prompt
				// appears but the edit box keeps focus.
				if (true == hasFocus) {
					showKeyboard = true;
					if (!LoginFacade.isLogined()) {
						DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
					}
				}
			}
		});
		updateDecommentButton();
		updateSendButton();
	}

	/**
	 * The decomment button shows only when the post has decommentable set.
	 */
	private void updateDecommentButton() {
		int visibility = View.GONE;
		if (post != null && true == post.decommentable) {
			visibility = View.VISIBLE;
		}
		decommentButton.setVisibility(visibility);
	}

	private void updateSendButton() {
		String str = chatEdit.getText().toString();
		// A toast appears when the text reaches Base.MAX_WORD_COMMENT characters, but the send
		// button is still enabled here.
		if (str != null && str.length() >= Base.MAX_WORD_COMMENT) {
			ToastUx.show(String.format(Locale.US, getString(R.string.feedback_limit_validation), Base.MAX_WORD_COMMENT));
		}
		// Send is allowed with a stamp or decomment alone, with no text.
		sendButton.setEnabled(hasStamp() || hasDecomment() || JapanStringUtils.isNotBlank(str));
	}

	/**
	 * True when either stamp source is set, whatever lastActionType says.
	 */
	private boolean hasStamp() {
		boolean useStamp = false;
		if (false == StringUtils.isEmpty(this.stampCustomPath) || false == StringUtils.isEmpty(this.stampOfficialUrl)) {
			useStamp = true;
		}
		return useStamp;
	}

	
	private boolean hasDecomment() {
		boolean useDecomment = false;
		// The type check is needed because clearActionInfo leaves decommentImagePath set, so a
		// leftover path alone does not count as an attachment.
		if (false == StringUtils.isEmpty(this.decommentImagePath) && ACTION_TYPE.DECOMMENT == lastActionType) {
			useDecomment = true;
		}
		return useDecomment;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setKeyboardLayout(boolean show) {
		setKeyboardLayout(show, null);
	}

	/**
	 * 키보드 레이아웃을 보이거나 숨긴다. 비로그인 상태에서 보이려 하면 로그인 다이얼로그를 띄운다.
	 * 
	 * @param show
	 * @param runAfterChange
	 */
	private void setKeyboardLayout(boolean show, Runnable runAfterChange) {
		// When showing while logged out only the login dialog appears: showKeyboard, the layout
		// and runAfterChange are left as they were. Otherwise the delay is 0 if the keyboard was
		// already open and 300 ms if not, so switching reply targets while typing scrolls at once.
		int i = DELAY_VISIBLE_TOOLBAR;
		if (show && ((LoginFacade.isLogined() == false))) { 
			DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
		}
		else
		{
			boolean oldShowKeyboard = showKeyboard;

			showKeyboard = show;
			if (true == show) {
				hideLanguageLayout();
				showKeyboardLayout(runAfterChange, (true == oldShowKeyboard) ? 0 : i);
			} else {
				showLanguageLayout();
				hideKeyboardLayout(runAfterChange, DELAY_VISIBLE_TOOLBAR);
				// Moving focus to the list takes it off the edit box, so the next tap on the box
				// gives it focus again and its focus listener sets showKeyboard again.
				chatEdit.clearFocus();
				listView.requestFocus();

			}

		}
	}

	
	/**
	 * 
	 * @param runAfterChange
	 * @param delay
	 *            runAfterChange 실행 전 딜레이. 0이면 딜레이 없음.
	 */
	private void showKeyboardLayout(Runnable runAfterChange, int delay) {
		// Widens the footer gap by replyLayerHeight; the keyboard is asked to open at once while
		// runAfterChange waits for the delay.
		listView.setFooterGapHeight(replyLayerHeight + listView.getFooterGapDefaultHeight());
		handler.postDelayed(new Runnable() {
			public void run() {
				if (runAfterChange != null) {
					runAfterChange.run();
				}
			}
		}, delay);

		InputMethodManagerHelper.showIME(this, chatEdit);
	}

	private void hideKeyboardLayout(Runnable runAfterChange, int delay) {
		// Restores the default footer gap; runAfterChange, if any, runs after the delay.
		listView.setFooterGapHeight(listView.getFooterGapDefaultHeight());
		handler.postDelayed(new Runnable() {
			public void run() {
				if (runAfterChange != null) {
					runAfterChange.run();
				}
			}
		}, delay);

		InputMethodManagerHelper.hideIME(this, chatEdit);
	}

	private void updateFeedbackCount() {
		String totalCount = Integer.toString(curListContainer.totalCount);
		feedbackCountText.setText(totalCount);
	}

	private void initImage() {
		// Profile and language images share the same two default drawables; stamps use their own
		// default.
		this.profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
		this.stampImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146_stamp);
		this.languageProfilImageDownloaderListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
		this.profileThumbnailRawSize = getResources().getDimensionPixelSize(R.dimen.feedback_profile_image_size);
		this.languageProfileThumbnailRawSize = getResources().getDimensionPixelSize(R.dimen.feedback_language_profile_image_size);
	}

	/**
	 * Adds two headers in order: a dummy spacer at index 0 and the "previous comments" header at
	 * index 1; adjustSelection's +2 and setReplyMode's header count depend on this order.
	 */
	protected void initList() {
		listView = RefreshableListHelper.getRefreshableListViewWithoutMore(this);

		LayoutInflater inflater = getLayoutInflater();

		// 언어 레이아웃 높이만큼 공간을 잡아주는 더미 헤더.
		View dummyHeader = inflater.inflate(R.layout.dummy_item, null, false);
		dummyLanguageHeader = dummyHeader.findViewById(R.id.dummy_layout);
		// The spacer takes the language banner's height and is shown only while the banner is, so
		// the first row is not hidden under it.
		dummyLanguageHeader.setLayoutParams(new FrameLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.feedback_language_layout_height)));
		dummyLanguageHeader.setVisibility(View.GONE);
		listView.addHeaderView(dummyHeader);

		ViewGroup previousHeader = (ViewGroup) inflater.inflate(R.layout.feedback_list_item_previous_header, listView, false);
		listView.addHeaderView(previousHeader);
		previousBtnLayout = previousHeader.findViewById(R.id.previousBtnLayout);
		previousBtn = previousBtnLayout.findViewById(R.id.previousBtn);
		previousProgressBar = previousBtnLayout.findViewById(R.id.previousProgressBar);
		previousBtnLayout.setVisibility(View.GONE);

		listView.setOnRefreshListener(new DefaultOnRefreshListener(this) {

			// A pull-down refresh clears each image listener's URL set, leaves reply mode and
			// reloads the whole list.
			public void onHeaderRefresh() {
				NStatHelper.sendEvent(AREA_CODE, "refresh");
				if (null != profileImageLoadListener)
					profileImageLoadListener.clearUrlSet();
				if (null != stampImageLoadListener)
					stampImageLoadListener.clearUrlSet();
				if (null != languageProfilImageDownloaderListener)
					languageProfilImageDownloaderListener.clearUrlSet();
				setReplyMode(false, 0);
				loadList(LoadingType.New.HEADER_REV_ENTIRE_RE_LOADING);
			}

			public void onFooterRefresh() {
			}

			public void onEmptyList() {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_COMMENTS);
			}
		});

		TitleHelper.initListLayout(this, listView);

		// The adapter gets the live list from getItems, so changes to curListContainer show after
		// notifyDataSetChanged.
		adapter = new FeedbackListAdapter(this, this.hashCode(), getItems(), this, profileImageLoadListener, stampImageLoadListener, profileThumbnailRawSize);

		listView.setAdapter(adapter);

		View feedbackLayout = findViewById(R.id.feedback_layout);
		// Watches feedbackLayout so onObserverListener sees list height changes.
		viewTreeObserverHelper = new ViewTreeObserverHelper(feedbackLayout, 1, onObserverListener);
	}

	/**
	 * position is an index into getItems; out-of-range values are ignored, and the new-comment
	 * mark is cleared before reply starts.
	 */
	private void onItemClick(final int position) {
		NStatHelper.sendEvent(AREA_CODE, "replycomment");
		if (position >= 0 && position < getItems().size()) {
			getItems().get(position).newFeedback = false;
			doReplyMode(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the keyboard layout first and enters reply mode only in the delayed runnable, after
	 * the keyboard has had time to change the layout. A logged-out user gets the login dialog, and
	 * an empty user hash does nothing.
	 */
	private void doReplyMode(final int position) {

		// 비로그인인경우 로그인 dialog 뜬다. 그러므로 선행 리턴 처리한다.
		final boolean reliable = (LoginFacade.isLogined());
		if (!reliable) {
			DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
			return;
		}

		final String loginUserHash = LoginFacade.getUserHash();

		// 로그인 hash가 없는 경우 리플라이 못한다.
		if (true == (StringUtils.isEmpty(loginUserHash))) {
			return;
		}
		// Throws on a bad index; onItemClick checks the range and restoreReplyState passes an
		// index from its own loop.
		Feedback feedback = getItems().get(position);

		if (null == feedback) { // 선행 처리
			return;
		}

		// 자기 자신의 피드백에는 답글을 달 수 없다.
		if (true != (loginUserHash.equals(feedback.userHash))) {
			setKeyboardLayout(true, new Runnable() {
				public void run() {
					setReplyMode(true, position);
				}

			});
		}
	}

	/**
	 * Re-scrolls only while reply mode is on and a target index exists.
	 */
	private void adjustListViewPositionForReply() {
		if ((true == isReplyMode()) && (-1 != replyPosition)) {
			listView.setSmoothSelectionEx(replyPosition);
		}
	}

	/**
	 * Animates only when the banner was visible; divider and spacer are updated every time.
	 */
	private void hideLanguageLayout() {
		if (View.GONE != languageLayout.getVisibility()) {
			languageLayout.setVisibility(View.GONE);
			languageLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.toolbar_layer_gone));
		}

		listView.showHeaderDividerLine(true);
		dummyLanguageHeader.setVisibility(View.GONE);
		listView.notifyShowListCompleted();
	}

	private void showLanguageLayout() {
		// An empty banner text means no language was set, so the banner stays hidden.
		boolean noLanguageText = StringUtils.isEmpty(languageText.getText().toString());
		if (false == this.userCloseLanguage && false == noLanguageText) {

			if (languageLayout.getVisibility() != View.VISIBLE) {
				languageLayout.setVisibility(View.VISIBLE);
				languageLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.toolbar_layer_visible));
			}

			listView.showHeaderDividerLine(false);
			dummyLanguageHeader.setVisibility(View.VISIBLE);
			listView.notifyShowListCompleted();
		}
	}

	/**
	 * Applies the language info from a load result. Language names that come out empty set
	 * userCloseLanguage, so later calls keep the banner hidden for the rest of the activity.
	 */
	private void showLanguageLayout(boolean showLanguage, List<String> languageCodeList, String profileImageUrlFit) {
		if (showLanguage && (false == this.userCloseLanguage)) {
			this.languageProfileImageUrlFit = profileImageUrlFit;

			LanguageHelper langHelper = new LanguageHelper(this);
			String languageNames = langHelper.getLanguageName(languageCodeList);
			languageText.setText(languageNames);

			if (true == StringUtils.isEmpty(languageNames)) {
				this.userCloseLanguage = true;
			} else {

				if (!StringUtils.isEmpty(this.languageProfileImageUrlFit)) {
					ImageFactory.loadImageSmall(this.hashCode(), this.languageProfileImageUrlFit, languageProfileImage, languageProfilImageDownloaderListener);
				}

				showLanguageLayout();

			}
		} else {
			hideLanguageLayout();
		}
	}

	public void loadList(final LoadingType.New loadingType) {
		loadList(loadingType, false);
	}

	/**
	 * Starts nothing if a load is running. The loading view appears only for an empty list; with
	 * existing rows the current list stays visible during the load.
	 */
	public void loadList(final LoadingType.New loadingType, final boolean moveBottomflag) {

		if (null == this.task) {

			if (curListContainer.size() == 0) {
				ExceptionViewHelper.showLoadingView(listView);
			}

			this.task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {

				FeedbackListContainer lastListContainer;

				// Runs in the background: NEW asks with id 0, MORE asks with the first shown id
				// and false, and ENTIRE_RE asks with the first shown id and true. Profile
				// thumbnails of the new page are also queued for download here.
				public boolean executeExceptionSafely() {
					switch (loadingType) {
					case HEADER_REV_NEW_LOADING:
						lastListContainer = api.getFeedbackList(post.postId, 0L, false);
						break;
					case HEADER_REV_MORE_LOADING:
						lastListContainer = api.getFeedbackList(post.postId, curListContainer.getFirstId(), false);
						break;
					case HEADER_REV_ENTIRE_RE_LOADING:
						lastListContainer = api.getFeedbackList(post.postId, curListContainer.getFirstId(), true);
						break;
					}

					populateBackgroundImageDownload(lastListContainer);
					return true;
				}

				public void onResult(final boolean result, final Exception e) {
					// Cleared first so code in the result, such as the send result's reload, can
					// start a new load.
					FeedbackListActivity.this.task = null;

					listView.onHeaderRefreshComplete();
					listView.onFooterRefreshComplete();
					// Puts back the previous button that onClickPreviousComments replaced with a
					// spinner, on success and failure alike.
					previousBtn.setVisibility(View.VISIBLE);
					previousProgressBar.setVisibility(View.GONE);

					if (true == result) {
						// The bottom margin is set only after a success, leaving room for the
						// bottom toolbar that appears then.
						int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.post_end_toolbar_height);
						setListviewBottomMargin(toolbarHeight);

						if (null != lastListContainer) {
							showLanguageLayout(lastListContainer.showLanguage, lastListContainer.languageCodeList, lastListContainer.profileImage.getInitMediaImageThumbnailUrlFit(languageProfileThumbnailRawSize));
						}

					}
					// The rest is posted so it runs after the refresh-complete calls above have
					// been handled.
					handler.post(new Runnable() {

						public void run() {
							result(result, e);
						}
					});
				}

				private void result(boolean result, Exception e) {
					if (true == result) {
						resultSuccess();
					} else {
						// Post-level errors already go to throwErrorCode, so the previous button
						// and error view are left alone.
						if (true == handleFailure(e)) {
							return;
						}
					}
					previousBtnLayout.setVisibility(curListContainer.hasPrevious ? View.VISIBLE : View.GONE);

					// Shows the empty-comments view or the error for e when the list is empty.
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_COMMENTS, e, getItems().isEmpty());

				}

				// For MORE loads, records the first id and the first visible child's bottom edge
				// before merging, so adjustSelection can keep that row in place. If that child is
				// the spacer, the previous header's height is added: a bottom of 120 with a
				// 60-pixel header gives 180.
				private void resultSuccess() {
					final int oldCurListContainerSize = curListContainer.size();
					int yToBottom = 0;
					long oldTopPosId = 0;

					if (LoadingType.New.HEADER_REV_MORE_LOADING == loadingType) {
						if (curListContainer.size() > 0) {
							oldTopPosId = curListContainer.getFirstId();

							View firstView = listView.getChildAt(0);

							yToBottom = (firstView == null) ? 0 : firstView.getBottom();

							if (null != firstView && null != firstView.findViewById(R.id.dummy_layout)) {
								yToBottom = yToBottom + previousBtnLayout.getHeight();
							}
						}
					}

					// The newest id before the merge; comments with a larger id are marked new
					// afterwards.
					long oldRecentlyFeedbackId = 0;
					if (curListContainer.size() > 0) {
						Feedback oldRecentlyFeedback = curListContainer.get(curListContainer.size() - 1);
						oldRecentlyFeedbackId = oldRecentlyFeedback.getId();
					}

					// Merges lastListContainer into curListContainer according to the loading type
					// and updates the adapter.
					RefreshableListHelper.processNewLoadingType(loadingType, listView, curListContainer, lastListContainer, adapter, true);
					listView.notifyShowListCompleted();
					updateFeedbackCount();

					displayNewComments(oldRecentlyFeedbackId);
					postAdjustSelection(oldCurListContainerSize, oldTopPosId, yToBottom);

					postBeginToolbarVisibility();
					// 최초 로딩일 경우에만 리플라이 상태를 복원한다.
					switch (loadingType) {
					case HEADER_REV_NEW_LOADING: {
						postRestoreReplyState();
					}
						break;
					case HEADER_REV_MORE_LOADING:
						break;
					case HEADER_REV_ENTIRE_RE_LOADING:
						break;
					}

				}

				// Only blind, deleted and access-denied post codes are handled, by handing the
				// post and code to throwErrorCode; any other failure returns false.
				private boolean handleFailure(Exception e) {
					boolean handled = false;
					if (e instanceof InvalidStatusCodeExceptionEx) {
						InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) e;
						int actualCode = invalidStatusException.actualCode;
						ErrorCode errorCode = ErrorCode.valueOf(actualCode);

						switch (errorCode) {
						case CODE_BLIND_POST:
						case CODE_DELETED_POST:
						case CODE_ACCESS_DENIED_POST:
							throwErrorCode(post, errorCode);
							handled = true;
							break;
						}
					}
					return handled;
				}

				/**
				 * 새로운 피드백의 UI를 표현한다. newFeedback 표시를 토글해준다.
				 * 
				 * @param oldRecentlyFeedbackId
				 */
				private void displayNewComments(long oldRecentlyFeedbackId) {
					switch (loadingType) {
					case HEADER_REV_NEW_LOADING:
					case HEADER_REV_ENTIRE_RE_LOADING:
						clearNewFeedback(curListContainer);

						if (true == firstTimeLoadList) {
							firstTimeLoadList = false;
						} else { // 첫번째 로드 요청만 무시하고 뒤부터는 new ui를 표현한다.
							setNewFeedback(oldRecentlyFeedbackId, curListContainer);
						}
						break;
					}
				}

				// Applied once at once and once more from the handler, so the selection is set
				// again after the list has processed the merged data.
				private void postAdjustSelection(final int oldCurListContainerSize, final long oldTopPosId, final int yToBottom) {
					adjustSelection(oldCurListContainerSize, oldTopPosId, yToBottom);
					handler.post(new Runnable() {
						public void run() {
							adjustSelection(oldCurListContainerSize, oldTopPosId, yToBottom);
						}
					});
				}

				// moveBottomflag selects the last row, directly when the list was empty and posted
				// otherwise. For MORE loads the old top row is the first item with id >=
				// oldTopPosId; if 20 older comments came in it sits at index 20, so selection 22
				// after the two headers, offset by yToBottom.
				private void adjustSelection(final int oldCurListContainerSize, long oldTopPosId, int yToBottom) {
					if (true == moveBottomflag) {
					
						if (0 == oldCurListContainerSize) {
							listView.setSelectionEx(listView.getCount() - 1, 0);
						} else {
							listView.postSetSelectionEx(listView.getCount() - 1, 0);
						}
					} else if (LoadingType.New.HEADER_REV_MORE_LOADING == loadingType) {
						if (0 < oldTopPosId) {

							// 로딩 전 최상단 아이템의 위치를 찾는다.
							List<Feedback> list = curListContainer.list;

							int curListContainerSize = list.size();

							for (int i = 0; i < curListContainerSize; i++) {
								Feedback feedback = list.get(i);
								if (oldTopPosId <= feedback.getId()) {
									listView.setSelectionEx(i + 1 + 1 /* 헤더 두 개 */, yToBottom);
									break;
								}
							}
						}
					}
				}

				/**
				 * bottom toolbar visible
				 */
				private void postBeginToolbarVisibility() {
					handler.post(new Runnable() {

						public void run() {
							beginToolbarVisibility();
						}
					});
				}

				// Only animates the first time, since later calls find the toolbar already
				// visible.
				private void beginToolbarVisibility() {
					if (bottomToolbarLayout.getVisibility() != View.VISIBLE) {
						bottomToolbarLayout.setVisibility(View.VISIBLE);
						bottomToolbarLayout.startAnimation(AnimationUtils.loadAnimation(FeedbackListActivity.this, R.anim.bottom_toolbar_visible));
					}
				}
			}, (!getItems().isEmpty()));

			// The three codes handleFailure passes to throwErrorCode are registered here on the
			// task.
			this.task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
			this.task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);
			this.task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);

			this.task.execute();
		}
	}

	/**
	 * set new feedback item. O(n)
	 * 
	 * @param oldRecentlyFeedback
	 * @param listContainer
	 */
	private void setNewFeedback(long oldRecentlyFeedback, FeedbackListContainer listContainer) {
		for (Iterator<Feedback> iterator = listContainer.list.iterator(); iterator.hasNext();) {
			Feedback feedback = iterator.next();
			Long feedbackId = feedback.getId();
			if (oldRecentlyFeedback < feedbackId) {
				feedback.newFeedback = true;
			}
		}
	}

	/**
	 * feedbackContainer의 각 아이템의 "new" 표시를 초기화한다. O(n)
	 * 
	 * @param listContainer
	 */
	private void clearNewFeedback(FeedbackListContainer listContainer) {
		for (Iterator<Feedback> iterator = listContainer.list.iterator(); iterator.hasNext();) {
			Feedback feedback = iterator.next();
			feedback.newFeedback = false;
		}
	}

	/**
	 * Runs inside the background load; a null container is skipped.
	 */
	void populateBackgroundImageDownload(FeedbackListContainer listContainer) {
		if (null != listContainer) {
			for (Feedback item : listContainer.list) {
				ImageFactory.backgourndDownloadSmall(hashCode(), item.getInitUserProfileUrlFit(profileThumbnailRawSize), null);
			}
		}
	}

	private List<Feedback> getItems() {
		return curListContainer.list;
	}

	/**
	 * Clears the old target's flag first so only one row is highlighted. replyPosition adds the
	 * header count minus the overscroll header count to the item index: 3 headers, 1 overscroll
	 * header and item 4 give 6. Turning reply off keeps selectedItem, but isReplyMode then returns
	 * false.
	 */
	private void setReplyMode(boolean replyMode, int position) {
		if (null == adapter) {
			return;
		}
		isReply = replyMode;

		if (null != selectedItem) {
			selectedItem.replySelected = false;
		}

		if (true == replyMode) {
			replyPosition = (listView.getHeaderViewsCount() - listView.getOverscrollHeaderCount()) + position;
			
			listView.setSmoothSelectionEx(replyPosition);

			selectedItem = getItems().get(position);
			selectedItem.replySelected = true;
			replyUserName.setText(selectedItem.userNick);

			if (replyDisplayLayout.getVisibility() != View.VISIBLE) {
				replyDisplayLayout.setVisibility(View.VISIBLE);
			}

			replyDisplayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.toolbar_layer_visible));
		} else {
			replyPosition = -1;
			if (View.GONE != replyDisplayLayout.getVisibility()) {
				replyDisplayLayout.setVisibility(View.GONE);
				replyDisplayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.toolbar_layer_gone));
			}
		}

		adapter.notifyDataSetChanged();
		listView.notifyShowListCompleted();
	}

	/**
	 * Both are needed: selectedItem stays set after reply mode is turned off.
	 */
	private boolean isReplyMode() {
		return ((true == isReply) && (null != selectedItem));
	}

	/**
	 * The spinner shows even when a load is already running; that load's onResult restores the
	 * button.
	 */
	public void onClickPreviousComments(View view) {
		NStatHelper.sendEvent(AREA_CODE, "viewmore");
		loadList(LoadingType.New.HEADER_REV_MORE_LOADING);

		previousBtn.setVisibility(View.GONE);
		previousProgressBar.setVisibility(View.VISIBLE);
	}

	public void onClickReplyDisplayClose(View view) {
		setReplyMode(false, 0);
	}

	public void onClickStampBtn(View v) {

		final boolean reliable = LoginFacade.isLogined();
		if (!reliable) {
			DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
			return;
		}

		// The stamp choice returns through onActivityResult's default branch and
		// selectStampResult.
		lastActionType = ACTION_TYPE.NONE;
		ImageActionHelper.chooseStamp(this);
	}


	/**
	 * 데코멘트 임시 파일 경로를 구한다. 외부 캐시를 우선 사용하고, 없으면 내부 저장소를 사용한다.
	 * @return
	 * File path
	 */
	public static String getDecommentTargetFilePath() {
		String rootFilePath = null;
		// 캐시로.
		if (true == DeviceUtils.isValidExternalStorage()) {
			File exter = DeviceUtils.getExternalCacheDir();
			if (null != exter) {
				rootFilePath = exter.getAbsolutePath();
			}
		}
		if (StringUtils.isEmpty(rootFilePath)) {
			rootFilePath = StoreUtils.getSafeInternalFilesPath();
		}

		/*
		 * 디렉토리 분리	/decomment
		 * 파일 이름	/deco.tmp 
		 */
		String pathName = rootFilePath + PATH_DECOMMENT;
		File path = new File(pathName);
		if (!path.exists()) {
			if (!path.mkdirs()) {
				// 디렉토리를 생성하지 못하면 루트에 저장한다.
				path = new File(rootFilePath);
			}
		}

		return path.getAbsolutePath() + FILE_DECOMMENT;
	}

	public void onClickDecommentBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "decommentbutton");
		final boolean reliable = LoginFacade.isLogined();
		if (!reliable) {
			DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
			return;
		}
		lastActionType = ACTION_TYPE.NONE;
		// 이전 임시 데코멘트 파일은 삭제한다.
		if (false == StringUtils.isEmpty(this.decommentImagePath)) {
			File temp = new File(this.decommentImagePath);
			if (true == temp.exists()) {
				temp.delete();
			}
		}
		// Cleared so hasDecomment stays false until a new crop result sets the path again.
		this.decommentImagePath = null;

		triggerDecomment();
	}

	/**
	 * Downloads the post's media fitted to 1280x1280 behind a cancelable progress dialog. Also
	 * used by the redo menu item, which reaches here without the file deletion done by
	 * onClickDecommentBtn.
	 */
	private void triggerDecomment() {
		String url = this.post.media.getInitMediaUrlFit(1280, 1280,false);
		ImageFactory.downloadBig(Base.GROUP_ID_DECOMMNET, url, new OnFactoryListener.SimpleOnImageLoadListener() {
			private ProgressDialogUx pd;
			private boolean isCanceled = false;

			public void onInitialize(String url, ImageView iv) {
				super.onInitialize(url, iv);
				pd = new ProgressDialogUx(FeedbackListActivity.this);
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
						// Download slot GROUP_ID_DECOMMNET is the same id passed to downloadBig.
						// Cancelling discards it, and isCanceled keeps onLoaded from starting the
						// crop screen.
						ImageFactory.discardDownload(Base.GROUP_ID_DECOMMNET);
					}
				});
				pd.show();
			}

			// pd is non-null only after onInitialize ran; a canceled dialog leaves everything else
			// undone.
			public void onLoaded(boolean success, String url, ImageView iv, String path) {
				super.onLoaded(success, url, iv, path);
				if (pd != null) {
					if (true != isCanceled) {
						DialogHelper.dismissSafe(pd);
						if (success && StringUtils.isEmpty(path) == false) {
							// The target path is set before the crop screen starts, so
							// selectDecommentResult can check for the file when request
							// Base.REQ_CODE_CROP_EDIT_GET returns.
							decommentImagePath = getDecommentTargetFilePath();
							// 원본 이미지를 크롭 편집 화면으로 넘긴다.
							CameraImageHelper.startCropEditGetForResult(FeedbackListActivity.this, Base.REQ_CODE_CROP_EDIT_GET, path, decommentImagePath);
						} else {
							// On failure the toast tells a missing network apart from other
							// errors.
							if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
								ToastUx.show(R.string.exception_network);
							} else {
								ToastUx.show(R.string.exception_temporal);
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The crop request is handled here; every other request goes to ImageActionHelper, which
		// reports stamp picks.
		switch (requestCode) {
		case Base.REQ_CODE_CROP_EDIT_GET: {
			if (Activity.RESULT_OK == resultCode) {
				selectDecommentResult();
			}
		}
			break;
		default: {
			ImageActionHelper.onActivityResult(requestCode, resultCode, data, new ImageActionHelper.SimpleImageActionListener() {

				public void onEndChooseStamp(boolean resultOK) {
					if (resultOK == true)
						selectStampResult(data);
				}
			});
		}
			break;
		}
	}

	/**
	 * A canceled or failed crop that left no file clears the path; otherwise stamp data is cleared
	 * and the image size is read for sending and preview.
	 */
	private void selectDecommentResult() {
		if (true != StringUtils.isEmpty(decommentImagePath)) {
			File decomentImageFile = new File(decommentImagePath);
			if (decomentImageFile.exists() == false) {
				this.decommentImagePath = null;
			} else {
				clearActionInfo();
				this.thumbnailPath = decommentImagePath;
				int[] size = ImageUtils.getImageSize(decomentImageFile);
				decommentWidth = size[0];
				decommentHeight = size[1];
				toggleButton();
				lastActionType = ACTION_TYPE.DECOMMENT;
			}
		}
	}

	/**
	 * clearActionInfo runs first, so only the stamp source set below survives. Downloadable stamps
	 * use their server URL, other stamps a local file path.
	 */
	private void selectStampResult(Intent data) {
		clearActionInfo();
		TemporarySharedMemory.lastSelectedStampTab = (StampTabType) data.getSerializableExtra("shopTapType");
		Stamp stamp = (Stamp) data.getParcelableExtra("selectedStamp");
		if (stamp != null) {
			if (stamp.isDownloadableItem == true) {
				this.stampOfficialUrl = stamp.getServerImageUrl();
			} else {
				this.stampCustomPath = data.getStringExtra("selectedStampOriginalPath");
			}
			stampWidth = stamp.getRawWidth();
			stampHeight = stamp.getRawHeight();
		}
		this.thumbnailPath = data.getStringExtra("selectedStampThumbPath");
		if (false == StringUtils.isEmpty(this.thumbnailPath)) {
			toggleButton();
		}

		lastActionType = ACTION_TYPE.STAMP;
	}

	private enum ACTION_TYPE {
		NONE, STAMP, DECOMMENT
	}

	/**
	 * Indexes match the item order built in onClickThumbnailImage: 0 is change, 1 is delete.
	 */
	private DialogInterface.OnClickListener stampDlgClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				ImageActionHelper.chooseStamp(FeedbackListActivity.this);
				break;
			case 1:
				clearActionInfo();
				break;
			}
		}
	};

	/**
	 * Indexes match the items built in onClickThumbnailImage: 0 view large, 1 redo, 2 delete.
	 */
	private DialogInterface.OnClickListener decommentDlgClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				decommentShowLarge();
				break;
			case 1:
				triggerDecomment();
				break;
			case 2:
				decommentDeleteCurrent();
				break;
			}
		}
	};

	/**
	 * With no attachment there is no menu and the tap does nothing.
	 */
	public void onClickThumbnailImage(View v) {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		DialogInterface.OnClickListener dlgClick = null;
		switch (lastActionType) {
		case STAMP:
			items.add(getString(R.string.comment_change_stamp));
			items.add(getString(R.string.comment_delete_stamp));
			dlgClick = stampDlgClick;
			break;
		case DECOMMENT:
			items.add(getString(R.string.decomment_show_large));
			items.add(getString(R.string.decomment_retry_deco));
			items.add(getString(R.string.decomment_delete_current));
			dlgClick = decommentDlgClick;
			break;
		default:
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setItems(items.toArray(new CharSequence[items.size()]), dlgClick).setCancelable(true).create();
		dialog.show();
	}

	/**
	 * Falls back to screen size capped at 1280 when the decomment size is unknown: a 1080x1920
	 * screen gives 1080x1280.
	 */
	private void decommentShowLarge() {
		NStatHelper.sendEvent(AREA_CODE, "viewphoto");
		Media media = new Media();
		media.width = decommentWidth;
		media.height = decommentHeight;
		if (media.width == 0 || media.height == 0) {
			media.width = Math.min(DeviceUtils.getWidth(), 1280);
			media.height = Math.min(DeviceUtils.getHeight(), 1280);
		}
		BITMAP_LIFECYCLE_EARLY = false;
		PostEndImageActivity.startActivityLocal(this, decommentImagePath, media, stampImage);
	}

	/**
	 * Only drops the attachment; the file and decommentImagePath stay until the next decomment
	 * button press deletes them.
	 */
	private void decommentDeleteCurrent() {
		NStatHelper.sendEvent(AREA_CODE, "deletephoto");
		clearActionInfo();
	}

	/**
	 * Leaves decommentImagePath and all stored sizes alone; hasDecomment relies on the type reset
	 * here.
	 */
	private void clearActionInfo() {
		this.stampCustomPath = null;
		this.stampOfficialUrl = null;
		this.thumbnailPath = null;
		lastActionType = ACTION_TYPE.NONE;

		toggleButton();
	}

	/**
	 * With an attachment the thumbnail replaces both buttons and the edit box gets a taller
	 * minimum height; with none the buttons return and the bitmap is recycled. Every path ends by
	 * re-checking the send button.
	 */
	private void toggleButton() {
		switch (lastActionType) {
		case DECOMMENT:
		case STAMP:
			restoreStampImage();

			stampButton.setVisibility(View.GONE);
			decommentButton.setVisibility(View.GONE);
			stampImage.setVisibility(View.VISIBLE);

			chatEdit.setMinHeight(getResources().getDimensionPixelSize(R.dimen.feedback_edittext_stamp_min_height));
			break;
		case NONE:
			stampButton.setVisibility(View.VISIBLE);
			updateDecommentButton();

			stampImage.setVisibility(View.GONE);
			chatEdit.setMinHeight(0);

			releaseStampImage();
			break;
		}
		updateSendButton();
	}

	/**
	 * The old bitmap is recycled before the background decode, limited to the thumbnail max size,
	 * replaces it.
	 */
	private void restoreStampImage() {
		releaseStampImage();
		if (false == StringUtils.isEmpty(thumbnailPath)) {

			final int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.feedback_stamp_thumbnail_max_size);

			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				private Bitmap decodedBitmap = null;

				public boolean executeExceptionSafely() throws Exception {
					decodedBitmap = ImageUtils.decodeFileWithLimit(thumbnailPath, thumbnailSize);
					return true;
				}

				public void onResult(boolean result, Exception e) {
					if (null != decodedBitmap)
						stampImage.setImageBitmap(decodedBitmap);
				}
			});
			task.execute();
		}
	}

	/**
	 * Detaches the drawable before recycling so the view never draws a recycled bitmap.
	 */
	private void releaseStampImage() {
		Drawable stampDrawable = stampImage.getDrawable();
		if (stampDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) stampDrawable).getBitmap();
			stampImage.setImageDrawable(null);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/************************************************************************** 
	 * 전송 
	 *************************************************************************/

	private ProgressAsyncTaskRe currentSendTask = null;

	public void onClickSendBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "sendbutton");
		if (null != this.currentSendTask) {
			return;
		}

		// 비로그인인경우 로그인 dialog 뜬다. 그러므로 선행 리턴 처리한다.
		final boolean reliable = LoginFacade.isLogined();
		if (!reliable) {
			DialogHelper.showDialog(FeedbackListActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
			return;
		}
		if (false == StringUtils.validateText(chatEdit.getText().toString()))
			return;

		// Captured now because setReplyMode(false, 0) at the end of this method clears the reply
		// state before the background work reads it.
		final Feedback replyItem = selectedItem;
		final boolean isReplyMode = isReplyMode();
		HandyAsyncCommand handyAsyncCommand = new HandyAsyncCommand() {
			private String content = null;
			private Feedback newFeedback;
			// Captured when the command is built; stampOfficialUrl, the sizes, the text and
			// lastActionType are read later in the background.
			private String selectedStampCustomPath = stampCustomPath;
			private String selectedUrl;
			private int selectedWidth;
			private int selectedHeight;
			private boolean decomment = false;
			private String selectedDecommentPath = decommentImagePath;

			// Decodes the attachment for lastActionType; a failed decode returns false without
			// calling the API. The finally block recycles the bitmap even if the API throws.
			// Success means the API returned a comment.
			public boolean executeExceptionSafely() {
				boolean returnValue = false;
				Bitmap selectedBitmap = null;
				try {

					content = chatEdit.getText().toString();

					switch (lastActionType) {
					case STAMP:
						if (!StringUtils.isEmpty(selectedStampCustomPath)) {
							// custom stamp
							selectedBitmap = ImageUtils.decodeFileWithLimit(selectedStampCustomPath, Base.MAX_SIZE_USER_STAMP);
							if (null == selectedBitmap) {
								return returnValue;
							}
							selectedWidth = selectedBitmap.getWidth();
							selectedHeight = selectedBitmap.getHeight();
						} else {
							// official stamp
							selectedUrl = stampOfficialUrl;
							selectedWidth = stampWidth;
							selectedHeight = stampHeight;
						}
						break;
					case DECOMMENT:
						decomment = true;
						selectedBitmap = ImageUtils.decodeFileWithLimit(selectedDecommentPath, Base.MAX_SIZE_DECOMMENT);
						if (null == selectedBitmap) {
							return returnValue;
						}
						selectedWidth = decommentWidth;
						selectedHeight = decommentHeight;
						
						// 가로세로 사이즈를 못가져온 경우 비트맵 크기를 사용한다.
						if(selectedWidth == 0 || selectedHeight == 0) {
							selectedWidth = selectedBitmap.getWidth();
							selectedHeight = selectedBitmap.getHeight();
						}
	
						break;
					}

					if (true == isReplyMode) {
						replyFeedback(selectedBitmap, decomment);
					} else {
						addFeedback(selectedBitmap, decomment);
					}

				} finally {
					if (null != selectedBitmap) {
						selectedBitmap.recycle();
					}
				}
				returnValue = (newFeedback == null) ? false : true;
				return returnValue;
			}

			// A decomment sends the bitmap flagged true; a custom stamp sends the bitmap flagged
			// false; otherwise the URL overload is used, which for plain text means a null URL and
			// sizes of 0.
			private void addFeedback(Bitmap userStampBitmap, boolean decomment) {
				if (true == decomment) {
					newFeedback = api.addFeedback(post.postId, content, decomment, userStampBitmap, selectedWidth, selectedHeight);
				} else {
					if (userStampBitmap == null)
						newFeedback = api.addFeedback(post.postId, content, selectedUrl, selectedWidth, selectedHeight);
					else
						newFeedback = api.addFeedback(post.postId, content, false, userStampBitmap, selectedWidth, selectedHeight);
				}
			}

			// Same choice as addFeedback, sent as a reply to the captured replyItem.
			private void replyFeedback(Bitmap userStampBitmap, boolean decomment) {
				if (true == decomment) {
					newFeedback = api.replyFeedback(post.postId, replyItem.feedbackId, content, decomment, userStampBitmap, selectedWidth, selectedHeight);
				} else {
					if (userStampBitmap == null)
						newFeedback = api.replyFeedback(post.postId, replyItem.feedbackId, content, false, selectedUrl, selectedWidth, selectedHeight);
					else
						newFeedback = api.replyFeedback(post.postId, replyItem.feedbackId, content, false, userStampBitmap, selectedWidth, selectedHeight);
				}
			}

			public void onResult(final boolean result, Exception e) {
				// Cleared before anything else so a thrown error below cannot block later sends.
				currentSendTask = null; // 항상 초기화.

				if (true == handleException(e))
					return;

				if (result)
					resultSuccess();
			}

			// Deleted-post errors also remove the replied-to row. A blind comment is marked blind
			// in place, and a deleted comment is removed when replying; both return false and
			// onResult then stops because result is false.
			private boolean handleException(Exception e) {
				boolean handled = false;
				if (e instanceof InvalidStatusCodeExceptionEx) {
					InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) e;
					int actualCode = invalidStatusException.actualCode;
					ErrorCode errorCode = ErrorCode.valueOf(actualCode);

					switch (errorCode) {
					case CODE_BLIND_POST:
					case CODE_ACCESS_DENIED_POST:
						throwErrorCode(post, errorCode);
						handled = true;
						break;
					case CODE_DELETED_POST:
						throwErrorCode(post, errorCode);
						handled = true;
						if (isReplyMode) {
							removeFeedbackItem(replyItem.feedbackId);
						}
						break;
					case CODE_DELETED_COMMENT:
					case CODE_BLIND_COMMENT:
						// 삭제되거나 블라인드 처리된 코멘트에 답글을 단 경우
						if (ErrorCode.CODE_BLIND_COMMENT == errorCode) {
							replyItem.setBlind(true);
							adapter.notifyDataSetChanged();
							listView.notifyShowListCompleted();
							return handled;
						} else {
							if (isReplyMode) {
								removeFeedbackItem(replyItem.feedbackId);
							}
						}
						break;
					}
				}
				return handled;
			}

			// Reloads everything scrolled to the bottom. If the activity is destroyed the return
			// inside the try leaves the method, so the post update below is skipped too.
			private void resultSuccess() {
				loadList(LoadingType.New.HEADER_REV_ENTIRE_RE_LOADING, true);
				try {
					if (true == isDestory) {
						return;
					}

					chatEdit.setText("");
					clearActionInfo();

				} catch (Exception ee) {
				}

				// The post keeps at most two preview comments, newest first: [A, B] becomes [new,
				// A].
				post.feedbackCount++;
				if (post.feedbackList.size() >= 2) {
					post.feedbackList.remove(1);
				}

				post.feedbackList.add(0, newFeedback);
				ListContainerSyncManager.updateListContainer(post);
		
			}
		};

		// Not cancelable, and the three post-level codes are registered as on the list-load task.
		ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, handyAsyncCommand);
		task.setCancelable(false);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);
		currentSendTask = task;
		task.execute();
		// The reply bar and keyboard close right away, before the send finishes; the command
		// already holds replyItem.
		setReplyMode(false, 0);
		setKeyboardLayout(false);
	}

	public void onClickFeedbackBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "inputform");
		// clear
		setReplyMode(false, 0);
		setKeyboardLayout(true);
	}

	// onClick implements
	public void onClick(final View v) {

		final int id = v.getId();
		switch (id) {
		case R.id.feedback_item_btns_layout:
			adapter.notifyDataSetChanged();
			break;

		case R.id.delete_icon_btn:
			onClickDeleteIconBtn(v);
			break;

		case R.id.reply_icon_btn:
			onClickReplyIconBtn(v);
			break;

		case R.id.copy_icon_btn:
			onClickCopyIconBtn(v);
			break;
		case R.id.share_icon_btn:
			onClickShareIconBtn(v);
			break;
		default:
			// While a row is flipped open a tap only closes it by redrawing, instead of starting a
			// reply.
			ViewFlipper lastViewFlippedLayout = adapter.getListItemSwipeHelper().getLastViewFlippedLayout();
			if (null == lastViewFlippedLayout) {
				Object object = v.getTag(R.id.tag_position);
				if (object instanceof Integer) {
					int position = (Integer) object;
					onItemClick(position);
				}
			} else {
				adapter.notifyDataSetChanged();
			}
			break;
		}
		// Runs after every click so any flipped row is closed.
		restoreFlip();
	}

	private void onClickDeleteIconBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "deletebutton");
		// The row index is read when the dialog opens; if the list changes before confirming, a
		// bad index throws and is caught and printed.
		final int position = (Integer) v.getTag(R.id.tag_position);
		new AlertDialogFragment.Builder(this).setTitle(R.string.delete).setMessage(R.string.confirm_dialog_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					long feedbackId = getItems().get(position).feedbackId;
					deleteFeedback(feedbackId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	private void onClickReplyIconBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "replybutton");
		final int position = (Integer) v.getTag(R.id.tag_position);
		onItemClick(position);
	}

	private void onClickCopyIconBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "copybutton");
		// get position
		final int position = (Integer) v.getTag(R.id.tag_position);
		Feedback feedback = getItems().get(position);
		// The copy helper receives the comment text and a completion message resource.
		TextHelper.copy(this.getApplicationContext(), feedback.content, R.string.copy_complete_comment);
	};

	private void onClickShareIconBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "sharebutton");
		// get position
		final int position = (Integer) v.getTag(R.id.tag_position);
		Feedback feedback = getItems().get(position);
		TextHelper.share(this.getApplicationContext(), feedback.content);
	};

	private void restoreFlip() {
		// 플립된 아이템이 있으면 목록을 갱신해 닫아준다.
		final ViewFlipper lastViewFlippedLayout = adapter.getListItemSwipeHelper().getLastViewFlippedLayout();
		if (null != lastViewFlippedLayout) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onClickLanguageLayoutCloseBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "languagexbutton");
		// Makes the close permanent for this activity; showLanguageLayout checks this flag.
		userCloseLanguage = true;
		hideLanguageLayout();

	}

	/**
	 * On success the row is removed locally; a deleted-comment error also removes it, since it is
	 * gone on the server, and post-level errors go to throwErrorCode. Other errors get the default
	 * handling.
	 */
	private void deleteFeedback(final long feedbackId) {
		ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {

			public boolean executeExceptionSafely() {
				return api.deleteFeedback(feedbackId);
			}

			public void onSucceeded() {
				removeFeedbackItem(feedbackId);
			}

			public void onException(Exception e, String errorMessage) {
				if (e != null && e instanceof InvalidStatusCodeExceptionEx) {
					InvalidStatusCodeExceptionEx invalidStatusException = (InvalidStatusCodeExceptionEx) e;
					int actualCode = invalidStatusException.actualCode;
					ErrorCode errorCode = ErrorCode.valueOf(actualCode);

					switch (errorCode) {
					case CODE_BLIND_POST:
					case CODE_DELETED_POST:
					case CODE_ACCESS_DENIED_POST:
						throwErrorCode(post, errorCode);
						return;
					case CODE_DELETED_COMMENT:
						removeFeedbackItem(feedbackId);
						return;
					}
				}
				super.onException(e, errorMessage);
			}
		});

		task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_COMMENT);
		task.addAlwaysHideErrorCode(ErrorCode.CODE_ACCESS_DENIED_POST);

		task.execute();
	}

	/**
	 * 목록에서 피드백을 지우고 post의 피드백 정보를 갱신한다.
	 * 
	 * @param feedbackId
	 */
	private void removeFeedbackItem(long feedbackId) {
		List<Feedback> feedbackList = getItems();

		int position = -1;
		int index = -1;
		for (Feedback feedback : feedbackList) {
			index++;
			if (feedbackId == feedback.feedbackId) {
				position = index;
				break;
			}
		}

		if (-1 != position) {
			feedbackList.remove(position);
			curListContainer.totalCount--;
			updateFeedbackCount();

			adapter.notifyDataSetChanged();
			listView.notifyShowListCompleted();

			ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_COMMENTS, null, getItems().isEmpty());
		}

		post.feedbackCount--;
		
		for (int location = 0, postFeedbackSize = post.feedbackList.size(); location < postFeedbackSize; location++) {
			Feedback feedback = post.feedbackList.get(location);
			if (feedback.feedbackId == feedbackId) {
				post.feedbackList.remove(location);
				
				// 피드백 삭제 후 post에 남는 2개의 글 정보를 갱신해준다.
				if(post.feedbackList.size() < 2) {
					// position was found before removal, so a newest-first preview item at
					// location 0 steps back two slots and location 1 steps back one; a missing row
					// gives a negative index and nothing is added.
					int beforeItemPosition = (location == 0) ? position - 2 : position - 1;
					if(beforeItemPosition >= 0) {
						Feedback beforeItem = curListContainer.get(beforeItemPosition);
						post.feedbackList.add(beforeItem);
					}
				}
				break;
			}
		}
		ListContainerSyncManager.updateListContainer(post);
	}
}
