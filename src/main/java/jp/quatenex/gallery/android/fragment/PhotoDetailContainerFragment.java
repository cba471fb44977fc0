/*
 * Shows the items of one media folder as a full-screen, swipeable pager, where the user can page
 * through, select or attach, share, delete and open info for the item on screen.
 * loadAllGalleryInfo runs LoadGalleryAsyncTask behind a ProgressAsyncTask, and its onSucceeded
 * swaps in the new mediaSet, picks currentPosition from contentPath or contentUri, and rebuilds
 * the adapter and the info bars. Child page fragments register themselves in fragmentMap, and the
 * pager's page-change listener keeps currentPosition, contentUri, the bars and background
 * preloading in step. On save, only a window of up to ten items around the current one is stored,
 * and on restore it is padded with empty MediaItems back to the full size so indexes still line
 * up. initDataFromIntent, initUI and initFragment must run before loadGallery, because loading
 * reads the intent fields, the views and the adapter they set up.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.support.v4.view.StoppableViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.cafe.android.lang.NaverCafeStringUtils;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.GalleryConstFields;
import jp.quatenex.gallery.android.activity.PhotoInfoActivity;
import jp.quatenex.gallery.android.activity.PhotoInfoMapActivity;
import jp.quatenex.gallery.android.adapter.PhotoDetailAdapter;
import jp.quatenex.gallery.android.camera.AbstractCameraFragment;
import jp.quatenex.gallery.android.camera.Refreshable;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.GoogleMapUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.gallery.android.util.MemorySaveUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;
import jp.quatenex.gallery.android.util.SwipeUtils;

import junit.framework.Assert;

/**
 * Acts as the container that child pages register with and that the pager asks about swiping, acts
 * as a swipable page in its own right by forwarding to the current child, and can be told to
 * reload all items or to insert one new picture.
 */
