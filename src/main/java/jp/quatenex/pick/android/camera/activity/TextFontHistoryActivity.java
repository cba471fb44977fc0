/*
 * Shows the user's font history as a list inside a tabbed text screen, previewing the typed text
 * in each font. onCreate reads the text settings, margins and grid height from the launching
 * intent, registers for HISTORY tab refreshes and builds the list view, then loads history from
 * the database; section fold states load next, and only after both loads finish is the adapter
 * created. Tapping a font renders a new text bitmap, caches it, records the font in history and
 * returns the result; long-press and the section popup delete entries, and fold or unfold changes
 * are stored per section. The scroll position is kept in TextTabType.HISTORY between pauses and
 * restored on the next load.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.deco.adapter.TextFontAdapter;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontHistoryActivity extends BaseActivity implements TextTabActivity.OnRefreshListener, NStatModeAware {
	private boolean fromTextInputActivity = false;
	private boolean isBeautyMode = false;

	private ListView listView;
	private GenericSectionDBUtil genericSectionDBUtil;
	/**
	 * Maps section id to fold state; the fold, unfold and delete handlers write both this map and
	 * the database through genericSectionDBUtil so the two stay in step.
	 */
	private Map<Long, GenericSectionMeta> genericSectionMap;
	private SectionPopupHelper popupHelper;
	private TextFontAdapter adapter;
	private FontListHelper fontListHelper;
	/**
	 * In-memory copy of the history rows; the adapter rebuilds its overall list from it after each
	 * delete or fold change.
	 */
	private ArrayList<GenericFont> fontHistoryList;
	private TextTabActivity.RefreshHelper refreshHelper;
	private TextImageHelper textImageHelper;
	private TextInfo textInfo;
	private Rect margin;
	/**
	 * Passed with margin to makeTextBitmap; it is 0 when the extra is absent.
	 */
	private int originImgPixelSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_text_font_layout);
		fontListHelper = new FontListHelper(this);
		textImageHelper = new TextImageHelper(this);
		textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
		fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
		margin = (Rect) getIntent().getParcelableExtra("editTextMargin");
		originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		refreshHelper = (TextTabActivity.RefreshHelper) getIntent().getSerializableExtra("refreshHelper");
		// Registering for the HISTORY tab makes the tab host call onRefresh, which reloads the
		// history.
		refreshHelper.addListener(TextTabType.HISTORY, this);
		isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);
		// initView must run first because the load callback sets the adapter on listView.
		initView();
		loadHistory();
	}

	@Override
	protected void onPause() {
		// 그리드의 마지막 position 저장함.
		if (adapter != null) {
			// The adapter exists only after both loads finish; before that there are no rows to
			// measure.
			savePosition();
		}
		CameraImageCacheHelper.clearMemoryCache(false);
		// Closes any open section popup so it does not stay attached to the list after the pause.
		popupHelper.dismissPopup();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 리스트 내용을 다시 반영함.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
	}

	private void loadHistory() {
		// Two-stage load: the database task reads history and initialises fontListHelper, then
		// onSucceeded loads section fold states, and only their callback builds the adapter.
		// onRefresh runs this again, which replaces fontHistoryList and the adapter.
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				// A separate list is made here because later removes and clears change it in
				// place.
				fontHistoryList = new ArrayList<GenericFont>(cameraDB.fontHistoryDao.getList());
				fontListHelper.init();
				return true;
			}

			@Override
			protected void onSucceeded() {
				genericSectionDBUtil = new GenericSectionDBUtil();
				genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
					@Override
					public void onDataLoaded() {
						genericSectionMap = genericSectionDBUtil.getMap();
						// Preview에서 입력된 text 설정함.
						ArrayList<String> inputTextList = textInfo.textList;
						// Joins the preview text for the sample rows: ["Hello", "World\nAgain"]
						// gives "Hello World\nAgain ", and the newline replace turns it into
						// "Hello World Again " with the trailing space kept.
						StringBuilder stringBuilder = new StringBuilder();
						for (String str : inputTextList) {
							stringBuilder.append(str).append(" ");
						}
						String previewFontText = stringBuilder.toString().replaceAll("\n", " ");
						adapter = new TextFontAdapter(TextFontHistoryActivity.this, TextTabType.HISTORY,
								fontListHelper, previewFontText, fontHistoryList, genericSectionMap,
								longClickListener);
						listView.setAdapter(adapter);
						// Restores the saved scroll only if the saved row still exists: a saved
						// index of 12 with only 5 rows left after deletes is skipped, and the list
						// starts at the top.
						if (TextTabType.HISTORY.gridIndex < adapter.getCount()) {
							listView.setSelectionFromTop(TextTabType.HISTORY.gridIndex,
									TextTabType.HISTORY.gridYPosition);
						}
					}
				});
			}

			@Override
			protected void onFailed() {
				CustomToastHelper.showExceptionTemporalError();
			}
		};
		dbTask.execute();
	}

	private void initView() {
		// 헤더용 Dummy View 생성함.
		LinearLayout historyHeader = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10);
		historyHeader.setLayoutParams(params);

		listView = (ListView) findViewById(R.id.font_list);
		listView.setSelector(R.drawable.camera_empty_selector);
		listView.setDividerHeight(0);

		popupHelper = new SectionPopupHelper(TextFontHistoryActivity.this, listView);

		int gridHeight = getIntent().getIntExtra("gridHeight", -1);
		// gridHeight defaults to -1, the value of MATCH_PARENT, so without the extra the list
		// fills its parent's height.
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
	}

	/**
	 * Returns true even when no font is found, which consumes the long press so no click follows
	 * it.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			GenericFont genericFont = getSelectedFontHistory(v);
			if (genericFont != null) {
				removeHistory(genericFont);
			}
			return true;
		}
	};

	/**
	 * Deletes the row for every name that shares the picked font file before adding it. If
	 * getSameFontNameList returns two names, two deletes run with the same type, format and id, so
	 * one file does not pile up rows under different names.
	 */
	private void saveFontHistory(final FontListHelper.FontInfo fontInfo) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer dbContainer = container.getBean(DBContainer.class);

				GenericFont genericFont = fontInfo.genericFont;
				String fontFile = genericFont.getFontFileName();

				// 같은 폰트 파일명을 가진 폰트가 여러 개 있을 수 있으므로 리스트로 반환함.
				// 리스트의 수만큼 같은 폰트 파일명을 가진 폰트가 존재함을 의미.
				ArrayList<String> fontNameList = fontListHelper.getSameFontNameList(fontFile);
				for (String fontName : fontNameList) {
					dbContainer.fontHistoryDao.delete(new GenericFont(genericFont.fontType, genericFont.fontFormat,
							genericFont.fontId, fontName));
				}
				dbContainer.fontHistoryDao.addAndDeleteIfMaxExceeded(fontInfo.genericFont);
				return true;
			}

			@Override
			protected void onSucceeded() {
			}
		};
		dbTask.execute();
	}

	/**
	 * The clicked view is a child of the row view, and the row's tag holds the view holder; this
	 * returns null when the holder or its item is missing.
	 */
	private FontListHelper.FontInfo getFontInfo(View v) {
		TextFontAdapter.FontViewHolder holder = (TextFontAdapter.FontViewHolder) ((View) v.getParent()).getTag();
		return holder == null ? null : holder.fontListItem == null ? null : holder.fontListItem.fontInfo;
	}

	/**
	 * Builds a TextInfo that differs from the incoming one only in font path. If it is equal, the
	 * font did not change and the screen closes with RESULT_CANCELED. Otherwise it renders the
	 * bitmap, shows an error toast if the bitmap is null, and caches it. Only after a successful
	 * cache save does it write history and finish with RESULT_OK; after a failed save the screen
	 * stays open.
	 */
	public void onClickFontItem(View v) {
		final FontListHelper.FontInfo fontInfo = getFontInfo(v);
		if (fontInfo != null) {
			GenericFont genericFont = fontInfo.genericFont;
			String fontFile = genericFont.getFontFileName();
			FontListHelper.sendOnFontSelectedNStatEvent(getNStatMode(), fontFile);

			// Preview에서 설정한 정보와 새로 클릭된 font를 기반으로 new TextInfo를 만든다.
			String fontFilePath = genericFont.getFontPath().getAbsolutePath();
			TextInfo newTextInfo = new TextInfo(textInfo.textList, fontFilePath, textInfo.textSize,
					textInfo.textColor, textInfo.textStrokeWidth, textInfo.textOutlineWidth,
					textInfo.textOutlineColor, textInfo.type);
			if (newTextInfo.equals(textInfo)) {
				// 이전과 폰트가 변경되지 않았다면
				setActivityResult(RESULT_CANCELED, new Intent());
				finish();
			} else {
				// 폰트 변경.
				TextImageHelper.DisplayScaleBitmap scaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin,
						originImgPixelSize);
				float displayScale = scaleBitmap.displayScale;
				SafeBitmap safeBitmap = scaleBitmap.safeBitamp;
				if (safeBitmap.getBitmap() == null) {
					CustomToastHelper.showExceptionTemporalError();
				} else {
					final Intent intent = textImageHelper.getNewIntent(safeBitmap.uri, displayScale,
							safeBitmap.getWidth(), safeBitmap.getHeight(), newTextInfo, TextTabType.HISTORY);
					TextHistory textHistory = new TextHistory(safeBitmap.uri, // Save된 uri임.
							newTextInfo.textList, genericFont.fontId, genericFont.fontType, genericFont.fontFormat,
							displayScale);
					textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity,
							new MyStampHelper.OnMyStampSaveCompletedListener() {
								@Override
								public void onSaveCompleted(boolean result) {
									if (!result) {
										CustomToastHelper.showExceptionTemporalError();
									} else {
										saveFontHistory(fontInfo);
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
	 * Sets the result on the parent when this activity is embedded in one, and on itself
	 * otherwise.
	 */
	private void setActivityResult(int resultCode, Intent intent) {
		if (getParent() == null)
			setResult(resultCode, intent);
		else
			getParent().setResult(resultCode, intent);
	}

	/**
	 * Uses the same row-tag lookup as getFontInfo, but goes one level deeper to the GenericFont.
	 */
	private GenericFont getSelectedFontHistory(View v) {
		View listItemView = (View) v.getParent();
		TextFontAdapter.FontViewHolder holder = (TextFontAdapter.FontViewHolder) listItemView.getTag();
		return holder == null ? null : holder.fontListItem == null ? null
				: holder.fontListItem.fontInfo.genericFont != null ? holder.fontListItem.fontInfo.genericFont : null;
	}

	/**
	 * Only the positive button deletes; the negative button has no listener and just closes the
	 * dialog.
	 */
	private void removeHistory(final GenericFont genericFont) {
		CustomAlertDialog.show(this, R.string.delete_history_msg, R.string.alert_delete_history_msg_positive,
				R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							removeFontHistory(genericFont);
						}
					}
				}, null);
	}

	/**
	 * The database row is deleted first. The in-memory list and adapter change only in
	 * onSucceeded, and the remove there relies on GenericFont equality to find the entry.
	 */
	private void removeFontHistory(final GenericFont genericFont) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				cameraDB.fontHistoryDao.delete(genericFont);
				return true;
			}

			@Override
			protected void onSucceeded() {
				// remove the history on memory.
				fontHistoryList.remove(genericFont);
				adapter.makeHistoryOverallList(fontHistoryList);
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onFailed() {
			}
		};
		dbTask.execute();
	}

	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getNStatMode(), "cmr_tms", "backbutton");
		// Sets the canceled result with textTabType before super.onBackPressed finishes the
		// activity, so the caller receives it.
		onSelectCancel();
		super.onBackPressed();
	}

	private void onSelectCancel() {
		Intent intent = new Intent();
		intent.putExtra("textTabType", TextTabType.HISTORY);
		setActivityResult(RESULT_CANCELED, intent);
	}

	/**
	 * Stores the first visible row index and that row's top offset in pixels, which is negative
	 * when the row is partly scrolled off. For example, row 3 with top -40 reopens at row 3
	 * shifted up 40 pixels. With no child views, the old Y value is kept.
	 */
	private void savePosition() {
		TextTabType.HISTORY.gridIndex = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);
		if (firstView != null) {
			TextTabType.HISTORY.gridYPosition = firstView.getTop();
		}
	}

	public void onClickPopupBtn(View v) {
		// The popup built here offers only the delete action.
		popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getDeleteSectionPopup()));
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

	public void onClickPopupFoldUnFoldBtn(View v) {
		View sectionView = (View) v.getParent();
		// The separator, which is the button's parent, is kept in popupHelper because the fold and
		// delete handlers read it later.
		popupHelper.setSeparatorView(sectionView);
		// 선택 상태면 펼치고, 아니면 접음.
		if (v.isSelected()) {
			onClickPopupUnFoldBtn(v);
		} else {
			onClickPopupFoldBtn(v);
		}
	}

	public void onClickFadeOutBtn(View v) {
		// Records the first visible view and position before unfolding, then unfolds the section
		// named by v's own tags.
		popupHelper.setFirstVisibleViewAndPosition();
		onClickPopupUnFoldBtn(v);
	}

	public void onClickPopupFoldBtn(View v) {
		View seperatorView = popupHelper.getSeparatorView();
		Object obj = seperatorView.getTag(R.id.separator_name_tag);
		if (obj != null) {
			String docId = (String) obj;
			NStatHelper.sendEvent(getNStatMode(), "cmr_fms", "closeselect", docId);
		}

		// The section id comes from the separator's plain tag. The unfold handler instead reads it
		// from section_position_tag on the clicked view.
		long historySectionId = (Long) popupHelper.getSeparatorView().getTag();
		genericSectionMap.put(historySectionId, new GenericSectionMeta(historySectionId, true));
		genericSectionDBUtil.update(historySectionId, true);
		popupHelper.refreshListView(adapter);
		// refreshListView runs before the adapter's list is rebuilt, in the same order used by the
		// unfold and delete handlers.
		adapter.makeHistoryOverallList(fontHistoryList);
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupUnFoldBtn(View v) {
		Object obj = v.getTag(R.id.separator_name_tag);
		if (obj != null) {
			String nStatName = (String) obj;
			NStatHelper.sendEvent(getNStatMode(), "cmr_fms", "openselect", nStatName);
		}
		// Marks the section unfolded in both the map and the database, then rebuilds the list the
		// same way folding does.
		long sectionId = (Long) v.getTag(R.id.section_position_tag);
		genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
		genericSectionDBUtil.update(sectionId, false);
		popupHelper.refreshListView(adapter);
		adapter.makeHistoryOverallList(fontHistoryList);
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupDismissBtn(View v) {
		popupHelper.dismissPopup();
	}

	public void onClickPopupDeleteBtn(View v) {
		popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				View seperatorView = popupHelper.getSeparatorView();
				Object obj = seperatorView.getTag(R.id.separator_name_tag);
				if (obj != null) {
					String nStatName = (String) obj;
					NStatHelper.sendEvent(getNStatMode(), "cmr_fms", "deleteselect", nStatName);
				}
				// The database delete is only started here, and the in-memory list is cleared
				// right away without waiting for it. The section is then stored as unfolded.
				deleteAllHistory();
				long sectionId = (Long) popupHelper.getSeparatorView().getTag();
				fontHistoryList.clear();
				genericSectionDBUtil.update(sectionId, false);
				genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
				popupHelper.refreshListView(adapter);
				adapter.makeHistoryOverallList(fontHistoryList);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The no-argument delete removes all history rows; no onFailed handler is overridden.
	 */
	private void deleteAllHistory() {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				cameraDB.fontHistoryDao.delete();
				return true;
			}

			@Override
			protected void onSucceeded() {
			}
		};
		dbTask.execute();
	}

	@Override
	public void onRefresh() {
		loadHistory();
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// Events go out in BEAUTY mode when the launching intent set isBeautyMode, and in NONE
		// mode otherwise.
		return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}
}
