/*
 * Screen that lists the brush effects of the BrushTabType passed in the intent. The user can pick
 * a brush, which is returned as the activity result and added to history. They can also remove
 * history entries and fold or unfold sections, with the fold state kept in GenericSectionDBUtil
 * and a local map. Loading is chained and asynchronous: first the section map, then the brush
 * list, then the adapter is built and the scroll position is restored. That position comes from
 * fields on tabType, which savePosition writes on every pause; stamp-draw mode keeps its own pair.
 * Results go to the parent activity when this one is hosted inside another.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.adapter.BrushGridAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.VersionNewMarkDisabler;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class BrushGridActivity extends BaseActivity implements NStatModeAware{
	
	public static final String AREA_CODE_SMS = "cmr_sms";
	public static final String AREA_CODE_STS = "cmr_sts";
	/**
	 * Milliseconds to wait after onPause before releasing the adapter's bitmaps.
	 */
	private static final int PAUSE_DELAY = 600;
	
	private BrushTabType tabType;
	private GenericSectionDBUtil genericSectionDBUtil;
	private Map<Long, GenericSectionMeta> genericSectionMap;
	private SectionPopupHelper popupHelper;
	private BrushGridAdapter adapter;
	private ListView listView;
	private boolean fromStampDrawMode = false;
	private boolean isBeautyMode = false;
	/**
	 * Set true in onPause and false in onResume; the delayed bitmap release checks it so that a
	 * quick resume cancels the release.
	 */
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_brush_grid_layout);
		// The same "brushTapType" key is used for the result extras; tabType is used without a
		// null check throughout.
		tabType = (BrushTabType)getIntent().getSerializableExtra("brushTapType");
		fromStampDrawMode = getIntent().getBooleanExtra("fromStampDrawMode",false);
		isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);

		initView();

		genericSectionDBUtil = new GenericSectionDBUtil();
		// adapter stays null until both loads finish, which is why onPause and onResume test it
		// for null.
		genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
			@Override
			public void onDataLoaded() {
				genericSectionMap = genericSectionDBUtil.getMap();
				tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
					@Override
					public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> overallBrushEffectList) {
						adapter = new BrushGridAdapter(BrushGridActivity.this, tabType,overallBrushEffectList,genericSectionMap,longClickListener);
						adapter.addNewMarkDisabler(new VersionNewMarkDisabler<>());
						listView.setAdapter(adapter);
						int gridIndex;
						// Stamp-draw mode and normal mode keep separate saved positions on the
						// same tabType.
						if(fromStampDrawMode){
							gridIndex = tabType.stampDrawGridIndex;
						}else{
							gridIndex = tabType.gridIndex;
						}
						// The saved index can be past the end, for example index 7 after history
						// removal shrank the list to 5 rows; then no restore is done.
						if(gridIndex < adapter.getCount()){
							int gridYPosition = fromStampDrawMode ? tabType.stampDrawGridYPosition : tabType.gridYPosition;
							listView.setSelectionFromTop(gridIndex, gridYPosition);
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter != null){
			savePosition();
			// Runs after savePosition, while the list still shows the rows being recorded.
			adapter.disableNewMark(NewMarkType.BRUSH);
		}
		CameraImageCacheHelper.clearMemoryCache(false);
		popupHelper.dismissPopup();
		// If the activity resumes within 600 ms, for example at 300 ms, paused is false again when
		// run fires and the bitmaps are kept.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(paused && adapter != null){
					ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
				}
			}
		},PAUSE_DELAY);
		// Set after posting; the runnable reads it only after the delay, so this order still
		// works.
		paused = true;
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		if(adapter != null){
			// Rebinds the rows so that images released during the pause are loaded again.
			adapter.notifyDataSetChanged();
		}
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
		paused = false;
	}
	
	private void initView() {
		listView = (ListView)findViewById(R.id.brush_grid);
		listView.setDividerHeight(0);
		popupHelper = new SectionPopupHelper(this,listView);
		
		// A missing extra gives MATCH_PARENT, so the list then fills its parent.
		int gridHeight = getIntent().getIntExtra("gridHeight", FrameLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
	}
	
	private BrushGridItem getBrushGridItem(View view) {
		// Climbs three parents from the tapped icon to the row whose tag is the ViewHolder, so
		// this depends on the row layout's nesting depth.
		View listItem = (View) view.getParent().getParent().getParent();
		BrushGridAdapter.ViewHolder holder = (BrushGridAdapter.ViewHolder) listItem.getTag();
		if(holder != null && holder.imgIcon != null && holder.brushPropertiesItem != null){
			// Matches the icon by identity; slot i of imgIcon pairs with slot i of
			// brushPropertiesItem, and null is returned if no slot matches.
			for (int i = 0; i < holder.imgIcon.length; i++) {
				if(view == holder.imgIcon[i]){
					return holder.brushPropertiesItem[i];
				}
			}
		}
		return null;
	}
	
	public void onClickItem(View view){
		final BrushGridItem item = getBrushGridItem(view);
		if(item != null){
			if(!StringUtils.isBlank(item.nClickAreaCode)){
				NStatHelper.sendEvent(getNStatMode(), AREA_CODE_STS, "select", item.nClickAreaCode);
			}
			onSelectBrush(item);
			// Finishes right after the result is set; saving the history continues in its own
			// task.
			finish();
		}
	}
	
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			final BrushGridItem item = getBrushGridItem(view);
			if(item != null){
				// Only the positive button removes the entry; the cancel button has no listener.
				CustomAlertDialog.show(BrushGridActivity.this, R.string.delete_history_msg ,R.string.alert_delete_history_msg_positive, R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							removeBrushHistory(item);
						}
					}
				}, null);
			}
			// Returns true even when no item was found, so the long press is always consumed.
			return true;
		};
	};
	
	private void removeBrushHistory(final BrushGridItem item) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer con = BeanContainerImpl.instance();
				DBContainer db = con.getBean(DBContainer.class);
				db.historyDao.removeHistory(HistoryType.BRUSH, item.uniqueName);
				return true;
			}
			
			@Override
			protected void onSucceeded() {
				// Reloads the list from the source only once the database delete has completed, so
				// the removed entry is gone.
				tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
					@Override
					public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> overallBrushEffectList) {
						adapter.makeOverallList(overallBrushEffectList);
						adapter.notifyDataSetChanged();
					}
				});		
			}
			
			// On failure nothing is reloaded and the list keeps showing the entry.
			@Override
			protected void onFailed() {
			}
		};
		task.execute();
	}

	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getNStatMode(), "cmr_sls", "backbutton");
		// The cancel result must be set before super.onBackPressed, which finishes the activity.
		onSelectBrushCancel();
		super.onBackPressed();
	}
	private void onSelectBrush(BrushGridItem item) {
		Intent data = new Intent();
		data.putExtra("brushTapType", tabType);
		data.putExtra("brushEffect", item);
		data.putExtra("brushUniqueName", item.uniqueName);
		// Rolling-effect types report historyResourceId, and all others report resourceId.
		data.putExtra("brushEffectImageId", item.type.isRollingEffectType() ? item.historyResourceId : item.resourceId);
		// The history write is asynchronous and the result is set without waiting for it.
		saveBrushHistory(item.uniqueName);
		// When hosted inside another activity, the result is set on the parent so that the
		// parent's caller receives it.
		if(getParent() == null){
			setResult(Activity.RESULT_OK, data);
		}else{
			getParent().setResult(Activity.RESULT_OK, data);
		}
	}
	
	private void saveBrushHistory(final String uniqueName) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainer con = BeanContainerImpl.instance();
				DBContainer db = con.getBean(DBContainer.class);
				db.historyDao.addHistory(HistoryType.BRUSH, uniqueName);
				return true;
			}
			
			@Override
			protected void onSucceeded() {
			}
		};
		task.execute();
	}
	
	/**
	 * Even a cancel carries tabType back, so the caller still knows which tab was open.
	 */
	private void onSelectBrushCancel() {
		Intent data = new Intent();
		data.putExtra("brushTapType", tabType);
		if(getParent() == null){
			setResult(Activity.RESULT_CANCELED, data);
		}else{
			getParent().setResult(Activity.RESULT_CANCELED, data);
		}
	}
	private void savePosition() {
		int viewTopPadding = 0;
		int firstVisibleItem = listView.getFirstVisiblePosition();
		// getChildAt(0) is the first visible row, and its top is the pixel offset used to restore
		// the position.
		View firstVisibleView = listView.getChildAt(0);
		
		if(firstVisibleView != null){
			viewTopPadding = firstVisibleView.getTop();
		}
		// For example, row 4 scrolled up by 30 px is stored as index 4 and y -30, and
		// setSelectionFromTop(4, -30) later brings back the same view.
		if(fromStampDrawMode){
			tabType.stampDrawGridIndex = firstVisibleItem;
			tabType.stampDrawGridYPosition = viewTopPadding;
		}else{
			tabType.gridIndex = firstVisibleItem;
			tabType.gridYPosition = viewTopPadding;
		}
	}
	
	public void onClickPopupBtn(View view){
		popupHelper.showPopup(view, SectionPopupModel.makeSectionPopupTypes(getDeletableSection()));
	}
	
	private SectionPopupModel getDeletableSection() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickPopupDeleteBtn(view);
			}
		};
		// Only the HISTORY tab offers a delete entry; every other tab passes null.
		return tabType == BrushTabType.HISTORY ? new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE,listener) : null;
	}

	public void onClickPopupDismissBtn(View view){
		popupHelper.dismissPopup();
	}
	
	public void onClickFadeOutBtn(View view){
		// Records the current view and position before the unfold runs.
		popupHelper.setFirstVisibleViewAndPosition();
		onClickPopupUnFoldBtn(view);
	}
	
	public void onClickPopupFoldUnFoldBtn(View view) {
		View separatorView = (View) view.getParent();
		popupHelper.setSeparatorView(separatorView);
		// A selected button triggers the unfold and an unselected one the fold.
		if(view.isSelected()){
			onClickPopupUnFoldBtn(view);
		}else{
			onClickPopupFoldBtn(view);
		}
	}
	
	public void onClickPopupUnFoldBtn(View view) {
		Object statName = view.getTag(R.id.separator_name_tag);
		if (statName != null) {
			NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SMS, "openselect", (String) statName);
		}

		// Here the section id is a keyed tag on the button itself, while the fold path reads the
		// separator view's plain tag.
		if (view.getTag(R.id.section_position_tag) != null) {
			long sectionId = (Long) view.getTag(R.id.section_position_tag);
			// The map and the database are both updated before the refresh and reload, so both see
			// the new state; unfold writes false and fold writes true.
			genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId,false));
			genericSectionDBUtil.update(sectionId, false);
			popupHelper.refreshListView(adapter);

			tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
				@Override
				public void onBrushEffectDataLoaded(
						ArrayList<BrushGridItem> overallBrushEffectList) {
					adapter.makeOverallList(overallBrushEffectList);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void onClickPopupFoldBtn(View view) {
		View separatorView = popupHelper.getSeparatorView();
		Object statName = separatorView.getTag(R.id.separator_name_tag);
		if(statName != null){
			NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SMS, "closeselect", (String) statName);
		}
		// The plain tag must hold a Long section id, otherwise the unboxing cast throws.
		long sectionId = (Long) separatorView.getTag();
		genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId,true));
		genericSectionDBUtil.update(sectionId, true);
		popupHelper.refreshListView(adapter);
		
		tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
			@Override
			public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> overallBrushEffectList) {
				adapter.makeOverallList(overallBrushEffectList);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public void onClickPopupDeleteBtn(View view) {
		popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int which) {
				if(tabType == BrushTabType.HISTORY){
					long positionTagId = (Long) popupHelper.getSeparatorView().getTag();
					ArrayList<BrushGridItem> overallBrushEffectDataList = null;
					// Only section id 0 clears all brush history and takes the adapter's list
					// without history; any other id just has its flag reset.
					if(positionTagId == 0){
						removeAllHistory(HistoryType.BRUSH);
						overallBrushEffectDataList = adapter.removeHistory();
					}
					genericSectionDBUtil.update(positionTagId, false);
					genericSectionMap.put(positionTagId, new GenericSectionMeta(positionTagId,false));
					popupHelper.refreshListView(adapter);
					
					adapter.makeOverallList(overallBrushEffectDataList);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void removeAllHistory(HistoryType historyType) {
		// Deletes all entries of the given type; the false argument is passed through to
		// MyStampHelper unchanged.
		MyStampHelper.deleteAllHistory(historyType, false);
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// The isBeautyMode extra from the intent selects the BEAUTY statistics mode, and without
		// it the mode is NONE.
		return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}
}