public class PhotoDetailContainerFragment extends GalleryBaseFragment implements
		IFragmentSwipableContainer, IFragmentSwipable, Refreshable {
	/**
	 * Area codes are sent to NstatFactory.click in pairs: first "pht" or "vde" depending on the
	 * gallery mode, then the code of the button that was pressed.
	 */
	private static final String NCLICK_AREA_CODE_DELETEBTN = "deletebtn";

	private static final String NCLICK_AREA_CODE_SELECTBTN = "selectbtn";

	private static final String NCLICK_AREA_CODE_SHAREBTN = "sharebtn";

	private static final String NCLICK_AREA_CODE_INFOBTN = "infobtn";

	private static final String NCLICK_AREA_CODE_VDE = "vde";

	private static final String NCLICK_AREA_CODE_PHT = "pht";

	/**
	 * Length of the info-bar fade-out in milliseconds, applied to alphaAnimation in setUI.
	 */
	private static final long ANIM_DURATION = 500;

	/**
	 * Holds the latest gallery load only. refresh checks whether it is still running so it can
	 * defer, and onDestroyView stops it.
	 */
	private ProgressAsyncTask loadGalleryAsyncTask = null;

	private StoppableViewPager viewPager;

	/**
	 * Items backing the pager. A successful load replaces this object, so the adapter has to be
	 * given it again in refreshViewPager, and after a restore it may hold empty placeholder items.
	 */
	private MediaSet mediaSet = new MediaSet();

	/**
	 * Index of the page on screen. onPageSelected, the load callbacks and the delete flow update
	 * it, and every action on the current item reads it.
	 */
	private int currentPosition = 0;

	private PhotoDetailAdapter imageAdapter;

	private SortType sortType;

	private TextView infoBarTopIndexTextView;

	private TextView infoBarDivider;

	private TextView infoBarTopTotalCountTextView;

	private RelativeLayout cameraButtonLayout;

	private RelativeLayout folderSelectLayout;

	private RelativeLayout imageSelectLayout;

	private ImageView infoBarSelect;

	private LinearLayout infoBarBottomLayout;

	private ImageView btnInfo;

	private ImageView btnFolder;

	private ImageView imgAction;

	private TextView btnAction;

	private RelativeLayout infoBarTopLayout;

	private RelativeLayout emptyListLayout;

	private ProgressBar progressBar;

	/**
	 * A single fade from fully opaque to transparent, shared by the top and bottom bars so both
	 * disappear together.
	 */
	private Animation alphaAnimation;

	public Cursor cursor;

	/**
	 * Folder filter passed to the loader. It is forced to 0 for EMPTY_GALLERY, and
	 * refreshWithOnePicture only compares a new picture's folder when this is non-zero.
	 */
	private long bucketId;

	/**
	 * URI of the current item, kept so the same item can be found again after a reload shifts
	 * indexes. An empty value makes the next load start at position 0.
	 */
	private String contentUri = null;

	/**
	 * File path asked for by the caller. On the next load it takes priority over contentUri and is
	 * then cleared to "", so it is used once.
	 */
	private String contentPath = null;

	/**
	 * Whether the info bars should show. toggleMode flips it, and it is saved and restored with
	 * the instance state.
	 */
	private boolean isInfoBarVisible;

	/**
	 * Set while the fade-out runs and cleared in onAnimationEnd, so repeated toggles do not
	 * restart the animation.
	 */
	private boolean isAnimationRunning;

	private int requestCode = 0;

	/**
	 * Set when refresh arrives while a load is still running. A LINECAMERA refresh load clears it
	 * and starts one more load when it finishes.
	 */
	private boolean isRefreshReserved = false;

	/**
	 * Together with the base class's dataSetChanged flag, decides whether loadGallery reloads or
	 * only redraws the UI.
	 */
	private boolean isGalleryLoaded = false;

	/**
	 * Maps a page index to the child fragment that registered for it. It is only touched through
	 * the synchronized helpers, so all access locks on this fragment, and it is cleared whenever
	 * the item list changes.
	 */
	private HashMap<Integer, IFragmentSwipable> fragmentMap = new HashMap<Integer, IFragmentSwipable>();

	/**
	 * Makes the initial preload after a load happen once. Later preloading is driven by page
	 * changes.
	 */
	private boolean isPreloadedOnce = false;

	/**
	 * Message 0 is posted two seconds after a page change that came while SwipeUtils reported a
	 * non-zero state. If the state is back to 0 the preload runs now, otherwise the message is
	 * dropped without being posted again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A delayed message can outlive the activity, so nothing runs once it is gone or
			// finishing.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (SwipeUtils.getState() == 0) {
				reservePreloading(currentPosition, mediaSet);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("currentPosition");
			contentUri = savedInstanceState.getString("contentUri");
			isInfoBarVisible = savedInstanceState
					.getBoolean("indexDisplay.displayInfo");
			galleryType = GalleryType.fromValue(savedInstanceState
					.getString("galleryType"));
			// mediaSetSize is the full item count and savePosition is where the saved window
			// began, both needed to rebuild a full-length list.
			int mediaSetSize = savedInstanceState.getInt("mediaSetSize");
			int savePosition = savedInstanceState.getInt("savePosition");
			MediaSet saveMediaSet = savedInstanceState
					.getParcelable("saveMediaSet");
			// restore saved mediaset
			if (saveMediaSet != null) {
				mediaSet = getRestoreMediaSet(saveMediaSet, mediaSetSize,
						savePosition);
			}
		}
		initLocale();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated view is kept across view recreation. On later calls it must be detached
		// from its old parent first, because Android throws if a view that already has a parent is
		// added to another container.
		if (!isActivityCreated) {
			view = inflater.inflate(R.layout.gallery_screen_image_end,
					container, false);
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These run only on first creation: the intent supplies galleryType and bucketId, initUI
		// looks up the views, and initFragment builds the pager that loadGallery fills.
		if (!isActivityCreated) {
			initDataFromIntent();
			initUI();
			initFragment();
		}

		// Restores the same keys as onCreate. Because this runs after initDataFromIntent, saved
		// values override the ones read from the intent.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("currentPosition");
			contentUri = savedInstanceState.getString("contentUri");
			isInfoBarVisible = savedInstanceState
					.getBoolean("indexDisplay.displayInfo");
			galleryType = GalleryType.fromValue(savedInstanceState
					.getString("galleryType"));
			int mediaSetSize = savedInstanceState.getInt("mediaSetSize");
			int savePosition = savedInstanceState.getInt("savePosition");
			MediaSet saveMediaSet = savedInstanceState
					.getParcelable("saveMediaSet");
			// restore saved mediaset
			if (saveMediaSet != null) {
				mediaSet = getRestoreMediaSet(saveMediaSet, mediaSetSize,
						savePosition);
			}
			// A saved URI means the next load should find the item by URI, so the intent's path,
			// which would otherwise take priority, is dropped.
			if (savedInstanceState.containsKey("contentUri")) {
				contentPath = null;
			}

		}

		// Only the first creation starts a load. A recreated view reuses the pager and items it
		// already has.
		if (!isActivityCreated) {
			loadGallery();
		}
		isActivityCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the binding tag on the shared big-image downloader for as long as this fragment is
		// resumed. onPause resets it to -1.
		beanContainer.getBean("galleryBigImageDownloader",
				ImageDownloaderImpl.class)
				.setCustomBindingTagIdForImageViewAndTask(R.id.custom_binding_tag);
		enableButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending delayed preload so it cannot fire while the fragment is paused.
		mHandler.removeMessages(0);

		beanContainer.getBean("galleryBigImageDownloader",
				ImageDownloaderImpl.class)
				.setCustomBindingTagIdForImageViewAndTask(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only when currentPosition indexes a real item. Otherwise nothing is
		// written and a recreation falls back to the intent data.
		if (mediaSet.getNumItems() > currentPosition) {
			outState.putInt("currentPosition", currentPosition);

			// content uri 저장
			if (mediaSet.getNumItems() != 0) {
				outState.putString("contentUri", mediaSet
						.getItem(currentPosition).mContentUri);
			} else {
				outState.putString("contentUri", "");
			}
			outState.putBoolean("indexDisplay.displayInfo", isInfoBarVisible);
			outState.putString("galleryType", galleryType.getValue());
			outState.putInt("mediaSetSize", mediaSet.getNumItems());
			// Saves a window of up to ten items instead of the whole list to keep the bundle
			// small. For example, currentPosition 12 in 40 items saves items 7 to 16 with
			// savePosition 7.
			int savePosition = getSavePosition();
			outState.putInt("savePosition", savePosition);
			outState.putParcelable("saveMediaSet", getSaveMediaSet(savePosition));
		}
	}

	/**
	 * Starts the saved window five items before the current one, clamped at 0. For example, 12
	 * gives 7 and 3 gives 0.
	 */
	private int getSavePosition() {
		int savePosition = currentPosition - 5;
		if (savePosition <= 0) {
			savePosition = 0;
		}
		return savePosition;
	}

	/**
	 * Copies up to ten items starting at position, clipped to the list end. For example, position
	 * 25 in 30 items copies items 25 to 29.
	 */
	private MediaSet getSaveMediaSet(int position) {
		MediaSet saveMediaSet = new MediaSet();
		int saveEndPosition = Math.min(mediaSet.getNumItems(), position + 10);
		for (int i = position; i < saveEndPosition; i++) {
			saveMediaSet.addItem(mediaSet.getItem(i));
		}
		return saveMediaSet;
	}

	@Override
	public void onDestroyView() {
		// Stops the gallery load before the view is torn down, using the base-class helper.
		stopAsyncTaskQuietly(loadGalleryAsyncTask);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Closes the cursor held by the current item set when the fragment itself is destroyed.
		mediaSet.closeCursor();
		super.onDestroy();
	}

	/**
	 * With an empty URI, the next load falls back to position 0 unless a pending contentPath
	 * matches an item.
	 */
	public void resetCurrentItem() {
		contentUri = "";
	}

	/**
	 * 화면전환시에 preloading 처리 처음은 기기메모리에 따라 세팅하고,
	 * 
	 * @param currentPosition
	 * @param mediaSet
	 */
	public void reservePreloading(int currentPosition, MediaSet mediaSet) {
		// Preloads only on devices the memory helper reports as having a large heap. It reserves
		// three items on each side of the current one, or ten when starting at position 0, and
		// skips indexes outside the list as well as the current item and its direct neighbours.
		// For example, position 5 in 20 items reserves 2, 3, 7 and 8, and position 0 reserves 2 to
		// 10.
		if (MemorySaveUtils.isLargeHeap(getActivity())) {
			int PRELOADING_RANGE = 3;

			if (currentPosition == 0) {
				PRELOADING_RANGE = 10;
			}

			for (int index = (currentPosition - PRELOADING_RANGE); index <= (currentPosition + PRELOADING_RANGE); index++) {

				if (index < 0) {
					continue;
				}
				if (index >= mediaSet.getNumItems()) {
					continue;
				}

				if ((currentPosition - 1) <= index
						&& index <= (currentPosition + 1)) {
					continue;
				}

				imageBackgroundDownloader.reserveDownload(mediaSet
						.getItem(index).getBigDownloadUrl(), 1);
			}
		}
	}

	public void setCurrentItem(int index) {
		viewPager.setCurrentItem(index);
	}

	/**
	 * Takes the fast path when the item at pos still has this path. Otherwise it searches by path,
	 * and if there is no match it keeps the path in contentPath and reloads, so the load callback
	 * can move to the item once it appears.
	 */
	public void setCurrentItem(String mediaPath, int pos) {
		if ((mediaSet.getItems().size() > pos)
				&& mediaSet.getItem(pos).mFilePath.equals(mediaPath)) {
			viewPager.setCurrentItem(pos, true);
		} else {
			contentPath = mediaPath;
			int instantPosition = mediaSet.indexOfItemByPath(contentPath);
			if (instantPosition != -1) {
				viewPager.setCurrentItem(instantPosition, true);
				contentUri = mediaSet.getItem(instantPosition).mContentUri;
			} else {
				loadAllGalleryInfo(sortType, bucketId, null);
				Log.w("", "PhotoDetailContainer.setCurrentItem: NOT found "
						+ mediaPath + "," + pos);
			}
		}
	}

	/**
	 * Returns the current item according to galleryType. LINECAMERA in crop mode sets the activity
	 * result and finishes. LINECAMERA without crop passes it to galleryManager.attachImage with
	 * the stored requestCode. CAFE returns the shared selection, or the current item if nothing is
	 * selected. Any other type adds it to the selection and finishes the fragment. Buttons are
	 * disabled first and enabled again in onResume.
	 */
	@Override
	protected void clickAttach() {
		// NClick
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PHT, NCLICK_AREA_CODE_SELECTBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VDE, NCLICK_AREA_CODE_SELECTBTN);
		}

		if (mediaSet.getNumItems() > currentPosition) {
			MediaItem item = mediaSet.getItem(currentPosition);
			disableButtons();

			// "selectedItems" is the selection shared through the bean container with the other
			// gallery fragments.
			MediaSet selectedMediaSet = beanContainer.getBean("selectedItems",
					MediaSet.class);
			if (selectedMediaSet == null) {
				selectedMediaSet = new MediaSet();
			}
			
			if (null != item && !NaverCafeStringUtils.isEmpty(item.mContentUri)) {
				if (galleryType == GalleryType.LINECAMERA) {
					if (isCameraCrop) {
						Intent data = new Intent();
						data.setData(Uri.parse(item.mContentUri));
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					} else {
						Intent data = new Intent();
						data.setData(Uri.parse(item.mContentUri));
						galleryManager.attachImage(requestCode, Activity.RESULT_OK, data);
					}
				} else if (galleryType == GalleryType.CAFE) {
					if (selectedMediaSet.getNumItems() == 0) {
						selectedMediaSet.addItem(item);
					}
					ArrayList<Uri> uris = new ArrayList<Uri>();
					if (selectedMediaSet != null && selectedMediaSet.getItems().size() > 0) {
						for (MediaItem selectedItem : selectedMediaSet.getItems()) {
							Uri uri = Uri.parse(selectedItem.mContentUri);
							uris.add(uri);
						}
						Intent intent = new Intent();
						// In single-select mode only the first URI goes back as the intent data.
						// In multi-select mode the whole list goes back as EXTRA_STREAM.
						if (!PreferenceUtils.isMultiSelect()) {
							intent.setData(uris.get(0));
						} else {
							intent.putExtra(Intent.EXTRA_STREAM, uris);
						}
						// The shared selection is cleared before finishing, so it does not carry
						// over into the next gallery session.
						selectedMediaSet.clear();
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				} else {
					selectedMediaSet.addItem(item);
					galleryManager.setResult(Activity.RESULT_OK);
					galleryManager.finishFragment();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void clickDeleteAll() {
		// Asks for confirmation before deleting the current item. Buttons stay disabled while the
		// dialog is open, and answering no or cancelling enables them again.
		if (mediaSet.getNumItems() > currentPosition) {
			disableButtons();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(
					R.string.gallery_alert_delete_current_photo_confirm));
			builder.setPositiveButton(R.string.gallery_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clickDeleteAll_yes();
						}
					});
			builder.setNegativeButton(R.string.gallery_no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							enableButtons();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					enableButtons();
				}
			});
			builder.show();
		}
	}

	/**
	 * Opens a chooser for ACTION_SEND with the current item's URI, using an image or video MIME
	 * type depending on the gallery mode.
	 */
	@Override
	protected void clickShare() {
		// NClick
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PHT, NCLICK_AREA_CODE_SHAREBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VDE, NCLICK_AREA_CODE_SHAREBTN);
		}

		if (mediaSet.getNumItems() >= currentPosition) {
			disableButtons();

			if (mediaSet == null || mediaSet.getNumItems() == 0) {
				return;
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
				intent.setType("image/*");
			} else {
				intent.setType("video/*");
			}

			String uri = mediaSet.getItem(currentPosition).mContentUri;
			if (!NaverCafeStringUtils.isEmpty(uri)) {
				intent.setAction("android.intent.action.SEND");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				// Grants the receiving app read access to the content URI, which it could not open
				// otherwise.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(
						Intent.createChooser(intent, getResources().getString(R.string.gallery_share)),
						GalleryConstFields.REQUEST_CODE_SHARE);
			}
		}
	}

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		sortType = PreferenceUtils.getSortTypePref();
		galleryType = GalleryType.fromValue(intent.getStringExtra("gallaryType"));
		contentPath = intent.getStringExtra("imagePath");
		contentUri = intent.getStringExtra("uri");
		// LINECAMERA defaults to bucket 0, which loadGallery loads sorted by TAKEN, and
		// EMPTY_GALLERY always uses 0. Every other type defaults to the internal camera bucket.
		if (galleryType == GalleryType.LINECAMERA) {
			bucketId = intent.getLongExtra("bucketId", 0L);
		} else if (galleryType == GalleryType.EMPTY_GALLERY) {
			bucketId = 0L;
		} else {
			bucketId = intent.getLongExtra("bucketId", Long.valueOf(ImageFacade.INTERNAL_CAMERA_BUCKET_ID));
		}
		requestCode = intent.getIntExtra("requestCode", GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
		// The request code defaults to GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED when the
		// intent has none.
		PreferenceUtils.setLineCameraRequestCode(requestCode);
		// Only these two types read the multi-select flag from the intent. Other types keep
		// whatever value is already stored in preferences.
		if (galleryType == GalleryType.LINECAMERA || galleryType == GalleryType.EMPTY_GALLERY) {
			PreferenceUtils.setMultiSelect(intent.getBooleanExtra("multiselect", false));
		}
	}

	@Override
	protected void initUI() {
		super.initUI();

		infoBarTopLayout = (RelativeLayout) view.findViewById(R.id.infobar_top_layout);
		cameraButtonLayout = (RelativeLayout) view.findViewById(R.id.camera_button_layout);
		folderSelectLayout = (RelativeLayout) view.findViewById(R.id.folder_select_layout);
		imageSelectLayout = (RelativeLayout) view.findViewById(R.id.image_select_layout);
		infoBarTopIndexTextView = (TextView) view.findViewById(R.id.infobar_top_index_textview);
		infoBarDivider = (TextView) view.findViewById(R.id.infobar_divider);
		infoBarTopTotalCountTextView = (TextView) view.findViewById(R.id.infobar_top_total_count_textview);
		infoBarBottomLayout = (LinearLayout) view.findViewById(R.id.infobar_bottom_layout);

		infoBarSelect = (ImageView) view.findViewById(R.id.infobar_top_select);
		btnInfo = (ImageView) view.findViewById(R.id.btn_info);
		btnFolder = (ImageView) view.findViewById(R.id.btn_folder);
		imgAction = (ImageView) view.findViewById(R.id.img_action);
		btnAction = (TextView) view.findViewById(R.id.btn_action);

		// The duration and end listener for this fade are attached later in setUI.
		alphaAnimation = new AlphaAnimation(1f, 0f);
		// Bars start visible on a fresh view. A restored flag replaces this value because the
		// restore runs after initUI.
		isInfoBarVisible = true;

		progressBar = (ProgressBar) view.findViewById(R.id.image_loading_progress);
		// 이미지갯수 0일때...
		emptyListLayout = (RelativeLayout) view.findViewById(R.id.empty_view);

		TextView emptyText = (TextView) emptyListLayout.findViewById(R.id.empty_text);
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			emptyText.setText(R.string.gallery_no_photos);
		} else {
			emptyText.setText(R.string.gallery_no_videos);
		}

		btnInfo.setVisibility(View.VISIBLE);
		btnFolder.setVisibility(View.GONE);

		cameraButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCamera();
			}
		});

		folderSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickFolder();
			}
		});

		imageSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSelectImage(v);
			}
		});
	}

	/**
	 * Reports whether the current page is showing its load-failure view. It reports false when no
	 * fragment is registered for the current position.
	 */
	private boolean checkCurrentImageIsFailed() {
		boolean failed = true;

		PhotoDetailFragment fragment = (PhotoDetailFragment) getCurrentFragment();
		if (fragment == null) {
			Log.e("",
					"PhotoDetailContainerFragment.checkCurrentImageIsFailed(): currentFragment is NULL");
			failed = false;
		} else {
			View fragmentView = fragment.getView();
			if (fragmentView != null && fragmentView instanceof View) {
				View loadfailedView = fragmentView
						.findViewById(R.id.load_fail);
				if (loadfailedView.getVisibility() != View.VISIBLE) {
					failed = false;
				}
			} else {
				Log.e("",
						"checkCurrentImageIsFailed(): view is invalidate");
			}
		}

		return failed;
	}

	/**
	 * Deletes the current item through the ContentResolver, drops it from the shared selection,
	 * clears the page map and notifies the manager. The surrounding catch prints any exception and
	 * returns.
	 */
	private void clickDeleteAll_yes() {
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PHT, NCLICK_AREA_CODE_DELETEBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VDE, NCLICK_AREA_CODE_DELETEBTN);
		}

		if (currentPosition >= 0) {

			try {
				MediaItem item = mediaSet.getItem(currentPosition);
				MediaSet selectedMediaSet = beanContainer.getBean(
						"selectedItems", MediaSet.class);
				ContentResolver cr = getActivity().getContentResolver();
				cr.delete(Uri.parse(item.mContentUri), null, null);

				selectedMediaSet.removeItemById(item.mId);

				clearFragmentLocked();

				galleryManager.notifyDataSetChanged();

				// mediaSet still holds the list from before the deletion, so a count minus one of
				// zero means the deleted item was the last one. If the manager then finishes this
				// fragment, a LINECAMERA camera fragment is refreshed and nothing is reloaded.
				if ((mediaSet.getNumItems() - 1) == 0) {
					Fragment f = ((LineGalleryContainer) getActivity()).getCameraFragment();
					if (galleryManager.finishFragment()) {
						if (galleryType == GalleryType.LINECAMERA && f != null) {
							((AbstractCameraFragment) f).refresh();
						}
						return;
					}
				}

				// current position이 맨 마지막일때 바꿔준다.
				if ((mediaSet.getNumItems() - 1) <= currentPosition && currentPosition > 0) {
					currentPosition--;
					contentUri = mediaSet.getItem(currentPosition).mContentUri;
				}
				// Reloads the folder. When the load succeeds, the listener refreshes the camera
				// fragment for LINECAMERA and enables the buttons again.
				loadAllGalleryInfo(sortType, bucketId, new OnLoadGalleryListener() {
					@Override
					public void onLoadGallery() {
						if (galleryType == GalleryType.LINECAMERA) {
							Fragment f = ((LineGalleryContainer) getActivity()).getCameraFragment();
							if (f != null) {
								((AbstractCameraFragment) f).refresh();
							}
						}
						enableButtons();
					}
				});

			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on this fragment, like the get and register helpers, so clearing cannot
	 * interleave with a child registering.
	 */
	private synchronized void clearFragmentLocked() {
		if (fragmentMap != null) {
			fragmentMap.clear();
		}
	}

	private void clickFolder() {
		Intent intent = LineGalleryStartUtils.createIntentForFolderList(galleryType, isCameraCrop);
		galleryManager.startFragment(intent);
	}

	/**
	 * Toggles the current item in the shared selection. The local mediaSet refers to the selection
	 * and hides the field, so the item has to be read from the field before it. Adding is refused
	 * with a toast once the maximum count preference is reached, and the attach label then shows
	 * the new selection count.
	 */
	private void clickSelectImage(View v) {
		MediaItem item = mediaSet.getItem(currentPosition);
		ImageView selector = (ImageView) view.findViewById(R.id.infobar_top_select);
		MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);

		if (selector.isSelected()) {
			mediaSet.removeItemById(item.mId);
			selector.setSelected(false);
		} else {
			if (mediaSet.getNumItems() < PreferenceUtils.getMaxSelectCountPref()) {
				if (!mediaSet.lookupContainsItem(item)) {
					mediaSet.addItem(item);
				}
				selector.setSelected(true);
			} else {
				ToastHelper.show(String.format(getResources().getString(R.string.gallery_alert_exceed_max_selectable_count),
						PreferenceUtils.getLimitSelectCountPref()));
			}
		}

		LinearLayout bottom = (LinearLayout) view.findViewById(R.id.infobar_bottom_layout);
		if (bottom != null) {
			TextView action = (TextView) view.findViewById(R.id.btn_action);
			if (mediaSet.getNumItems() == 0) {
				bottom.setVisibility(View.VISIBLE);
				action.setText(getResources().getString(R.string.gallery_attach));
			} else {
				bottom.setVisibility(View.VISIBLE);
				action.setText(getResources().getString(R.string.gallery_attach) + " " + mediaSet.getNumItems());
			}
		}
	}

	/**
	 * shareImage, deleteAllImage and attachLayout come from the base class. enableButtons must
	 * restore exactly the same set of views.
	 */
	private void disableButtons() {
		cameraButtonLayout.setClickable(false);
		folderSelectLayout.setClickable(false);
		btnInfo.setClickable(false);
		shareImage.setClickable(false);
		deleteAllImage.setClickable(false);
		attachLayout.setClickable(false);
	}

	private void enableButtons() {
		cameraButtonLayout.setClickable(true);
		folderSelectLayout.setClickable(true);
		btnInfo.setClickable(true);
		shareImage.setClickable(true);
		deleteAllImage.setClickable(true);
		attachLayout.setClickable(true);
	}

	/**
	 * Returns null when no child has registered for the position yet.
	 */
	private synchronized IFragmentSwipable getFragmentLocked(
			int currentPosition) {
		if (fragmentMap.containsKey(currentPosition)) {
			return fragmentMap.get(currentPosition);
		}
		return null;
	}

	/**
	 * Rebuilds a list of the original size so indexes match the saved currentPosition. Saved items
	 * go back at their old indexes and every other slot gets an empty MediaItem. For example, size
	 * 30, start 7 and 10 saved items fill 7 to 16 with real items.
	 */
	private MediaSet getRestoreMediaSet(MediaSet saveMediaSet, int mediaSetSize,
			int saveStartPosition) {
		int saveEndPosition = (saveMediaSet.getNumItems() + saveStartPosition) - 1;
		MediaSet restoreMediaSet = new MediaSet();
		for (int i = 0; i < mediaSetSize; i++) {
			if (i >= saveStartPosition && i <= saveEndPosition) {
				restoreMediaSet.addItem(saveMediaSet.getItem(i
						- saveStartPosition));
			} else {
				restoreMediaSet.addItem(new MediaItem());
			}
		}
		return restoreMediaSet;
	}

	/**
	 * Shows the pager and top bar and hides the spinner and the empty view. loadAllGalleryInfo
	 * calls it before every load.
	 */
	private void hideNoPhotos() {
		infoBarTopLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		emptyListLayout.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets a 2 dp page margin and binds the adapter to mediaSet and to this container. The pager
	 * is also given this container, whose swipe checks it can then call.
	 */
	private void initFragment() {
		viewPager = (StoppableViewPager) view.findViewById(R.id.view_pager);
		viewPager.setPageMargin(ImageUtil.dipsToPixels(2f));

		imageAdapter = new PhotoDetailAdapter(getChildFragmentManager(), mediaSet, this);
		viewPager.setAdapter(imageAdapter);

		viewPager.setContainer(this);

		viewPager.setOnPageChangeListener(new StoppableViewPager.OnPageChangeListener() {
			// 다른페이지로 넘어갔을때 position값
			@Override
			public void onPageSelected(int position) {
				// Ignores a re-selection of the same page and any position past the loaded items.
				if (currentPosition != position && mediaSet.getNumItems() > position) {
					SwipeUtils.record();

					currentPosition = position;
					contentUri = mediaSet.getItem(currentPosition).mContentUri;

					triggerOnHiddenToNeighbors();
					updateInfoBars();
					// While SwipeUtils reports state 0, it preloads now and reloads the current
					// page if it shows the failure view. Otherwise the work is postponed two
					// seconds, replacing any earlier pending message so only the latest swipe
					// counts.
					if (SwipeUtils.getState() == 0) {
						reservePreloading(position, mediaSet);

						if (checkCurrentImageIsFailed()) {
							Log.e("", "Current Image is FAILED");
							refreshCurrentImage();
						}
					} else {
						// Reserve for later
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Reloads on the first call or when the base class has flagged a data change. Otherwise it
	 * only redraws the bars and hides the spinner. LINECAMERA with bucket 0 always sorts by TAKEN,
	 * whatever the sort preference is.
	 */
	private void loadGallery() {
		if (!isGalleryLoaded || dataSetChanged) { // if gallery is not loaded
			// yet or the data set has changed, init gallery.
			isGalleryLoaded = true;
			dataSetChanged = false;
			refreshViewPager();

			if (galleryType == GalleryType.LINECAMERA) {
				if (bucketId == 0) {
					loadAllGalleryInfo(SortType.TAKEN, bucketId, null);
				} else {
					loadAllGalleryInfo(sortType, bucketId, null);
				}
			} else {
				loadAllGalleryInfo(sortType, bucketId, null);
			}
		} else {
			setUI();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call starts a new load and replaces loadGalleryAsyncTask. The listener runs only after
	 * a successful load, whether or not it returned any items.
	 */
	private void loadAllGalleryInfo(SortType sortType, long bucketId,
			OnLoadGalleryListener listener) {
		hideNoPhotos();

		loadGalleryAsyncTask = new ProgressAsyncTask(getActivity(),
				new LoadGalleryAsyncTask(sortType, PreferenceUtils.getMode(),
						bucketId, listener), true);
		loadGalleryAsyncTask.execute();
	}

	private void refreshCurrentImage() {
		PhotoDetailFragment f = (PhotoDetailFragment) getCurrentFragment();
		if (f != null) {
			f.refresh();
		}
	}

	/**
	 * Clears the page map before the adapter changes, because page indexes will point to different
	 * items. The adapter is then given the current mediaSet object, since a load replaces it.
	 */
	private void refreshViewPager() {
		clearFragmentLocked();

		imageAdapter.removeItem(viewPager, 0);
		imageAdapter.setItems(mediaSet);
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * The camera button hides in crop mode, and the folder button shows only for LINECAMERA.
	 * Multi-select shows the selection checkbox and an attach label with the count, while
	 * single-select shows the select label. Listeners are set again on every call, replacing
	 * earlier ones.
	 */
	private void setUI() {
		updateInfoBars();

		if (galleryType == GalleryType.LINECAMERA) {
			folderSelectLayout.setVisibility(View.VISIBLE);
			if (isCameraCrop) {
				cameraButton.setVisibility(View.GONE);
			} else {
				cameraButton.setVisibility(View.VISIBLE);
			}
		} else {
			folderSelectLayout.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
		}

		if (PreferenceUtils.isMultiSelect()) {
			MediaSet selectedMediaSet = beanContainer.getBean("selectedItems",
					MediaSet.class);
			if (selectedMediaSet.getNumItems() > 0) {
				btnAction
				.setText(getResources().getString(R.string.gallery_attach) + " "
						+ selectedMediaSet.getNumItems());
			}

			infoBarSelect.setVisibility(View.VISIBLE);
			imageSelectLayout.setVisibility(View.VISIBLE);
		} else {
			imgAction.setImageResource(R.drawable.icon_select);
			btnAction
			.setText(R.string.gallery_select);

			infoBarSelect.setVisibility(View.GONE);
			imageSelectLayout.setVisibility(View.GONE);
		}

		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableButtons();

				// NClick
				if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
					NstatFactory.click(NCLICK_AREA_CODE_PHT,
							NCLICK_AREA_CODE_INFOBTN);
				} else {
					NstatFactory.click(NCLICK_AREA_CODE_VDE,
							NCLICK_AREA_CODE_INFOBTN);
				}

				Intent intent;
				// Prefers the map-based info screen, and falls back to the plain one when that
				// class cannot be loaded at runtime.
				if (GoogleMapUtils.isAvailable()) {
					try {
						intent = new Intent(getActivity(),
								PhotoInfoMapActivity.class);
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();
						intent = new Intent(getActivity(), PhotoInfoActivity.class);
					}
				} else {
					intent = new Intent(getActivity(), PhotoInfoActivity.class);
				}
				intent.putExtra("uri", mediaSet.getItem(currentPosition).mContentUri);
				// Passes the app's current locale so the info screen shows its text in the same
				// language.
				intent.putExtra("displayLanguage", GalleryApplication.getAppContext().getResources().getConfiguration().locale);

				startActivityForResult(intent, GalleryConstFields.REQUEST_CODE_INFO);

			}
		});

		alphaAnimation.setDuration(ANIM_DURATION);
		// Hides both bars once the fade ends. Without this, the views would be drawn opaque again
		// after the animation, because the animation does not keep its final state.
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				infoBarTopLayout.setVisibility(View.GONE);
				infoBarBottomLayout.setVisibility(View.GONE);
				isAnimationRunning = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	// 이미지갯수 0일때...
	private void showNoPhotos() {
		infoBarTopLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		emptyListLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
	}

	/**
	 * Tells the pages directly before and after the current one that they are now hidden. For
	 * example, after moving from 4 to 5, pages 4 and 6 get onHidden.
	 */
	private void triggerOnHiddenToNeighbors() {
		int prev = currentPosition - 1;
		int next = currentPosition + 1;

		if (prev >= 0) {
			IFragmentSwipable f = getFragmentLocked(prev);
			if (f != null) {
				f.onHidden();
			}
		}

		if (next < imageAdapter.getCount()) {
			IFragmentSwipable f = getFragmentLocked(next);
			if (f != null) {
				f.onHidden();
			}
		}
	}

	/**
	 * Shows the index as one-based, so position 0 of 12 items reads "1", "/", "12".
	 */
	private void updateTopInfoBar(int totalCount) {
		if (galleryType == GalleryType.LINECAMERA || PreferenceUtils.isMultiSelect()) {
			infoBarTopIndexTextView.setText(Integer.toString(currentPosition + 1));
			infoBarDivider.setText("/");
			infoBarTopTotalCountTextView.setText(Integer.toString(totalCount));
		} else {
			infoBarTopIndexTextView.setText(Integer.toString(currentPosition + 1));
			infoBarDivider.setText("/");
			infoBarTopTotalCountTextView.setText(Integer.toString(mediaSet.getNumItems()));
		}
	}

	/**
	 * Marks the checkbox when the current item is in the shared selection, then applies bar
	 * visibility without animation.
	 */
	private void updateInfoBars() {
		updateTopInfoBar(mediaSet.getNumItems());

		MediaSet selectedMediaSet = beanContainer.getBean("selectedItems",
				MediaSet.class);

		if (mediaSet.getNumItems() > 0) {
			MediaItem item = mediaSet.getItem(currentPosition);

			if (selectedMediaSet.lookupContainsItem(item)) {
				infoBarSelect.setSelected(true);
			} else {
				infoBarSelect.setSelected(false);
			}
		}

		updateInfoBarVisibility(false);
	}

	/**
	 * When visible, the top bar always shows and the bottom bar shows only if the current item has
	 * a content URI. When hidden, any running animation is cleared, and then the bars either fade
	 * out, if animation was requested and none is running, or disappear at once.
	 */
	private void updateInfoBarVisibility(boolean withAnimationIfNeeded) {
		if (isInfoBarVisible) {
			infoBarTopLayout.setVisibility(View.VISIBLE);
			if (mediaSet.getNumItems() > 0
					&& mediaSet.getItem(currentPosition).mContentUri != null) {
				infoBarBottomLayout.setVisibility(View.VISIBLE);
			} else {
				infoBarBottomLayout.setVisibility(View.GONE);
			}
		} else {
			infoBarTopLayout.clearAnimation();
			infoBarBottomLayout.clearAnimation();
			if (!isAnimationRunning && withAnimationIfNeeded) {
				isAnimationRunning = true;

				infoBarTopLayout.startAnimation(alphaAnimation);
				infoBarBottomLayout.startAnimation(alphaAnimation);
			} else {
				infoBarTopLayout.setVisibility(View.GONE);
				infoBarBottomLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called by child pages. The first fragment registered for a position is kept until the map is
	 * cleared.
	 */
	@Override
	public void registerFragment(int position, IFragmentSwipable fragment) {
		registerFragmentLocked(position, fragment);
	}

	@Override
	public IFragmentSwipable getCurrentFragment() {
		return getFragmentLocked(currentPosition);
	}

	private synchronized void registerFragmentLocked(int position,
			IFragmentSwipable fragment) {
		if (!fragmentMap.containsKey(position)) {
			fragmentMap.put(position, fragment);
		}
	}

	/**
	 * Gives the child page its big download URL, or "" past the end of the list.
	 */
	@Override
	public Object getContent(int position) {
		return (position < mediaSet.getNumItems()) ? mediaSet.getItem(position)
				.getBigDownloadUrl() : "";
	}

	@Override
	public void toggleMode() {
		isInfoBarVisible = !isInfoBarVisible;
		updateInfoBarVisibility(true);
	}

	@Override
	public int getPosition() {
		Assert.fail("Should not be called");
		return 0;
	}

	/**
	 * Blocks a left swipe only when the first page is showing and its child refuses. With no
	 * registered child, the swipe is allowed.
	 */
	@Override
	public boolean canSwipeLeft() {
		boolean result = true;

		IFragmentSwipable fs = getFragmentLocked(currentPosition);
		if (fs == null) {
			Log.i("",
					"PhotoDetailContainerFragment.canSwipeLeft(): Fragment is NULL");
		} else {
			boolean childSwipable = fs.canSwipeLeft();
			if (!childSwipable && currentPosition == 0) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean canSwipeRight() {
		return true;
	}

	@Override
	public void onHidden() {
		IFragmentSwipable fs = getFragmentLocked(currentPosition);
		if (fs != null) {
			fs.onHidden();
		}
	}

	/**
	 * Returns false before the view has been set up. While a load is running it records the
	 * request and returns true. LINECAMERA reloads and, if another refresh came in meanwhile,
	 * loads once more. Other types only clear the page map and remove page 0 from the adapter.
	 * Exceptions are printed, and true is still returned.
	 */
	@Override
	public boolean refresh() {
		boolean result = false;
		Log.d("", "PhotoDetailContainerFragment.refresh()");
		if (isActivityCreated) {
			try {
				if (!getActivity().isFinishing()) {

					if (loadGalleryAsyncTask != null
							&& loadGalleryAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						isRefreshReserved = true;
						return true;
					}

					if (galleryType == GalleryType.LINECAMERA) {
						loadAllGalleryInfo(sortType, bucketId, new OnLoadGalleryListener() {
							@Override
							public void onLoadGallery() {
								if (isRefreshReserved) {
									isRefreshReserved = false;
									loadAllGalleryInfo(sortType, bucketId, null);
								}
							}
						});
					} else if (mediaSet.getNumItems() >= 0) {
						clearFragmentLocked();
						imageAdapter.removeItem(viewPager, 0);
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			result = true;
		}
		return result;

	}

	@Override
	public void refreshWithOnePicture(Uri uri, int pos) {
		if (!isActivityCreated) {
			Log.d("",
					"PhotoDetailContainerFragment.refreshWithOnePicture(): Activity is not created: "
							+ uri + "," + pos);
			return;
		}
		if (!getActivity().isFinishing()) {
			Log.d("", "PhotoDetailContainerFragment.refreshWithOnePicture(): "
					+ uri + "," + pos);
			// With a folder filter set, a picture from another folder is ignored. That lookup
			// happens on the calling thread, before the background task starts.
			if (bucketId != 0) {
				MediaItem item = ImageFacade.populateItemFromCursor(uri
						.toString());
				if (item.mBucketId != bucketId) {
					return;
				}
			}
			try {
				ProgressAsyncTask loadGalleryAsynkTask = new ProgressAsyncTask(
						getActivity(), new LoadOnePictureAsyncTask(uri, pos),
						true);
				loadGalleryAsynkTask.execute();

				galleryManager.notifyDataSetChanged();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * Inserts one new picture at the front of the list. A pos of 0 jumps to the new picture, while
	 * any other pos tries to stay on the item named by contentUri.
	 */
	private class LoadOnePictureAsyncTask extends DefaultExtAsyncCommand {
		private MediaItem mediaItem = new MediaItem();
		private final Uri newContentUri;
		private final boolean galleryVisible;

		public LoadOnePictureAsyncTask(Uri newContentUri, int pos) {
			this.newContentUri = newContentUri;
			if (pos == 0) {
				galleryVisible = false;
			} else {
				galleryVisible = true;
			}
		}

		@Override
		public boolean executeExceptionSafely() {
			mediaItem = ImageFacade.populateItemFromCursor(newContentUri
					.toString());
			// Succeeds only for a non-empty item. If it fails, onFailed falls back to a full
			// refresh.
			return !mediaItem.isEmpty();
		}

		@Override
		public void onSucceeded() {
			try {
				if (getActivity() == null) {
					Log.w("",
							"PhotoDetailContainerFragment.LoadOnePictureAsyncTask.onSucceeded(): activity is NULL");
				} else if (getActivity().isFinishing()) {
					Log.w("",
							"PhotoDetailContainerFragment.LoadOnePictureAsyncTask.onSucceeded(): activity is finishing");
				} else {
					// Inserting at index 0 shifts every existing item by one, so the position is
					// looked up again by URI. For example, an item at 3 moves to 4.
					mediaSet.addItem(0, mediaItem);
					if (galleryVisible) {
						int pos = mediaSet.indexOfItemByUri(contentUri);
						if (pos >= 0) {
							currentPosition = pos;
						} else {
							currentPosition = 0;
							contentUri = newContentUri.toString();
						}
					} else {
						currentPosition = 0;
						contentUri = newContentUri.toString();
					}

					refreshViewPager();
					viewPager.setCurrentItem(currentPosition);

					emptyListLayout.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);

					setUI();
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}

		@Override
		public void onFailed() {
			refresh();
		}

		@Override
		public void onException(Exception e, String errorMessage) {
		}
	}

	/**
	 * Captures the mode, folder, sort and listener when it is created, so later preference changes
	 * do not affect a load already under way.
	 */
	private class LoadGalleryAsyncTask extends DefaultExtAsyncCommand {
		private MediaSet resultMediaSet = new MediaSet();
		private GalleryMode mode;
		private long bucketId;
		private SortType sortType;
		private OnLoadGalleryListener listener;

		public LoadGalleryAsyncTask(SortType sortType, GalleryMode mode,
				long bucketId, OnLoadGalleryListener listener) {
			this.mode = mode;
			this.bucketId = bucketId;
			this.sortType = sortType;
			this.listener = listener;
		}

		@Override
		public boolean executeExceptionSafely() {
			resultMediaSet = ImageFacade.loadFolderImagesWithCursor(
					getActivity(), mode, bucketId, sortType);
			return resultMediaSet != null;
		}

		@Override
		public void onSucceeded() {
			try {
				if (getActivity() == null) {
					Log.w("",
							"PhotoDetailContainerFragment.LoadGalleryAsyncTask.onSucceeded(): activity is NULL");
				} else if (getActivity().isFinishing()) {
					Log.w("",
							"PhotoDetailContainerFragment.LoadGalleryAsyncTask.onSucceeded(): activity is finishing");
				} else {
					// Closes the old set's cursor before replacing it, so the old set does not
					// keep its cursor open.
					mediaSet.closeCursor();
					mediaSet = resultMediaSet;

					// For an empty result it shows the empty view and still calls the listener, so
					// callers waiting on the load, such as the delete flow, can finish.
					if (mediaSet.getNumItems() == 0) {
						galleryManager.notifyDataSetChanged();
						showNoPhotos();
						if (listener != null) {
							listener.onLoadGallery();
						}
					} else {
						// Chooses the position in this order: a pending contentPath, which is used
						// once and then cleared; position 0 when there is no URI; the index of
						// contentUri; or else the current position as it was. For example, a path
						// found at 7 wins even if contentUri points to item 2.
						int position = -1;
						if (StringUtils.isNotEmpty(contentPath)) {
							position = mediaSet.indexOfItemByPath(contentPath);
							contentPath = "";
						}
						if (position >= 0) {
							currentPosition = position;
							contentUri = mediaSet.getItem(currentPosition).mContentUri;
						} else if (StringUtils.isEmpty(contentUri)) {
							currentPosition = 0;
						} else {
							position = mediaSet.indexOfItemByUri(contentUri);
							if (position >= 0) {
								currentPosition = position;
							}
						}

						viewPager.setVisibility(View.VISIBLE);
						refreshViewPager();
						viewPager.setCurrentItem(currentPosition);
						setUI();

						if (listener != null) {
							listener.onLoadGallery();
						}
						// Preloads only after the first non-empty load. After that, page changes
						// drive preloading.
						if (!isPreloadedOnce) {
							reservePreloading(currentPosition, mediaSet);
							isPreloadedOnce = true;
						}
						progressBar.setVisibility(View.GONE);
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}

		@Override
		public void onFailed() {
			Log.w("",
					"PhotoDetailContainerFragment.LoadGalleryAsyncTask onFailed()");
		}

		@Override
		public void onException(Exception e, String errorMessage) {
			Log.w("",
					"PhotoDetailContainerFragment.LoadGalleryAsyncTask onException(): "
							+ errorMessage);
			e.printStackTrace();
		}

	}

	/**
	 * Callback run after a successful load, with or without items. It is not called when the load
	 * fails.
	 */
	interface OnLoadGalleryListener {
		void onLoadGallery();
	}
}
