/*
 * Shows the user's saved text stamps in a sectioned list and returns the chosen one to the calling
 * screen as an activity result. Callers launch it through the static starter with the text size,
 * image pixel size and margin that onCreate later reads back. History rows and fonts load on a
 * database task, then section fold state loads, and only then is the adapter built. Tapping a
 * stamp loads its bitmap, checks its size against what TextImageHelper expects for the current
 * settings, and either returns it as is or regenerates, caches and returns a new one. Long press
 * and the section popup delete one or all entries, and fold state is kept both in
 * genericSectionMap and through GenericSectionDBUtil.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.deco.adapter.TextStampHistoryAdapter;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyTextStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextStampHistoryActivity extends BaseActivity {

	/**
	 * Key for the text size extra; the other extras use literal keys, which must match between the
	 * starter and onCreate.
	 */
	private static final String PARAM_TEXT_SIZE = "textSize";

	private GenericSectionDBUtil genericSectionDBUtil;
	/**
	 * Maps section id to fold state; it stays null until the section load in loadHistory
	 * completes, and the popup handlers read it.
	 */
	private Map<Long, GenericSectionMeta> genericSectionMap;
	
	/**
	 * Filled on the database task and then read and changed on the UI thread by clicks, deletes
	 * and the adapter.
	 */
	private List<TextHistory> textHistoryList;
	private TextStampHistoryAdapter adapter;
	private ListView listView;
	private SectionPopupHelper popupHelper;
	private FontListHelper fontListHelper;

	private float textSize = 0f;
    private Rect margin;
    private int originImgPixelSize;

	/**
	 * The target class comes from the current process policy strategy, so the activity that
	 * actually opens depends on that strategy; the result returns to the caller under requestCode.
	 */
	public static void startActivityForResult(Activity activity, int requestCode, float initialTextSize, int originalImgPixelSize, Rect margin) {
		ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		Intent intent = new Intent(activity, strategy.getTextActivityStrategy().getTextStampHistoryActivityClass());
		intent.putExtra(PARAM_TEXT_SIZE, initialTextSize);
		intent.putExtra("originalImgPixelSize", originalImgPixelSize);
		intent.putExtra("editTextMargin", margin);

		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_text_input_history_layout);

		// Missing extras fall back to 0 for the size values, and margin is null when it was not
		// passed.
		textSize = getIntent().getFloatExtra(PARAM_TEXT_SIZE, 0f);
        originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
        margin = getIntent().getParcelableExtra("editTextMargin");
		
		fontListHelper = new FontListHelper(this);
		
		initView();

		loadHistory();
	}
	
	@Override
	protected void onPause() {
		// The adapter is null until loading finishes, so pausing early saves no position and
		// releases no bitmaps.
		if(adapter != null){
			savePosition();
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
		}
		
		CameraImageCacheHelper.clearMemoryCache(false);

		// popupHelper is created in initView during onCreate, so it is already set by the first
		// pause.
		popupHelper.dismissPopup();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adapter != null) {
			// Rebinds visible rows, whose bitmaps onPause released.
			adapter.notifyDataSetChanged();
		}
		super.onResume();

		CommonTitleHelper.initTitleLayout(this, listView);
	}
	
	/**
	 * Loads in two stages: the history list and fonts are read in executeDbWork, then the section
	 * fold map loads in onSucceeded, and the adapter is built only after both.
	 */
	private void loadHistory() {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDb = container.getBean(DBContainer.class);
				textHistoryList = cameraDb.textHistoryDao.getList();
				
				// Fonts are set up here, before any adapter exists that reads fontListHelper.
				fontListHelper.init();
				
				return true;
			}

			protected void onSucceeded() {
				genericSectionDBUtil = new GenericSectionDBUtil();
				genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
					
					@Override
					public void onDataLoaded() {
						genericSectionMap = genericSectionDBUtil.getMap();
						
						adapter = new TextStampHistoryAdapter(TextStampHistoryActivity.this, textHistoryList
								, genericSectionMap, fontListHelper, longClickListener);
				        listView.setAdapter(adapter);
				        
						// Restores the saved scroll only when the saved index is still in range;
						// for example, a saved index of 12 with 10 rows is skipped.
						if (TextTabType.HISTORY.gridIndex < adapter.getCount()) {
							listView.setSelectionFromTop(TextTabType.HISTORY.gridIndex, TextTabType.HISTORY.gridYPosition);
				        }
					}
				});
			};
			
			protected void onFailed() {
				CustomToastHelper.showExceptionTemporalError();
			}
		};

		dbTask.execute();
	}
	
	private void initView(){
		LinearLayout historyHeader = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 10);
		historyHeader.setLayoutParams(params);

		listView = (ListView)findViewById(R.id.text_history_list);
		listView.setSelector(R.drawable.camera_empty_selector);
		listView.setDividerHeight(0);
		
		popupHelper = new SectionPopupHelper(this, listView);
		
		// The starter never puts this extra, so in that case the height is -1, the same value as
		// FILL_PARENT.
		int gridHeight = getIntent().getIntExtra("gridHeight", -1);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, gridHeight));
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String uniqueName = getSelectedUri(v);
			if (!StringUtils.isBlank(uniqueName)) {
				removeHistory(uniqueName);
			}
            // Returning true consumes the long press, so the item's click handler does not also
            // run.
            return true;
		}
	};

	public void onClickItem(View v) {
		final String uniqueName = getSelectedUri(v);
		
		if (StringUtils.isBlank(uniqueName)) {
			return;
		}

		// Loads the stamp bitmap by its name off the UI thread and shows progress while it loads,
		// because isShowingProgress returns true.
		MyTextStampHelper.getBitmapAsync(this, uniqueName, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
			
			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				
		    	int index = -1;

		    	// The loop does not break, so with duplicate names the last match wins; if the
		    	// entry was removed in the meantime the index stays -1 and nothing happens.
		    	for (int i = 0; i < textHistoryList.size(); i++) {
					TextHistory textHistory = textHistoryList.get(i);
					if (textHistory.name.equals(uniqueName)) {
						index = i;
					}
				}
		    	
		    	if (index != -1) {
		    		TextHistory textHistory = textHistoryList.get(index);
					onMyStampLoaded(myStampBitmap, textHistory, uniqueName);
		    	}
			}
			
			public boolean isShowingProgress() {
				return true;
			};
		});
	}

	private void onMyStampLoaded(SafeBitmap myStampBitmap, TextHistory textHistory, String uniqueName) {
		
		String fontId = textHistory.fontId;
		// A font id that already holds a system font path is used directly; any other font is
		// resolved to a file through the history entry.
		String fontPath = fontId.contains("/system/fonts/") ? fontId : textHistory.getFontPath().getAbsolutePath();
		
		// The text is rebuilt with the caller's current text size and a black fill, not the size
		// the stamp was saved with.
		TextInfo newTextInfo = new TextInfo((ArrayList) textHistory.getContentList(), fontPath, textSize, Color.BLACK, TextColorController.ColorPickerType.FILL_PALETTE);;
        TextImageHelper helper = new TextImageHelper(this);
        Size expectedSize = helper.getExpectedBitmapSize(newTextInfo, margin, originImgPixelSize);
        // A stored bitmap whose size differs from the expected one is regenerated; for example,
        // stored 300x80 against expected 450x120 goes to reMakeTextBitmap. A null bitmap skips the
        // check and returns without dimensions.
        if(myStampBitmap != null && (expectedSize.width != myStampBitmap.getWidth() || expectedSize.height != myStampBitmap.getHeight()) ) {
        	reMakeTextBitmap(helper, myStampBitmap, uniqueName, newTextInfo, fontId, textHistory);
        } else {
			// Writes the chosen entry back through the history DAO on a background task while the
			// result is returned.
			saveHistory(textHistory);

			Intent intent = new Intent();
			intent.putExtra("textTabType", TextTabType.HISTORY);
	        intent.putExtra("bitmapUri",uniqueName);
	        intent.putExtra("stampScale", textHistory.scale);
	        
			if (myStampBitmap != null) {
		        intent.putExtra("bitmapWidth",myStampBitmap.getWidth());
		        intent.putExtra("bitmapHeight",myStampBitmap.getHeight());
				
		        // Released only after its width and height have been copied into the intent.
		        myStampBitmap.release();
			}

			intent.putExtra("textInfo", newTextInfo);
			
			setResultAndFinish(intent);
        }
	}

	private void reMakeTextBitmap(TextImageHelper helper, SafeBitmap myStampBitmap, String uniqueName,
									TextInfo newTextInfo, String fontId, TextHistory textHistory) {
		
		// Removes the stored entry under the old name and frees its bitmap before a replacement is
		// drawn.
		MyTextStampHelper.deleteHistory(uniqueName, true);
		myStampBitmap.release();
		
		TextImageHelper.DisplayScaleBitmap scaleBitmap = helper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
		
		float displayScale = scaleBitmap.displayScale;
		SafeBitmap safeBitamp = scaleBitmap.safeBitamp;
		
		// A null bitmap means drawing failed; the user sees a toast and the screen stays open.
		if(safeBitamp.getBitmap() == null) {
			CustomToastHelper.show(R.string.exception_temporal_toast);
			return;
		}
		
		final Intent intent = helper.getNewIntent(safeBitamp.uri, displayScale, safeBitamp.getWidth(), safeBitamp.getHeight(), newTextInfo, TextTabType.HISTORY);
		// The new history record keeps the font id, type and format but takes the new URI and
		// display scale.
		final TextHistory newTextHistory = new TextHistory(safeBitamp.uri, newTextInfo.textList, fontId, textHistory.fontType, textHistory.fontFormat, displayScale);

		// The result is set only after the cache save reports success; on failure a toast is shown
		// and the activity stays open.
		helper.saveToCache(safeBitamp, newTextHistory, displayScale, true, new MyStampHelper.OnMyStampSaveCompletedListener() {
			@Override
			public void onSaveCompleted(boolean result) {
				if(!result) {
					CustomToastHelper.show(R.string.exception_temporal_toast);
				} else {
					setResultAndFinish(intent);
				}
			}
		});

	}

	private void setResultAndFinish(Intent intent) {
		// When the activity runs inside a parent activity, the result must be set on the parent
		// for the caller to receive it.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}

		finish();
	}

	private String getSelectedUri(View v) {
		// Climbs three levels from the tapped icon to the row view whose tag is the view holder,
		// so it depends on the adapter's row layout depth.
		View listItemView = (View)v.getParent().getParent().getParent();
		Object obj = listItemView.getTag();
		TextStampHistoryAdapter.MyStampViewHolder holder = (TextStampHistoryAdapter.MyStampViewHolder) obj;

		if (holder == null || holder.imgIconArray == null || holder.uriArray == null) {
			return null;
		}

		// Icons and URIs are parallel arrays; the icon's index selects its URI, and an icon not in
		// the row returns null.
		for(int i = 0; i < holder.imgIconArray.length; i++) {
			if(v == holder.imgIconArray[i]) {
				return holder.uriArray[i];
			}
		}
		return null;
	}

	private void removeHistory(final String uniqueName) {
		CustomAlertDialog.show(TextStampHistoryActivity.this, R.string.delete_stamp_history_msg
				, R.string.alert_delete_history_msg_positive
				, R.string.alert_common_cancel
				, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							removeMyStampHistory(uniqueName);
						}
					}
				}
				, null);
	}
	
	private void removeMyStampHistory(String uniqueName) {
		// Deletes the stored stamp, then drops the first list entry whose name matches regardless
		// of case, and rebuilds the adapter's sectioned list from what remains.
		MyTextStampHelper.deleteHistory(uniqueName, false);

		int size = textHistoryList.size();

		for (int i = 0; i < size; i++) {
			String name = textHistoryList.get(i).name;

			if (name.equalsIgnoreCase(uniqueName)) {
				textHistoryList.remove(i);
				break;
			}
		}

		adapter.makeOverallList(textHistoryList, fontListHelper);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Sets the canceled result before super.onBackPressed finishes the activity, so the caller
		// receives it.
		NStatHelper.sendEvent("cmr_tms", "backbutton");
        onSelectCancel();
		super.onBackPressed();
	}
	
	private void saveHistory(final TextHistory myTextStamp) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDb = container.getBean(DBContainer.class);
				
		        SafeBitmap bitmap = MyTextStampHelper.getMyStampBitmap(myTextStamp.name, true);
				
		        if (bitmap == null || bitmap.getBitmap() == null) {
		            return false;
		        } else {
		        	bitmap.release();
		        }

				cameraDb.textHistoryDao.addAndDeleteIfMaxExceeded(myTextStamp);
				return true;
			}

			protected void onSucceeded() {};
		};

		dbTask.execute();
	}

	private void savePosition() {
		// These live on the enum constant, so the position outlives this instance and loadHistory
		// restores it on the next launch.
		TextTabType.HISTORY.gridIndex = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        // With an empty list there is no first child, and the previous Y offset is kept.
        if(firstView != null){
        	TextTabType.HISTORY.gridYPosition = firstView.getTop();
        }
	}
	
	private void onSelectCancel() {
		Intent intent = new Intent();
		// Even a cancel reports which tab produced it.
		intent.putExtra("textTabType", TextTabType.HISTORY);

		if (getParent() == null) {
			setResult(RESULT_CANCELED, intent);
		} else {
			getParent().setResult(RESULT_CANCELED, intent);
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// --------------------------------- Section 팝업 메뉴 관련 Listener -----------------------------------------
	// ----------------------------------------------------------------------------------------------------------
	public void onClickPopupBtn(View v) {
		// The popup offers only the delete option built below.
		popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getDeletableSection()));
	}
	
	private SectionPopupModel getDeletableSection() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickPopupDeleteBtn(v);
			}
		};
		
		return new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
	}
	
	public void onClickFadeOutBtn(View v) {
		// Records the first visible view before unfolding, which the helper can use when it
		// refreshes the list.
		popupHelper.setFirstVisibleViewAndPosition();
		this.onClickPopupUnFoldBtn(v);
	}

	/** 팝업 버튼 - ON/OFF 버튼 */
	public void onClickPopupFoldUnFoldBtn(View v) {
		// The section header is the button's parent; it is saved so the fold handler can read its
		// section id tag.
		View sectionView = (View)v.getParent();
		popupHelper.setSeparatorView(sectionView);
		
		// A selected button leads to unfold and an unselected one to fold.
		if(v.isSelected())
			onClickPopupUnFoldBtn(v);
		else
			onClickPopupFoldBtn(v);
	}
	
	/** 팝업 버튼 - OFF 버튼 */
	public void onClickPopupFoldBtn(View v) {
		// Uses the separator view set by onClickPopupFoldUnFoldBtn; true marks the section as
		// folded in both the map and the database.
		long sectionId = (Long)popupHelper.getSeparatorView().getTag();
		genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, true));
		
		genericSectionDBUtil.update(sectionId, true);
		popupHelper.refreshListView(adapter);
		
		adapter.makeOverallList(textHistoryList, fontListHelper);
		adapter.notifyDataSetChanged();
	}
	
	/** 팝업 버튼 - ON 버튼 */
	public void onClickPopupUnFoldBtn(View v) {
		// Unfold reads the section id from the button's section_position_tag, not from the
		// separator view.
		long historySectionId = (Long)v.getTag(R.id.section_position_tag);
		genericSectionMap.put(historySectionId, new GenericSectionMeta(historySectionId, false));
		
		genericSectionDBUtil.update(historySectionId, false);
		
		popupHelper.refreshListView(adapter);
		adapter.makeOverallList(textHistoryList, fontListHelper);
		adapter.notifyDataSetChanged();
	}
	
	/** 팝업 버튼 - 닫기 */
	public void onClickPopupDismissBtn(View v) {
		popupHelper.dismissPopup();
	}
	
	/** 팝업 버튼 - 전체삭제 */
	public void onClickPopupDeleteBtn(View v) {
		popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears every history entry, then stores the section as unfolded so the emptied
				// section shows open.
				long sectionId = (Long)popupHelper.getSeparatorView().getTag();
				
				MyTextStampHelper.deleteAllHistory(false);
				
				textHistoryList.clear();
				
				genericSectionDBUtil.update(sectionId, false);
				genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
				
				popupHelper.refreshListView(adapter);
				adapter.makeOverallList(textHistoryList, fontListHelper);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
