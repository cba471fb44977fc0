/*
 * Shows one media folder's photos or videos as a list with a sticky date header, a sort menu, and
 * multi-select attach, share and delete. loadAllGalleryInfo stores the sort preference, cancels
 * running loads and starts LoadGalleryAsyncTask, which gets a cursor-backed MediaSet and chains
 * LoadCursorAsyncTask. That task copies items in pages of 500, hands each growing copy to the
 * adapter as mediaSet, and re-chains itself until every item is copied, then closes the cursor.
 * The scroll listener reads the adapter's header map and mediaSet.mHeaderInfo to fill the header
 * strip. Selection lives in the beanContainer bean "selectedItems", and onPause marks loads
 * CANCELLED so the next onResume reloads.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryConstFields;
import jp.quatenex.gallery.android.adapter.PhotoListAdapter;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.helper.CancellableSafeAsyncTask;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.DateUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.gallery.android.util.LocaleUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;
import jp.quatenex.gallery.android.view.ActionItem;
import jp.quatenex.gallery.android.view.ImageHeaderWrapper;
import jp.quatenex.gallery.android.view.QuickAction;

import junit.framework.Assert;

public class PhotoListFragment extends GalleryBaseFragment {

	/**
	 * A header date equal to this string is shown with the "not available" label and an empty
	 * weekday in the sticky header.
	 */
	private final static String NOT_AVAILABLE_DATE = "1970.01.01";
	/**
	 * Passed to the adapter as the number of thumbnails per list row.
	 */
	private final static int ITEM_COUNT_IN_ROW = 3;

	/**
	 * These codes are passed in pairs to NstatFactory.click: first the screen code ("pli" in image
	 * mode, "vic" or "vdc" in video mode), then the element that was tapped.
	 */
	private static final String NCLICK_AREA_CODE_ATTACHBTN = "attachbtn";
	private static final String NCLICK_AREA_CODE_CANCELBTN = "cancelbtn";
	private static final String NCLICK_AREA_CODE_DELETEBTN = "deletebtn";
	private static final String NCLICK_AREA_CODE_PHOTOTMB = "phototmb";
	private static final String NCLICK_AREA_CODE_PLI = "pli";
	private static final String NCLICK_AREA_CODE_SAVEDATE = "savedate";
	private static final String NCLICK_AREA_CODE_SELFOLDERBTN = "selfolderbtn";
	private static final String NCLICK_AREA_CODE_SHAREBTN = "sharebtn";
	private static final String NCLICK_AREA_CODE_TAKEDATE = "takedate";
	private static final String NCLICK_AREA_CODE_TOGALLERYBTN = "togallerybtn";
	private static final String NCLICK_AREA_CODE_VDC = "vdc";
	private static final String NCLICK_AREA_CODE_VIC = "vic";
	private static final String NCLICK_AREA_CODE_VIDCLIPTMB = "vidcliptmb";

	/**
	 * -1 means no saved scroll position; LoadCursorAsyncTask restores the position on the first
	 * page only when this is not -1. topOffset is the pixel top of the first visible child.
	 */
	private int topPosition = -1;
	private int topOffset;

	/**
	 * A bucketId of 0 gets its display name from the gallery_camera string instead of the intent.
	 */
	private long bucketId;
	private String bucketName;
	private SortType sortType;

	private PhotoListAdapter adapter;
	private ListView listview;
	private LinearLayout emptyFooterLayout;
	private RelativeLayout filterLayoutTop;

	private RelativeLayout emptyListLayout;

	private LinearLayout bottom;
	private TextView action;

	private ImageHeaderWrapper filterWrapper;

	private TextView folderTabText;
	private QuickAction quickAction;

	private ProgressAsyncTask deletePhotosAsynkTask;
	/**
	 * Both load tasks are stopped by cancelAsyncTask; loadCursorAsyncTask is reassigned for every
	 * page, so cancelling always reaches the page now running.
	 */
	private CancellableSafeAsyncTask loadGalleryAsyncTask;
	private CancellableSafeAsyncTask loadCursorAsyncTask;

	private ProgressBar progressBar;

	/**
	 * Replaced by a fresh copy after each page finishes; read by the scroll listener, item clicks
	 * and the sort menu.
	 */
	private MediaSet mediaSet;

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Time of the last header refresh; onScroll refreshes at most once per 400 ms, while
		// reaching the idle state always refreshes.
		private long lastUpdateItem = 0;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE && view != null) {
				int curTopItemPosition = view.getFirstVisiblePosition();
				updateFilterArea(curTopItemPosition);
			}

		}

		public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Example: with a last update at 1000 ms, a scroll event at 1300 ms is skipped and one
			// at 1400 ms refreshes.
			if (System.currentTimeMillis() - lastUpdateItem >= 400) {
				updateFilterArea(firstVisibleItem);
			}
		}

		private void updateFilterArea(final int firstVisibleItem) {
			if (mediaSet != null && adapter != null) {
				// Posting runs the refresh later on the main thread, after the current scroll
				// callback returns, so the adapter's header map and mediaSet are read once that
				// callback is done.
				final Handler h = new Handler();
				h.post(new Runnable() {
					public void run() {
						HashMap<Integer, String> headerLineInfo = adapter.getHeaderInfo();
						if (headerLineInfo != null && mediaSet != null && mediaSet.mHeaderInfo != null) {

							if (mediaSet.getNumItems() == 0) {
								filterLayoutTop.setVisibility(View.GONE);
							} else {

								// get header position
								int headerPosition = getHeaderPosition(headerLineInfo, firstVisibleItem);
								String date = headerLineInfo.get(headerPosition);

								// find header count
								if (mediaSet.mHeaderInfo.containsKey(date)) {
									try {
										filterLayoutTop.setVisibility(View.VISIBLE);
										int count = mediaSet.mHeaderInfo.get(date);

										Calendar cal = Calendar.getInstance();
										cal.setTime(DateUtils.parseStringToDate(date));

										// set date string
										if (date.equals(NOT_AVAILABLE_DATE)) {
											filterWrapper.getDate().setText(R.string.gallery_not_available);
											filterWrapper.getDate().invalidate();
										} else {
											filterWrapper.getDate().setText(DateUtils.getRelativeDateString(cal));
										}
										// Because && binds tighter than ||, the weekday is cleared
										// when both date checks are false, or when the date is the
										// not-available date.
										if (!DateUtils.isOverYesterday(cal) && !DateUtils.isUnderToday(cal) || date.equals(NOT_AVAILABLE_DATE)) {
											filterWrapper.getDayOfWeek().setText("");
										} else {
											filterWrapper.getDayOfWeek().setText(DateUtils.getDayOfWeek(cal));
										}

										if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
											// + image count
											String countPhoto = MessageFormat.format(getResources().getString(R.string.gallery_photo_count), count);
											boolean isEnglish = (LocaleUtils.isEnglishSpeakingLocale(LocaleUtils.getAppLocale()));

											// In an English-speaking locale with a count of 1, the
											// last character of the formatted text is dropped to
											// give a singular form.
											if (isEnglish && count == 1) {
												countPhoto = countPhoto.substring(0, countPhoto.length() - 1);
												filterWrapper.getImageCount().setText(countPhoto);
											} else {
												filterWrapper.getImageCount().setText(countPhoto);
											}
										} else {
											// + video count
											String countVideo = MessageFormat.format(getResources().getString(R.string.gallery_video_count), count);
											boolean isEnglish = (LocaleUtils.isEnglishSpeakingLocale(LocaleUtils.getAppLocale()));
											if (isEnglish && count == 1) {
												countVideo = countVideo.substring(0, countVideo.length() - 1);
												filterWrapper.getImageCount().setText(countVideo);
											} else {
												filterWrapper.getImageCount().setText(countVideo);
											}
										}
									} catch (Exception ignore) {
										ignore.printStackTrace();
									}
								}
								// The timestamp is set whenever the set is non-empty, even if no
								// date was found, so the throttle in onScroll still applies.
								lastUpdateItem = System.currentTimeMillis();
							}
						}
					}
				});
			}
		}

		// Walks back from position to the nearest row key in headerLineInfo, returning 0 if none
		// is found above 0. Example: keys {0, 4, 9} and position 7 check 7, 6, 5, 4 and return 4;
		// position 3 checks 3, 2, 1 and returns 0.
		private int getHeaderPosition(HashMap<Integer, String> headerLineInfo, int position) {
			int i;
			for (i = position; i > 0; i--) {
				if (headerLineInfo.containsKey(i)) {
					break;
				}
			}
			return (i > 0) ? i : 0;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the saved scroll position early, so that a load finishing before
		// onActivityCreated can still apply it.
		if (savedInstanceState != null) {
			topPosition = savedInstanceState.getInt("topPosition");
			topOffset = savedInstanceState.getInt("topOffset");
		}
		initLocale();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// On recreation the cached view is reused; it must first be detached from its old parent,
		// because Android throws when a view that already has a parent is added again.
		if (!isActivityCreated) {
			view = inflater.inflate(R.layout.gallery_screen_folder_main, container, false);
		} else {
			final ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Data is reloaded only on first creation or after dataSetChanged was set; otherwise the
		// list is already filled and only the progress bar is hidden.
		final boolean isDataLoadNeed = !isActivityCreated || dataSetChanged;
		if (isDataLoadNeed) {
			asyncTaskState = AsyncTaskState.NONE;
			initDataFromIntent();
			initUI();
			loadAllGalleryInfo();
		} else {
			progressBar.setVisibility(View.GONE);
		}

		if (savedInstanceState != null) {
			topPosition = savedInstanceState.getInt("topPosition");
			topOffset = savedInstanceState.getInt("topOffset");
			listview.setSelectionFromTop(topPosition, topOffset);
		}

		// Both flags are reset only after loading was started, so the next recreation reuses the
		// view and the data.
		isActivityCreated = true;
		dataSetChanged = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		setBottomActionBarVisibility();
		restoreBitmap();
		// onPause always sets CANCELLED through cancelAsyncTask, so any resume that follows a
		// pause reloads the list.
		if (asyncTaskState == AsyncTaskState.CANCELLED) {
			loadAllGalleryInfo();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops paging and frees thumbnails while the fragment is not visible; onResume restores
		// both.
		cancelAsyncTask();
		releaseBitmap();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Before the list exists, the values read in onCreate are saved again unchanged.
		if (!isActivityCreated) {
			outState.putInt("topPosition", topPosition);
			outState.putInt("topOffset", topOffset);
		} else {
			// Records the first visible row and its pixel top (0 when the list has no children) so
			// the same spot can be restored later.
			topPosition = listview.getFirstVisiblePosition();
			View v = listview.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			topOffset = top;
			outState.putInt("topPosition", topPosition);
			outState.putInt("topOffset", top);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Empties the adapter before the cursor held by mediaSet is closed; adapter is non-null
		// here because initUI creates it together with listview.
		if (listview != null) {
			adapter.setItems(new MediaSet());
			adapter.notifyDataSetChanged();
			listview.onWindowFocusChanged(false);
		}
		if (mediaSet != null) {
			mediaSet.closeCursor();
		}
		super.onDestroy();
	}

	/**
	 * Refreshes the bottom attach bar so it matches the current selection count.
	 */
	public void clickSelectImage() {
		//refresh attach bottom bar
		setBottomActionBarVisibility();
	}

	public void startActivityForResult(int pos) {

		// Taps on a position beyond the loaded items are ignored, which can happen while pages are
		// still loading.
		if (mediaSet.getNumItems() > pos) {
			if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
				NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_PHOTOTMB);
			} else {
				NstatFactory.click(NCLICK_AREA_CODE_VDC, NCLICK_AREA_CODE_VIDCLIPTMB);
			}

			if (galleryType == GalleryType.CAFE) {
				galleryManager.overridePendingTransition(R.anim.gallery_slide_left_out, R.anim.gallery_slide_left_in);
			}

			// Opens the detail view for the tapped item's content URI; its result comes back under
			// REQUEST_CODE_PHOTO_ATTACHED.
			Intent intent = LineGalleryStartUtils.createIntentForPhotoDetail(galleryType, mediaSet.getItem(pos).mContentUri, bucketId, isCameraCrop);
			galleryManager.startFragmentForResult(intent, GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
		}
	}

	@Override
	protected void clickAttach() {

		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_ATTACHBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_ATTACHBTN);
		}
		// In CAFE mode the selection goes straight back to the calling activity: a single URI as
		// data in single-select mode, otherwise the list as EXTRA_STREAM. Nothing happens when no
		// item is selected, and the selection is cleared before finishing.
		if (galleryType == GalleryType.CAFE) {

			MediaSet selectedMediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (selectedMediaSet != null && selectedMediaSet.getItems().size() > 0) {
				for (MediaItem selectedItem : selectedMediaSet.getItems()) {
					Uri uri = Uri.parse(selectedItem.mContentUri);
					uris.add(uri);
				}
				Intent intent = new Intent();
				if (!PreferenceUtils.isMultiSelect()) {
					intent.setData(uris.get(0));
				} else {
					intent.putExtra(Intent.EXTRA_STREAM, uris);
				}
				selectedMediaSet.clear();
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		} else {
			galleryManager.setResult(Activity.RESULT_OK);
			galleryManager.finishFragment();
		}
	}

	@Override
	protected void clickDeleteAll() {
		// Deletion runs only when the user confirms; the click is counted as soon as the dialog is
		// shown.
		new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.gallery_alert_delete_all_photos_confirm))
			.setPositiveButton(R.string.gallery_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deletePhotos();
				}
			}).setNegativeButton(R.string.gallery_no, null).show();

		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_DELETEBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_DELETEBTN);
		}
	}

	private void deletePhotos() {
		// The delete command runs inside a ProgressAsyncTask for the current activity.
		deletePhotosAsynkTask = new ProgressAsyncTask(getActivity(), new deletePhotosAsyncTask(), true);
		deletePhotosAsynkTask.execute();
	}

	@Override
	protected void clickShare() {
		// The MIME type follows the mode; one URI is sent with ACTION_SEND, and zero or several
		// with ACTION_SEND_MULTIPLE and a URI list.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			shareIntent.setType("image/*");
		} else if (PreferenceUtils.getMode() == GalleryMode.VIDEO) {
			shareIntent.setType("video/*");
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
		for (MediaItem item : mediaSet.getItems()) {
			Uri uri = Uri.parse(item.mContentUri);
			uris.add(uri);
		}
		if (uris.size() == 1) {
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		// Grants the chosen app read access to the content URIs being shared.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Share"));

		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_SHAREBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_SHAREBTN);
		}
	}

	// //////////////////////
	// ////// protected methods
	// //////////////////////

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		
		// The stored sort preference is the starting sort; choosing from the sort menu later
		// overwrites it.
		sortType = PreferenceUtils.getSortTypePref();
		
		// The "gallaryType" key must match the one senders use, as clickFolder does.
		galleryType = GalleryType.fromValue(intent.getStringExtra("gallaryType"));
		// The default bucket differs by gallery type: 0 for LINECAMERA, INTERNAL_CAMERA_BUCKET_ID
		// otherwise.
		if (galleryType == GalleryType.LINECAMERA) {
			bucketId = intent.getLongExtra("bucketId", 0);
		} else {
			bucketId = intent.getLongExtra("bucketId", ImageFacade.INTERNAL_CAMERA_BUCKET_ID);
		}
		if (bucketId == 0) {
			bucketName = getActivity().getResources().getString(R.string.gallery_camera);
		} else {
			bucketName = intent.getStringExtra("bucketName");
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		listview = (ListView) view.findViewById(R.id.listView);
		listview.setOnScrollListener(scrollListener);

		// A 40dp footer, hidden until setBottomActionBarVisibility shows it together with the
		// bottom bar, adds space at the end of the list.
		LinearLayout emptyParentLayout = new LinearLayout(getActivity());
		emptyFooterLayout = new LinearLayout(getActivity());
		emptyFooterLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtil.dipsToPixels(40)));
		emptyParentLayout.addView(emptyFooterLayout);
		listview.addFooterView(emptyParentLayout);
		emptyFooterLayout.setVisibility(View.GONE);

		filterLayoutTop = (RelativeLayout) view.findViewById(R.id.filter_top_layout);
		filterWrapper = new ImageHeaderWrapper(filterLayoutTop);

		// The adapter starts empty; LoadCursorAsyncTask fills it page by page.
		adapter = new PhotoListAdapter(getActivity(), new MediaSet(), galleryType, ITEM_COUNT_IN_ROW, bucketId);
		adapter.setFragment(this);
		listview.setAdapter(adapter);

		folderTabText = (TextView) view.findViewById(R.id.folder_tab_text);
		folderTabText.setText(bucketName);
		// Tapping the folder title opens the sort menu built below.
		folderTabText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

		emptyListLayout = (RelativeLayout) view.findViewById(R.id.empty_view);
		TextView emptyText = (TextView) emptyListLayout.findViewById(R.id.empty_text);
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			emptyText.setText(R.string.gallery_no_photos);
		} else {
			emptyText.setText(R.string.gallery_no_videos);
		}

		bottom = (LinearLayout) view.findViewById(R.id.info_bar_bottom_layout);
		action = (TextView) view.findViewById(R.id.btn_action);

		ImageView cancelButton = (ImageView) view.findViewById(R.id.cancel_button);
		// LINECAMERA shows the camera button unless in crop mode, where it shows cancel; every
		// other gallery type shows cancel.
		if (galleryType == GalleryType.LINECAMERA) {
			if (isCameraCrop) {
				cameraButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clickCancel();
					}
				});
			} else {
				cameraButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			}
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			cameraButton.setVisibility(View.GONE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickCancel();
				}
			});
		}

		ActionItem addedDateItem = new ActionItem(SortType.ADDED, getResources().getText(R.string.gallery_sort_by_added_date).toString(), null);
		ActionItem takenDateItem = new ActionItem(SortType.TAKEN, getResources().getText(R.string.gallery_sort_by_taken_date).toString(), null);
		ActionItem noneItem = new ActionItem(SortType.NONE, getResources().getText(R.string.gallery_sort_by_none).toString(), null);

		noneItem.setBackgroundImg(R.drawable.selector_sort_01);
		addedDateItem.setBackgroundImg(R.drawable.selector_sort_03);
		takenDateItem.setBackgroundImg(R.drawable.selector_sort_02);

		// Marks the stored sort as selected; Assert.fail throws for any other value.
		switch(PreferenceUtils.getSortTypePref()) {
		case NONE:
			noneItem.setSelected(true);
			break;
		case ADDED:
			addedDateItem.setSelected(true);
			break;
		case TAKEN:
			takenDateItem.setSelected(true);
			break;
		default:
			Assert.fail("Unsupported SortType");
			break;
		}

		quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);
		quickAction.addActionItem(noneItem);
		quickAction.addActionItem(addedDateItem);
		quickAction.addActionItem(takenDateItem);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, SortType actionId) {
				clickItem(actionId);
			}
		});

		TextView allPhotosText = (TextView) view.findViewById(R.id.gallery_all_photos);
		allPhotosText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickAllPhotos();
			}
		});

		ImageView folderButton = (ImageView) view.findViewById(R.id.btn_folder);
		folderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickFolder();
			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.image_loading_progress);

	}

	// //////////////////////
	// ////// privates
	// //////////////////////

	private void cancelAsyncTask() {
		// Sets CANCELLED even when no task was running; onResume and loadAllGalleryInfo depend on
		// this state.
		stopAsyncTaskQuietly(loadGalleryAsyncTask);
		stopAsyncTaskQuietly(loadCursorAsyncTask);
		asyncTaskState = AsyncTaskState.CANCELLED;
	}

	private void clickAllPhotos() {
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_TOGALLERYBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_TOGALLERYBTN);
		}

		galleryManager.finishFragment();
	}

	private void clickCancel() {
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_CANCELBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_CANCELBTN);
		}

		galleryManager.setResult(Activity.RESULT_CANCELED);
		galleryManager.finishFragment(true);
	}

	private void clickFolder() {
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_SELFOLDERBTN);
		} else {
			NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_SELFOLDERBTN);
		}

		// Opens SelectedPhotosFragment with the same gallery type, using push-up and hold
		// transitions.
		galleryManager.overridePendingTransition(R.anim.gallery_activity_push_up_in, R.anim.gallery_activity_hold, R.anim.gallery_activity_hold,
			R.anim.gallery_activity_push_down_out);
		Intent intent = new Intent();
		intent.putExtra("fragmentToRunByGalleryManager", SelectedPhotosFragment.class);
		intent.putExtra("gallaryType", galleryType.getValue());
		galleryManager.startFragmentForResult(intent, GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
	}

	/**
	 * Hides the list and header and shows the progress bar until the first page of the new sort
	 * arrives. NONE and ADDED are both counted as "savedate".
	 */
	private void clickItem(SortType sortType) {
		filterLayoutTop.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		if (sortType.equals(SortType.NONE)) {
			if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
				NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_SAVEDATE);
			} else {
				NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_SAVEDATE);
			}
		} else if (sortType.equals(SortType.ADDED)) {
			if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
				NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_SAVEDATE);
			} else {
				NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_SAVEDATE);
			}
		} else if (sortType.equals(SortType.TAKEN)) {
			if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
				NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_TAKEDATE);
			} else {
				NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_TAKEDATE);
			}
		} else {
			Assert.fail("Unsupported SortType");
		}

		// This must be compared before loadAllGalleryInfo, because that call writes the new sort
		// into the preference.
		if (PreferenceUtils.getSortTypePref() != sortType) {
			galleryManager.notifyDataSetChanged();
		}

		// Empties the displayed set so the old items are not kept while the list reloads.
		if (mediaSet != null) {
			mediaSet.clear();
			adapter.setItems(mediaSet);
		}
		loadAllGalleryInfo(sortType);
	}

	private void loadAllGalleryInfo() {
		loadAllGalleryInfo(sortType);
	}

	private void loadAllGalleryInfo(SortType sortType) {
		loadAllGalleryInfo(PreferenceUtils.getMode(), bucketId, sortType);
	}

	private void loadAllGalleryInfo(GalleryMode mode, long bucketId, SortType sortType) {
		// The sort is saved before loading, so initDataFromIntent and the sort menu later start
		// from it.
		PreferenceUtils.setSortTypePref(sortType);
		this.sortType = sortType;
		cancelAsyncTask();
		if (mediaSet != null && asyncTaskState != AsyncTaskState.CANCELLED) {
			mediaSet.clear();
			adapter.setItems(mediaSet);
		}
		// The task captures mode, bucket and sort now, so later field changes do not affect this
		// load.
		loadGalleryAsyncTask = new CancellableSafeAsyncTask(getActivity(), new LoadGalleryAsyncTask(mode, bucketId, sortType));
		loadGalleryAsyncTask.execute();
	}

	private void restoreBitmap() {
		// Bitmaps are restored only when the adapter has items to show.
		if (adapter != null && !adapter.isEmpty()) {
			adapter.restoreBitmap();
		}
	}

	private void releaseBitmap() {
		if (adapter != null) {
			adapter.releaseBitmap();
		}
	}

	/**
	 * Only multi-select mode changes the bar; it shows the attach label followed by a space and
	 * the selected count, for example "Attach 3".
	 */
	private void setBottomActionBarVisibility() {
		if (PreferenceUtils.isMultiSelect()) {
			MediaSet selectedMediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
			if (selectedMediaSet.getNumItems() > 0) {
				emptyFooterLayout.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
				action.setText(getResources().getString(R.string.gallery_attach) + " " + selectedMediaSet.getNumItems());

			} else {
				emptyFooterLayout.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean refresh() {

		boolean isRefresh = false;

		// Before the activity is created nothing is loaded and false is returned.
		if (isActivityCreated) {
			isRefresh = true;
			restoreBitmap();
			loadAllGalleryInfo();
		}

		return isRefresh;
	}

	@Override
	public void refreshWithOnePicture(Uri contentUri, int regId) {

		// For a specific bucket, an item whose bucket differs is ignored; bucket 0 always reloads.
		if (bucketId != 0) {

			MediaItem item = ImageFacade.populateItemFromCursor(contentUri.toString());
			boolean isNotSameBucketId = item.mBucketId != bucketId;

			if (isNotSameBucketId) {
				return;
			}
		}

		loadAllGalleryInfo();
		galleryManager.notifyDataSetChanged();
	}

	/**
	 * Copies the cursor-backed set into lastSet one page at a time and publishes a copy after each
	 * page. Each page is a new task instance that carries lastSet and lastIndex forward, so
	 * isFirstTime starts false in every run.
	 */
	private class LoadCursorAsyncTask extends DefaultExtAsyncCommand {
		private MediaSet resultSet;
		private MediaSet setWithCursor;
		private MediaSet lastSet;
		/**
		 * Index of the last item copied at a page boundary; -1 before the first page.
		 */
		private int lastIndex;
		private SortType sortType;
		private static final int IMAGES_IN_A_PAGE = 500;
		private boolean isFirstTime;

		public LoadCursorAsyncTask(MediaSet setWithCursor, SortType sortType) {
			this(setWithCursor, null, -1, sortType);
		}

		public LoadCursorAsyncTask(MediaSet setWithCursor, MediaSet lastSet, int lastIndex, SortType sortType) {
			this.setWithCursor = setWithCursor;
			this.lastSet = lastSet;
			this.lastIndex = lastIndex;
			this.sortType = sortType;
			if (this.lastSet == null) {
				this.lastSet = new MediaSet();
			}
		}

		@Override
		public boolean executeExceptionSafely() {

			// Example with 1200 items: the first run copies 0 to 499 and sets lastIndex to 499,
			// the second copies 500 to 999 and sets 999, and the third copies 1000 to 1199, ending
			// with i at 1200 and lastIndex still at 999.
			int numItems = setWithCursor.getNumItems();
			int i = lastIndex + 1;
			for (; i < numItems; i++) {
				if (isCancelled()) {
					return false;
				}
				lastSet.addItem(setWithCursor.getItem(i));
				if ((i + 1) % IMAGES_IN_A_PAGE == 0) {
					lastIndex = i;
					break;
				}
			}

			// True only for the first page, either a full one (lastIndex 499) or a short list
			// finished in one run (lastIndex -1, i equal to numItems). With 1200 items only the
			// first run matches; with 120 items the single run matches.
			if (((lastIndex + 1) == IMAGES_IN_A_PAGE) || ((lastIndex + 1) < IMAGES_IN_A_PAGE && i == numItems)) {
				isFirstTime = true;
			}

			// A separate copy is published so the adapter's set does not change while lastSet
			// keeps growing in later pages; header info is built for the current sort.
			resultSet = new MediaSet();
			for (MediaItem item : lastSet.getItems()) {
				resultSet.addItem(item);
			}
			resultSet.makeHeaderInfo(sortType);
			return isCancelled() ? false : true;
		}

		@Override
		public void onSucceeded() {
			// When the activity is gone or finishing, the cursor is closed and no further pages
			// are loaded.
			if (getActivity() == null) {
				Log.w("", "PhotoListFragment.LoadCusorAsyncTask.onSucceeded(): activity is NULL");
				setWithCursor.closeCursor();
				return;
			}

			if (getActivity().isFinishing()) {
				Log.w("", "PhotoListFragment.LoadCusorAsyncTask.onSucceeded(): activity is finishing");
				setWithCursor.closeCursor();
				return;
			}

			// While the displayed set still has at least as many items as this page and items
			// remain, the page is not shown and the next one is loaded. Example: with 1200 items
			// shown, new pages of 500 and 1000 are skipped, and the one reaching 1200 is shown.
			final boolean isAnyChanged = mediaSet != null && mediaSet.getNumItems() >= resultSet.getNumItems() && setWithCursor.getNumItems() != lastSet.getNumItems();
			if (isAnyChanged) {
				loadCursorAsyncTask = new CancellableSafeAsyncTask(getActivity(), new LoadCursorAsyncTask(setWithCursor, lastSet, lastIndex, sortType));
				loadCursorAsyncTask.execute();
				return;
			}

			mediaSet = resultSet;
			adapter.setItems(mediaSet);

			// No items: the empty message replaces the list, header and progress bar.
			if (mediaSet.getNumItems() == 0) {
				emptyListLayout.setVisibility(View.VISIBLE);
				filterLayoutTop.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else {
				if (isFirstTime) {
					emptyListLayout.setVisibility(View.GONE);
					// The date header strip is shown only when the list is sorted by a date.
					if (sortType.equals(SortType.NONE)) {
						filterLayoutTop.setVisibility(View.GONE);
					} else {
						filterLayoutTop.setVisibility(View.VISIBLE);
					}
					listview.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);

					// Reserve thumbnail downloads for the first 100 items
					for (int i = 0; i < Math.min(100, mediaSet.getNumItems()); i++) {
						// Queues thumbnails for at most the first 100 items of the first page.
						imageBackgroundDownloader.reserveDownload(mediaSet.getItem(i).getDownloadUrl(), 0);
					}

					if (topPosition != -1) {
						listview.setSelectionFromTop(topPosition, topOffset);
					}
					Log.d("", "FirstLoad END");
				}
				// Either chains the next page, or closes the cursor and marks the load SUCCEEDED
				// once every item is copied.
				if (setWithCursor.getNumItems() != lastSet.getNumItems()) {
					loadCursorAsyncTask = new CancellableSafeAsyncTask(getActivity(), new LoadCursorAsyncTask(setWithCursor, lastSet, lastIndex, sortType));
					loadCursorAsyncTask.execute();
				} else {
					setWithCursor.closeCursor();
					asyncTaskState = AsyncTaskState.SUCCEEDED;
				}
			}
		}

		@Override
		public void onFailed() {
			// Cancelled runs return false and end here, which closes the cursor.
			Log.w("", "PhotoListFragment.LoadCursorAsyncTask onFailed(): " + setWithCursor);
			setWithCursor.closeCursor();
		}

		@Override
		public void onException(Exception e, String message) {
			Log.w("", "PhotoListFragment.LoadCursorAsyncTask onException(): " + message);
			e.printStackTrace();
			setWithCursor.closeCursor();
		}
	}

	/**
	 * Runs the folder query for the captured mode, bucket and sort and, on success, starts paging
	 * it with LoadCursorAsyncTask.
	 */
	private class LoadGalleryAsyncTask extends DefaultExtAsyncCommand {
		private GalleryMode mode;
		private long bucketId;
		private SortType sortType;
		private MediaSet set;

		public LoadGalleryAsyncTask(GalleryMode mode, long bucketId, SortType sortType) {
			this.mode = mode;
			this.bucketId = bucketId;
			this.sortType = sortType;
		}

		@Override
		public boolean executeExceptionSafely() {
			set = ImageFacade.loadFolderImagesWithCursor(getActivity(), mode, bucketId, sortType);
			// Fails when the task was cancelled or the query returned null, so paging never
			// starts.
			return isCancelled() || set == null ? false : true;
		}

		public void onSucceeded() {

			try {
				if (getActivity() == null) {
					Log.w("", "PhotoListFragment.LoadGalleryAsyncTask.onSucceeded(): activity is NULL");
					return;
				}
				if (getActivity().isFinishing()) {
					Log.w("", "PhotoListFragment.LoadGalleryAsyncTask.onSucceeded(): activity is finishing");
					return;
				}
				// The load is recorded in loadCursorAsyncTask so that cancelAsyncTask can stop it.
				loadCursorAsyncTask = new CancellableSafeAsyncTask(getActivity(), new LoadCursorAsyncTask(set, sortType));
				loadCursorAsyncTask.execute();

			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}

		public void onFailed() {
			Log.w("", "PhotoListFragment.LoadGalleryAsyncTask onFailed()");
		}

		public void onException(Exception e, String message) {
			Log.w("", "PhotoListFragment.LoadGalleryAsyncTask onException(): " + message);
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every selected content URI through the ContentResolver, empties the selection, and
	 * reloads the list on success.
	 */
	private class deletePhotosAsyncTask extends DefaultExtAsyncCommand {

		public boolean executeExceptionSafely() {
			MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
			ContentResolver cr = getActivity().getContentResolver();
			for (MediaItem item : mediaSet.getItems()) {
				cr.delete(Uri.parse(item.mContentUri), null, null);
			}
			mediaSet.clear();

			// The selection was just cleared, so this reports success whenever clear leaves the
			// set empty.
			return mediaSet.getNumItems() == 0 ? true : false;
		}

		public void onSucceeded() {
			// Reloads with the current sort so the deleted items disappear from the list.
			loadAllGalleryInfo();
		}

		public void onFailed() {
			// A failed result and an exception both show the same temporary-problem toast.
			ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
		}

		public void onException(Exception e, String message) {
			ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
		}
	}

}
