/*
 * Lists downloaded and downloadable fonts for a text decoration. Choosing a downloaded font
 * renders the text into a bitmap, saves it and returns it to the caller; choosing a downloadable
 * font opens a detail screen to download it. Font data comes from the FontOverviewBo container,
 * which is refreshed on background tasks; onLoadListener then rebuilds the adapter on the UI
 * thread through initAdapter, which first waits for section fold states from the database.
 * Download results, row callbacks and activity results all go through onRefreshListener.onRefresh.
 * The scroll position is kept in the shared TextTabType.DOWNLOAD fields, and bitmaps are released
 * shortly after pausing unless the screen resumes first.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.adapter.TextDownloadFontAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.exception.InMaintenanceException;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontDownloadListActivity extends BaseActivity implements NStatModeAware {
	/**
	 * Bundle key under which requestedDownloadFontShownMap is saved in onSaveInstanceState and
	 * read back in onRestoreInstanceState.
	 */
	private static final String PARAM_REQUEST_DOWNLOAD_FONT_ID = "paramRequstDownloadFontID";
	/**
	 * When an activity started with this request code returns RESULT_OK, onActivityResult
	 * refreshes this list with a progress dialog and also refreshes the other tab.
	 */
	public static final int REQ_CODE_EDIT_FONT_LIST = 1001;
	public static final int REQ_CODE_DOWNLOAD_FONT = 1002;
	private BeanContainer container;
	private ImageDownloader imageDownloader;
	private TextDownloadFontAdapter adapter;
	private FontOverviewContainer fontContainer;
	private TextImageHelper textImageHelper;
	private TextInfo textInfo;
	/**
	 * Read from the intent and passed on to TextImageHelper.saveToCache when a font is chosen.
	 */
	private boolean fromTextInputActivity = false;
	/**
	 * Margin and original pixel size come from the intent and are only used as inputs to
	 * makeTextBitmap in onSelectFont.
	 */
	private Rect margin;
	private int originImgPixelSize;
	private boolean isBeautyMode = false;

	/**
	 * Font ids the user asked to download. The value is false until the downloaded row has been
	 * reported visible, then true, and onPause drops the true entries. A key's presence alone
	 * marks the font as new and makes scrollToDownloaded jump to it.
	 */
	private HashMap<Long, Boolean> requestedDownloadFontShownMap = new HashMap<Long, Boolean>();
	private FontDownloadService fontDownloadService;
	private GenericSectionDBUtil genericSectionDBUtil;
	/**
	 * Fold state per section id, filled by GenericSectionDBUtil in initAdapter and updated in
	 * memory by the fold and unfold handlers; it stays null until that load finishes.
	 */
	private Map<Long, GenericSectionMeta> genericSectionMap;
	/**
	 * Error from the last load, handed to the adapter when it is built; onResume retries with a
	 * progress dialog while it is not NONE.
	 */
	private ErrorType errorType = ErrorType.NONE;
	private TextTabActivity.RefreshHelper refreshHelper;
	/**
	 * Set when a download finishes while the screen is in the foreground, so the rebuilt list
	 * keeps the user's saved position instead of jumping to the newly downloaded font.
	 */
	private boolean preventScrollToDownloaded;

	/**
	 * Delays in milliseconds for Handler.postDelayed: the preload after resume and the bitmap
	 * release after pause.
	 */
	private static final int INITIAL_PRELOAD_DELAY = 100;
	private static final int PAUSE_DELAY = 600;
	/**
	 * True from onPause until the next onResume; the delayed release checks it so a quick pause
	 * and resume keeps the bitmaps.
	 */
	private boolean paused;

	private SectionPopupHelper popupHelper;

	/**
	 * The refresh runs on a background task, so these callbacks may come off the UI thread and
	 * post the adapter rebuild with runOnUiThread.
	 */
	private final OnLoadListener onLoadListener = new OnLoadListener() {

		@Override
		public void onDataLoaded() {
			BeanContainer container = BeanContainerImpl.instance();
			FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);

			// Read the container again after the refresh so the adapter is built from the loaded
			// data.
			fontContainer = fontBo.getContainer();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initAdapter();
				}
			});
		}

		@Override
		public void onException(Exception e) {
			// Maps the failure to the error type the adapter shows: network, maintenance, or a
			// temporary server error for anything else.
			if (e instanceof NetworkException) {
				errorType = ErrorType.NETWORK;
			} else if (e instanceof InMaintenanceException) {
				errorType = ErrorType.SERVER_MAINTENANCE;
			} else {
				errorType = ErrorType.SERVER_TEMPORARY;
			}

			// Only an empty container leads to a rebuild that shows the error; otherwise the
			// cached list stays as it is, and the recorded error makes the next onResume retry.
			if (fontContainer.isEmpty()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initAdapter();
					}
				});
			}
		}
	};

	/**
	 * Shared by the adapter, the download listener and onActivityResult to reload the font data
	 * and record which requested fonts have appeared.
	 */
	private final OnRefreshListener onRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh(final boolean isShowProgress, final boolean refreshOtherTab) {
			// The error is cleared before the reload so a rebuilt adapter shows no stale error
			// unless onLoadListener records a new one.
			errorType = ErrorType.NONE;
			
			HandyAsyncCommandEx command = new HandyAsyncCommandEx() {

				@Override
				public boolean executeExceptionSafely() {
					BeanContainer container = BeanContainerImpl.instance();
					FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
					fontBo.refresh(onLoadListener);

					// onResult refreshes the other tab in every case; refreshOtherTab adds one
					// more call from the background thread.
					if (refreshOtherTab) {
						refreshHelper.refresh();
					}
					return true;
				}

				@Override
				public void onResult(boolean result, Exception e) {
					refreshHelper.refresh();
				}
			};
			// With progress, SimpleProgressAsyncTask is given this activity and shows a dialog;
			// otherwise the same command runs silently on HandyAsyncTaskEx.
			if (isShowProgress) {
				SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(TextFontDownloadListActivity.this, command);
				task.execute();
			} else {
				HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
				task.execute();
			}
		}

		@Override
		public void onNewDownloadedFontVisible(long fontId) {
			// Only ids the user already requested are flipped to true; other visible fonts never
			// enter the map.
			if (requestedDownloadFontShownMap.get(fontId) != null) {
				requestedDownloadFontShownMap.put(fontId, true);
			}
		}

		@Override
		public boolean isNewDownloadedFont(long fontId) {
			// True for any requested id, whether or not it has been seen yet.
			return requestedDownloadFontShownMap.get(fontId) != null;
		}
	};

	private final DownloadListener fontDownloadListener = new DownloadListener() {

		@Override
		public void onResult(long sectionId, ResultType resultType, Exception e) {
			// A download that completes while paused leaves scrolling enabled, so the rebuilt list
			// can jump to the new font when the user returns.
			if (!paused) {
				preventScrollToDownloaded = true;
			}
			// The position is stored before the silent refresh so initAdapter can restore it after
			// the adapter is rebuilt.
			savePosition();
			onRefreshListener.onRefresh(false, false);
		}

		@Override
		public void onProgress(long sectionId, int progress) {
			// do nothing
		}
	};

	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Preloading waits until scrolling stops, so images are requested only for rows that
			// stay on screen.
			if (scrollState == SCROLL_STATE_IDLE) {
				doPreload();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	SimpleProgressDialog progressDialog;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initView because initView looks up the list;
		// initFontList comes last because initAdapter needs listView and popupHelper to exist.
		super.onCreate(savedInstanceState);
		container = BeanContainerImpl.instance();
		imageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);
		fontDownloadService = container.getBean(FontDownloadService.class);
		// The service's listener is registered here and unregistered in onDestroy.
		fontDownloadService.registerListener(fontDownloadListener);
		textImageHelper = new TextImageHelper(this);
		// textInfo is needed later by getPreviewFontText and onSelectFont.
		textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
		fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
		refreshHelper = (TextTabActivity.RefreshHelper) getIntent().getSerializableExtra("refreshHelper");
		margin = getIntent().getParcelableExtra("editTextMargin");
		originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);
		setContentView(R.layout.camera_text_font_layout);
		initView();
		initFontList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		CameraImageDownloaderHelper.setCurrentContext(this);
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

        // After a failed load, returning to the screen retries with a progress dialog; otherwise
        // the rows are redrawn to bring back bitmaps released in onPause.
        if (this.errorType != ErrorType.NONE) {
            onRefreshListener.onRefresh(true, false);
        } else {
            restoreBitmap();
        }
    }

    /**
     * Rebinds every row through notifyDataSetChanged, then preloads after 100 ms so the list has
     * laid out its children; with no adapter yet, nothing happens.
     */
    public void restoreBitmap() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPreload();
                }
            }, INITIAL_PRELOAD_DELAY);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list work runs only once initAdapter has attached an adapter. Example: with the map
		// {5: true, 8: false}, font 5 was seen and is removed, while 8 stays requested.
		if (listView.getAdapter() != null) {
			savePosition();
			adapter.disableNewMark(NewMarkType.TEXT);

			// Ids are collected first and removed afterwards, because removing while iterating
			// keySet would throw ConcurrentModificationException.
			ArrayList<Long> deleteFontIdList = new ArrayList<Long>();

			for (Long l : requestedDownloadFontShownMap.keySet()) {
				long fontId = l.longValue();
				if (requestedDownloadFontShownMap.get(fontId).booleanValue()) {
					deleteFontIdList.add(fontId);
				}
			}
			for (Long l : deleteFontIdList) {
				long fontId = l.longValue();
				requestedDownloadFontShownMap.remove(fontId);
			}
		}
		CameraImageDownloaderHelper.setCurrentContext(null);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);
		popupHelper.dismissPopup();

		// The release runs 600 ms later and only if the activity is still paused. paused is set
		// after posting, but the runnable runs later, so it sees the value as it is at that time.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (paused) {
					releaseBitmap();
				}
			}
		}, PAUSE_DELAY);
		paused = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(PARAM_REQUEST_DOWNLOAD_FONT_ID, requestedDownloadFontShownMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the map with the saved one so pending download requests survive the activity
		// being recreated.
		requestedDownloadFontShownMap = (HashMap<Long, Boolean>) savedInstanceState
				.getSerializable(PARAM_REQUEST_DOWNLOAD_FONT_ID);
	}

	/**
	 * Cancels pending image downloads for every view the adapter tracks, then frees the bitmaps
	 * held by those views.
	 */
	public void releaseBitmap() {
		if (adapter != null) {
			for (ImageView iv : adapter.imageViewSet) {
				imageDownloader.cancelDownload(iv);
			}
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the download service from calling fontDownloadListener, which
		// refreshes this activity's list, after destruction.
		fontDownloadService.unregisterListener(fontDownloadListener);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQ_CODE_EDIT_FONT_LIST) {
			onRefreshListener.onRefresh(true, true);
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.font_list);
		listView.setSelector(R.drawable.camera_empty_selector);
		// Without the extra the height is -1, which equals MATCH_PARENT, so the list fills its
		// parent.
		int gridHeight = getIntent().getIntExtra("gridHeight", -1);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));

		popupHelper = new SectionPopupHelper(this, listView);
	}

	public void onClickFontItem(View v) {
		// Row buttons sit inside the row view, whose tag holds the adapter's view holder; only
		// rows with a downloaded font react.
		TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) ((View) v.getParent()).getTag();

		if (holder != null) {
			LocaledDownloadedFont downloadedFont = holder.item.downloadedFont;
			if (downloadedFont != null) {
				FontListHelper.sendOnFontSelectedNStatEvent(getNStatMode(), downloadedFont.getEnglishFontName());
				onSelectFont(downloadedFont);
			}
		}
	}

	public void onClickFontDownload(View v) {
		TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) ((View) v.getParent()).getTag();

		if (holder != null) {
			LocaledFont downloadableFont = holder.item.downloadableFont;
			if (downloadableFont != null) {
				// The id is recorded as not yet shown, so after the download the list scrolls to
				// the font and marks it as new.
				requestedDownloadFontShownMap.put(downloadableFont.getId(), false);
				FontListHelper.sendOnNStatEvent(getNStatMode(), "cmr_fsd", "select", downloadableFont.getEnglishFontName());
				TextFontDownloadDetailActivity.startActivity(this, downloadableFont, isBeautyMode);
			}
		}
	}

	private void initFontList() {
		BeanContainer container = BeanContainerImpl.instance();
		final FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);

		// A cached container is shown at once; an empty one shows a cancelable progress dialog
		// until the data arrives.
		fontContainer = fontBo.getContainer();
		if (!fontContainer.isEmpty()) {
			initAdapter();
		} else {
			progressDialog = new SimpleProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		// The refresh always runs in the background, even with cached data. Whether it succeeds or
		// fails, onResult removes any progress dialog.
		HandyAsyncCommandEx command = new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() {
				fontBo.refresh(onLoadListener);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				hideProgressSafely();
			}

		};
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
		task.execute();
	}

	private void initAdapter() {
		// Loads the section fold states asynchronously and builds the adapter only after they are
		// available, since the adapter needs genericSectionMap to lay out folded sections.
		hideProgressSafely();

		genericSectionDBUtil = new GenericSectionDBUtil();
		genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {

			@Override
			public void onDataLoaded() {
				genericSectionMap = genericSectionDBUtil.getMap();
				adapter = new TextDownloadFontAdapter(TextFontDownloadListActivity.this, imageDownloader,
						getPreviewFontText(), genericSectionMap, errorType, onRefreshListener);
				adapter.addNewMarkDisabler(new DaoNewMarkDisabler<Font>());
				adapter.makeOverallList(fontContainer);
				listView.setAdapter(adapter);
				listView.setOnScrollListener(onScrollListener);
				// Jumping to a requested download takes priority, and that spot becomes the saved
				// position; otherwise the saved position is restored.
				if (scrollToDownloaded()) {
					savePosition();
				} else {
					// The saved index is checked against the count because the rebuilt list may
					// have fewer rows than before.
					if (TextTabType.DOWNLOAD.gridIndex < adapter.getCount()) {
						listView.setSelectionFromTop(TextTabType.DOWNLOAD.gridIndex, TextTabType.DOWNLOAD.gridYPosition);
					}
				}
			}
		});
	}

	private void hideProgressSafely() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog = null;
		}
	}

    /**
     * Walks overallList, remembering the index of the last separator, and stops at the first
     * downloaded row whose id was requested. The target is the separator when the section is
     * folded or the row comes right after it. Example: separator at 4, font at 7 in an unfolded
     * section gives 7, and a font at 5 gives 4.
     */
    private boolean scrollToDownloaded() {
        if (preventScrollToDownloaded) {
            return false;
        }

        int currSectionIndex = 0;
        for (int i = 0; i < adapter.overallList.size(); i++) {
            TextDownloadFontAdapter.ListItem item = adapter.overallList.get(i);
            if (item.type == TextDownloadFontAdapter.ListRowType.SEPARATOR) {
                currSectionIndex = i;
            }
            if (item.type == TextDownloadFontAdapter.ListRowType.DOWNLOADED &&
                requestedDownloadFontShownMap.containsKey(item.downloadedFont.getId())) {

                int position = isFoldedItem(item.genericSectionId) ? currSectionIndex : i;
                position = adapter.overallList.get(i - 1).type == TextDownloadFontAdapter.ListRowType.SEPARATOR ? currSectionIndex : position;

                listView.setSelectionFromTop(position, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Missing fold data, or a section with no entry, counts as unfolded.
     */
    private boolean isFoldedItem(long genericSectionId) {
        boolean result = false;
        if (genericSectionMap != null) {
            GenericSectionMeta data = genericSectionMap.get(genericSectionId);
            if (data != null) {
                result = data.folded;
            }
        }
        return result;
    }

	/**
	 * Joins the input lines with a space after each and turns embedded newlines into spaces.
	 * Example: ["ab", "c\nd"] gives "ab c d ".
	 */
	private String getPreviewFontText() {
		ArrayList<String> inputTextList = textInfo.textList;
		StringBuilder sb = new StringBuilder();
		for (String str : inputTextList) {
			sb.append(str).append(" ");
		}

		return sb.toString().replaceAll("\n", " ");
	}

    /**
     * Stores the first visible row index and its pixel offset from the top. With no child view,
     * the previous offset is kept.
     */
    private void savePosition() {
        TextTabType.DOWNLOAD.gridIndex = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        if (firstView != null) {
            TextTabType.DOWNLOAD.gridYPosition = firstView.getTop();
        }
    }

	private void onSelectFont(final LocaledDownloadedFont downloadedFont) {
		// Builds a TextInfo that differs from the current one only in font path and fill palette
		// type. If it equals the current TextInfo, the activity cancels without rendering.
		String path = downloadedFont.getFontFile().getAbsolutePath();
		if (StringUtils.isBlank(path)) {
			CustomToastHelper.showExceptionTemporalError();
		} else {
			final TextInfo newTextInfo = new TextInfo(textInfo.textList, path, textInfo.textSize, textInfo.textColor, textInfo.textStrokeWidth,
					textInfo.textOutlineWidth, textInfo.textOutlineColor, TextColorController.ColorPickerType.FILL_PALETTE);

			if (newTextInfo.equals(textInfo)) {
				setActivityResult(RESULT_CANCELED, new Intent());
				finish();
			} else {
				// A render with a null bitmap shows the temporary error toast and keeps the screen
				// open.
				final TextImageHelper.DisplayScaleBitmap scaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
				final float displayScale = scaleBitmap.displayScale;
				final SafeBitmap safeBitmap = scaleBitmap.safeBitamp;
				if (safeBitmap.getBitmap() == null) {
					CustomToastHelper.showExceptionTemporalError();
				} else {
					final Intent intent = textImageHelper.getNewIntent(safeBitmap.uri, displayScale, safeBitmap.getWidth(), safeBitmap.getHeight(),
							newTextInfo, TextTabType.DOWNLOAD);

					TextHistory textHistory = new TextHistory(safeBitmap.uri, newTextInfo.textList, String.valueOf(downloadedFont.getId()),
							FontType.DOWNLOADED, downloadedFont.getFontFormat(), displayScale);
					// Saving is asynchronous. The font history is written and the activity
					// finishes only after a successful save, so a failed save keeps the user here.
					textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity, new MyStampHelper.OnMyStampSaveCompletedListener() {

						@Override
						public void onSaveCompleted(boolean result) {
							if (!result) {
								CustomToastHelper.showExceptionTemporalError();
							} else {
								saveFontHistory(new GenericFont(FontType.DOWNLOADED, downloadedFont.getFontFormat(), downloadedFont.getId(), downloadedFont.getName()));
								setActivityResult(RESULT_OK, intent);
								finish();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * When hosted inside a parent activity, the result must be set on the parent to reach the
	 * caller.
	 */
	private void setActivityResult(int resultCode, Intent intent) {
		if (getParent() == null) {
			setResult(resultCode, intent);
		} else {
			getParent().setResult(resultCode, intent);
		}
	}

	/**
	 * In the background, deletes history entries for this font id under each localized name found
	 * in fontContainer, then adds the new entry, so one font leaves only one history row whatever
	 * its language name.
	 */
	private void saveFontHistory(final GenericFont genericFont) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				List<String> fontNameList = getSameFontList(Long.parseLong(genericFont.fontId));
				for (String fontName : fontNameList) {
					cameraDB.fontHistoryDao.delete(new GenericFont(genericFont.fontType, genericFont.fontFormat, genericFont.fontId, fontName));
				}
				cameraDB.fontHistoryDao.addAndDeleteIfMaxExceeded(genericFont);

				return true;
			}

			@Override
			protected void onSucceeded() {
				// do nothing
			}
		};
		dbTask.execute();
	}

	private List<String> getSameFontList(long id) {
		List<String> fontNameList = new ArrayList<String>();

		addSameFontList(fontContainer.downloadedListWithAppLang, id, fontNameList);
		addSameFontList(fontContainer.downloadedListWithSystemLang, id, fontNameList);
		addSameFontList(fontContainer.downloadedListWithEngLang, id, fontNameList);

		return fontNameList;
	}

	/**
	 * break keeps at most one name per list, so three lists give at most three names to delete.
	 */
	private void addSameFontList(List<LocaledDownloadedFont> downloadedFontlist, long id, List<String> fontNameList) {
		for (LocaledDownloadedFont font : downloadedFontlist) {
			if (font.getId() == id) {
				fontNameList.add(font.getName());
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels with TextTabType.DOWNLOAD in the intent so the caller gets the tab type along
		// with the result.
		NStatHelper.sendEvent(getNStatMode(), "cmr_tms", "backbutton");
		Intent intent = new Intent();
		intent.putExtra("textTabType", TextTabType.DOWNLOAD);
		setActivityResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	public void onClickFadeOutBtn(View v) {
		// The current visible view and position are captured before unfolding, then the section
		// opens as with the unfold button.
		popupHelper.setFirstVisibleViewAndPosition();
		onClickPopupUnFoldBtn(v);
	}

	public void onClickPopupBtn(View v) {
		View parent = (View) v.getParent();
		TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) parent.getTag();

		// The popup appears only for sections that GenericSectionDBUtil treats as downloaded-font
		// sections.
		if (GenericSectionDBUtil.isDownloadedFontSection(holder.item.genericSectionId)) {
			popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getEditSectionPopup(), getDeleteSectionPopup()));
		}
	}

	private SectionPopupModel getEditSectionPopup() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPopupEditBtn(v);
			}
		};

		return new SectionPopupModel(SectionPopupModel.SectionPopupType.EDIT, onClickListener);
	}

	private SectionPopupModel getDeleteSectionPopup() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPopupDeleteBtn(v);
			}
		};

		return new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
	}

	public void onClickPopupDismissBtn(View v) {
		popupHelper.dismissPopup();
	}

	public void onClickPopupFoldUnFoldBtn(View v) {
		View sectionView = (View) v.getParent();
		popupHelper.setSeparatorView(sectionView);

		// A selected button leads to unfold and an unselected one to fold; the separator is stored
		// first because the fold, edit and delete handlers read it back from popupHelper.
		if (v.isSelected()) {
			onClickPopupUnFoldBtn(v);
		} else {
			onClickPopupFoldBtn(v);
		}
	}

	public void onClickPopupUnFoldBtn(View v) {
		sendNClickEvent(v, "openselect");

		// Section id from the view tag. The fold state changes in memory and in the database, then
		// the adapter is rebuilt in the order prepareFolding, refreshListView, makeOverallList,
		// notifyDataSetChanged.
		long sectionId = (Long) v.getTag(R.id.section_position_tag);
		genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
		genericSectionDBUtil.update(sectionId, false);
		adapter.prepareFolding(fontContainer);
		popupHelper.refreshListView(adapter);
		adapter.makeOverallList(fontContainer);
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupFoldBtn(View v) {
		// Acts on the separator stored by onClickPopupFoldUnFoldBtn, not on the clicked view.
		View seperatorView = popupHelper.getSeparatorView();
		sendNClickEvent(seperatorView, "closeselect");

		TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) seperatorView.getTag();
		long sectionId = holder.item.genericSectionId;
		genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, true));
		genericSectionDBUtil.update(sectionId, true);
		adapter.prepareFolding(fontContainer);
		popupHelper.refreshListView(adapter);
		adapter.makeOverallList(fontContainer);
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupEditBtn(View v) {
		View seperatorView = popupHelper.getSeparatorView();
		sendNClickEvent(seperatorView, "editselect");

		TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) seperatorView.getTag();
		long sectionId = holder.item.genericSectionId;

		// Hands the section's downloaded fonts to the delete-list screen along with textInfo.
		ArrayList<LocaledDownloadedFont> list = (ArrayList<LocaledDownloadedFont>) getDownloadedListFromContainer(sectionId);
		TextFontDeleteListActivity.startActivity(this, sectionId, list, textInfo, isBeautyMode);
	}

	public void onClickPopupDeleteBtn(View v) {
		View seperatorView = popupHelper.getSeparatorView();
		sendNClickEvent(seperatorView, "deleteselect");

		// The section is deleted only after the user confirms in the alert dialog.
		popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteFontSection();
			}
		});
	}

	private void sendNClickEvent(View seperatorView, String itemCode) {
		// The event is sent only when the separator carries a non-blank name tag.
		Object obj = seperatorView.getTag(R.id.separator_name_tag);
		if (obj != null) {
			String docId = (String) obj;
			if (!StringUtils.isBlank(docId)) {
				NStatHelper.sendEvent(getNStatMode(), "cmr_fms", itemCode, docId);
			}
		}
	}

	private void deleteFontSection() {
		// In the background, calls cancelDownload for every font in the stored separator's
		// section, then reloads the font data; onResult refreshes the other tab.
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				View seperatorView = popupHelper.getSeparatorView();
				TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) seperatorView.getTag();
				long sectionId = holder.item.genericSectionId;

				List<LocaledDownloadedFont> deleteList = getDownloadedListFromContainer(sectionId);

				DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();
				for (LocaledDownloadedFont font : deleteList) {
					downloadedFontBo.cancelDownload(font.getId());
				}

				BeanContainer container = BeanContainerImpl.instance();
				FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
				fontBo.refresh(onLoadListener);

				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				refreshHelper.refresh();
			}
		});
		task.execute();
	}

	// section ids 300, 301 and 302 are the downloaded font sections for app, system and English language
	private List<LocaledDownloadedFont> getDownloadedListFromContainer(long genericSectionId) {
		// No container, or an unknown section id, gives an empty list, so callers can loop over
		// the result without checks.
		if (fontContainer == null) {
			return new ArrayList<LocaledDownloadedFont>();
		}
		if (genericSectionId == 300L) {
			return fontContainer.downloadedListWithAppLang;
		} else if (genericSectionId == 301L) {
			return fontContainer.downloadedListWithSystemLang;
		} else if (genericSectionId == 302L) {
			return fontContainer.downloadedListWithEngLang;
		}
		return new ArrayList<LocaledDownloadedFont>();
	}

    private void doPreload() {
        // Passes the first and last visible row views; getChildAt returns null when the list has
        // no children.
        adapter.doPreload(listView.getChildAt(0), listView.getChildAt(listView.getChildCount() - 1));
    }

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// Beauty mode picks the BEAUTY mode for the events this screen sends, and NONE otherwise.
		return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}

	/**
	 * Callbacks the adapter uses to ask for a reload and to report or query which requested
	 * downloaded fonts have become visible.
	 */
	public interface OnRefreshListener {
		void onRefresh(boolean isShowProgress, boolean refreshOtherTab);

		void onNewDownloadedFontVisible(long fontId);

		boolean isNewDownloadedFont(long fontId);
	}
}
