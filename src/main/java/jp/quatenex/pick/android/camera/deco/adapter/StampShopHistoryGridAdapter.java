/*
 * Shows the history tabs of the stamp shop grid, covering recently used stamps and photo stamps
 * kept in the history database. makeOverallList loads both histories inside a DatabaseAsyncTask.
 * On success it swaps them into the two list fields and calls makeGridRows. makeGridRows turns
 * them into the inherited gridRowItemList of separator, stamp and photo-stamp rows, which getView
 * draws by row type. remove and removeAll edit the same lists, then rebuild the rows and call
 * notifyDataSetChanged. Fold flags in genericSectionMap cut a folded section down to its first
 * row.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.StampShopGridActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionType;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper.OnMyStampBitmapLoadListener;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl.HistoryDaoItem;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

public class StampShopHistoryGridAdapter extends StampShopGridAdapter {
	
	/**
	 * Replaced as a whole in onSucceeded. Each item wraps a Stamp that was found in the overview
	 * container.
	 */
	private List<HistoryDaoItem> stampHistoryDaoList = new ArrayList<HistoryDaoItem>();
	/**
	 * On the PHOTO tab the first entry is the add-button placeholder, followed by the stored photo
	 * history.
	 */
	public List<HistoryDaoItem> photoHistoryDaoList = new ArrayList<HistoryDaoItem>();

	private final BeanContainer container;
	/**
	 * Keyed by generic section id and read only through isFoldedHistory, where a missing entry
	 * counts as unfolded.
	 */
	private final Map<Long, GenericSectionMeta> genericSectionMap;
	private final OnLongClickListener longClickListener;

	public StampShopHistoryGridAdapter(StampShopGridActivity owner,
			StampCategoryModel categoryModel,
			Map<Long, GenericSectionMeta> genericSectionMap,
			ImageDownloader imageDownloader,
			OnLongClickListener longClickListener) {
		super(owner, categoryModel, imageDownloader);
		
		container = BeanContainerImpl.instance();
		this.genericSectionMap = genericSectionMap;
		this.longClickListener = longClickListener;
	}

	/**
	 * History separators never show the new mark, so it is always hidden.
	 */
	@Override
	protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
		view.findViewById(R.id.new_mark).setVisibility(View.GONE);
	}

	/**
	 * Loading goes into fresh local lists, and the fields are replaced only in onSucceeded, so the
	 * grid keeps its old rows until loading ends. On failure only a toast is shown and
	 * listener.onFinish is never called.
	 */
	@Override
	public void makeOverallList(final OnMakeOverallListListener listener) {
		final StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
		final List<HistoryDaoItem> stampList = new ArrayList<HistoryDaoItem>();
		final List<HistoryDaoItem> photoList = new ArrayList<HistoryDaoItem>();
		
		final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			
			@Override
			protected boolean executeDbWork() {
				makeOverallListAsync(overviewBo, stampList, photoList);
				return true;
			}
			
			@Override
			protected void onSucceeded() {
				stampHistoryDaoList = stampList;
				photoHistoryDaoList = photoList;
				makeGridRows();
				listener.onFinish();
			}
			
			@Override
			protected void onFailed() {
				CustomToastHelper.showExceptionTemporalError();
			}
		};
		dbTask.execute();
	}
	
	/**
	 * Called from the task's executeDbWork, and fills the two lists passed in rather than the
	 * fields.
	 */
	private void makeOverallListAsync(StampOverviewBo overviewBo, List<HistoryDaoItem> stampList, List<HistoryDaoItem> photoList) {
		DBContainer dbContainer = container.getBean(DBContainer.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		
		// Normal history is built only on the HISTORY tab. Each stored name is looked up in the
		// overview container, unknown ids are dropped and history order is kept. If the container
		// is null or empty, stampList stays empty.
		if (categoryModel.getTabType() == StampTabType.HISTORY) {	
			List<HistoryDaoItem> stampDaoHistory = dbContainer.historyDao.getList(HistoryType.STAMP);
			
			if (overviewContainer != null && !overviewContainer.isEmpty()) {
				List<String> stampHistory = HistoryDaoItem.getNameList(stampDaoHistory);
								
				for (String stampId : stampHistory) {
					Stamp stamp = overviewContainer.getStampById(stampId);
					if (stamp != null) {
						stampList.add(new HistoryDaoItem(stamp));
					}
				}
			}
		}
		
		// Photo history is read whatever the tab type.
		List<HistoryDaoItem> photoDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO);
		
		// 写真スタンプ追加ボタンがあるなら追加
		if (categoryModel.getTabType() == StampTabType.PHOTO) {	
			if (photoDaoHistory == null) {
				photoDaoHistory = new ArrayList<HistoryDaoItem>();
			}
			photoList.add(new HistoryDaoItem(new Stamp(true)));
		}
			
		if (photoDaoHistory != null && !photoDaoHistory.isEmpty()) {	
			photoList.addAll(photoDaoHistory);
		}
	}
	
	/**
	 * Rebuilds every row from scratch, and a section with an empty list gets no separator. Example
	 * with columnsNum 4 and 6 unfolded stamps: separator, a row of 4, then a row of 2, so 3 items.
	 */
	public void makeGridRows() {
		gridRowItemList = new ArrayList<GridRowItem>();
		if (!stampHistoryDaoList.isEmpty()) {
			GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.STAMP_HISTORY.getSectionId());
			gridRowItemList.add(rowItem);
			addStampRow(stampHistoryDaoList);			
		}
		
		if (!photoHistoryDaoList.isEmpty()) {
			GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId());
			gridRowItemList.add(rowItem);
			addPhotoStampRow(photoHistoryDaoList);				
		}
	}
	
	/**
	 * Splits the stamps into rows of columnsNum, opening a new row only when the current one is
	 * full. When folded, the loop stops as soon as the first row is full, so 6 stamps with 4
	 * columns yield one row of 4. The last row is always added, even when partly filled.
	 */
	private void addStampRow(List<HistoryDaoItem> stampDaoList) {
		boolean isFolded = isFoldedHistory(GenericSectionType.STAMP_HISTORY.getSectionId());
		GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionType.STAMP_HISTORY.getSectionId());
		List<Stamp> stampList = HistoryDaoItem.getStampList(stampDaoList);
		for (Stamp stamp : stampList) {
			if (rowItem.stampList.size() == columnsNum) {
				if (isFolded) {
					break;
				}
				gridRowItemList.add(rowItem);
				rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionType.STAMP_HISTORY.getSectionId());
			}
			rowItem.stampList.add(stamp);
		}
		gridRowItemList.add(rowItem);
	}
	
	/**
	 * Works like addStampRow, but builds PHOTO_STAMP rows.
	 */
	private void addPhotoStampRow(List<HistoryDaoItem> photoStampDaoList) {
		boolean isFolded = isFoldedHistory(GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId());
		GridRowItem rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId());
		List<Stamp> photoStampList = HistoryDaoItem.getStampList(photoStampDaoList);
		for (Stamp photoStamp : photoStampList) {
			if (rowItem.stampList.size() == columnsNum) {
				if (isFolded) {
					break;
				}
				gridRowItemList.add(rowItem);
				rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId());
			}
			// Only id, scale and photoAddable are copied into a new Stamp marked not downloadable.
			// The history stamp itself is left unchanged, and its other fields stay at their
			// defaults.
			Stamp stamp = new Stamp();
			stamp.id = photoStamp.id;
			stamp.setScale(photoStamp.getRawScale());
			stamp.isDownloadableItem = false;
			stamp.photoAddable = photoStamp.photoAddable;
			
			rowItem.stampList.add(stamp);
		}
		gridRowItemList.add(rowItem);
	}

	/**
	 * Picks the view builder from the row type. Stamp rows get the long-click listener passed to
	 * the constructor.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup view = (ViewGroup) convertView;
		GridRowItem gridRowItem = gridRowItemList.get(position);
		
		return gridRowItem.type == GridRowType.SEPARATOR ?  
				getSeparatorView(position, view, gridRowItem)
			:	(gridRowItem.type == GridRowType.PHOTO_STAMP ? 
				getPhotoStampView(position, view, gridRowItem)
			:	getStampView(position, view, gridRowItem, longClickListener));
	}
	
	/**
	 * The base view is filled first, then each cell's background is reset to transparent so a
	 * recycled view keeps no earlier color. The loop stops at the first empty slot. The color
	 * comes from the section summary for the stamp's sectionId, and a cell keeps the transparent
	 * background when no summary exists.
	 */
	@Override
	protected ViewGroup getStampView(int position, ViewGroup view,
			GridRowItem gridRowItem, OnLongClickListener longClickListener) {

		ViewGroup v = super.getStampView(position, view, gridRowItem, longClickListener);
		BeanContainer container = BeanContainerImpl.instance();
		StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		ViewHolder holder = (ViewHolder) v.getTag();
		
		for (int i=0; i<columnsNum; i++) {
			holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
			Stamp stamp = holder.stampArray[i];
			if (stamp == null) {
				break;
			}

			StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(stamp.sectionId);
			if (section != null) {
				setBackgroundColor(holder.imgIcon[i], section.getBackgroundColorCode());
			}
		}

		return v;
	}

	/**
	 * The title is chosen by genericId, and any id other than the two history sections falls back
	 * to the draw history title.
	 */
	private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {

		Resources res = owner.getResources();
		String title;
		if (gridRowItem.genericId == GenericSectionType.STAMP_HISTORY.getSectionId()) {
			title = res.getString(R.string.stamp_narmal_history_section);
		} else if (gridRowItem.genericId == GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId()) {
			title = res.getString(R.string.stamp_mystamp_history_section);
		} else {
			title = res.getString(R.string.stamp_draw_history_section);
		}
		
		ViewGroup separatorViewAndTitle = getSeparatorViewAndTitle(position, view, gridRowItem, title);
		setNewMark(separatorViewAndTitle, gridRowItem);
		setPadding(position, separatorViewAndTitle);

        // The popup button takes the fold state of this separator's section.
        boolean isFolded = isFoldedHistory(gridRowItem.genericId);
        SectionPopupHelper.setPopupButton(position, separatorViewAndTitle, isFolded, !isFolded);
		
		return separatorViewAndTitle;
	}
	

	/**
	 * A holder is created only when the view or its tag is missing; otherwise the recycled holder
	 * is reused. Cells past the row's stamps lose long-click.
	 */
	private ViewGroup getPhotoStampView(int position, ViewGroup view,
			GridRowItem gridRowItem) {
		ViewHolder holder;
		
		if (view == null || view.getTag() == null) {
			holder = new ViewHolder();
			view = super.inflateStampView(position, holder);
		} else {
			holder = getHolderFromTag(position, view);
		}
		holder.type = GridRowType.PHOTO_STAMP;

		List<Stamp> innerList = gridRowItem.stampList;
		for (int i = 0; i < columnsNum; i++) {
			if (i >= innerList.size()) {
				holder.imgIcon[i].setLongClickable(false);
				holder.imgIcon[i].setOnLongClickListener(null);
			} else {
				imageViewSet.add(holder.imgIcon[i]);

				// ホルダーへスタンプデータをセットし、スタンプを表示する
				holder.stampArray[i] = innerList.get(i);
				if (holder.stampArray[i] == null) {
					break;
				}
				// A null id is drawn as the add button only when photoAddable is set. A null
				// stamp, or a null id without photoAddable, stops the loop and leaves the later
				// cells as they were.
				if (holder.stampArray[i].id == null) {
					if (!holder.stampArray[i].photoAddable) {
						break;
					}
					holder.imgIcon[i].setImageResource(R.drawable.camera_selector_photo_add_btn);
				} else {
					loadMyStampBitmap(holder, i);
				}
			}
		}

		// The fade-out image shows only on rows of a folded section and is tagged with the row
		// position.
		View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
		int visibility = this.isFolded(gridRowItem) ? View.VISIBLE : View.GONE;
		fadeOutView.setVisibility(visibility);
		fadeOutView.setTag(R.id.section_position_tag, position);

		return view;
	}
	
	/**
	 * The index is copied into a final so the callback writes into the same cell. Long-click is
	 * turned on only after a bitmap arrives. A null result leaves the cell unchanged, and the
	 * SafeBitmap is kept on the view under safe_bitmap_tag.
	 */
	private void loadMyStampBitmap(final ViewHolder holder, int i) {
		final int index = i;
		String uri = holder.stampArray[i].id;
		MyStampHelper.getBitmapAsync(owner, uri, true, new OnMyStampBitmapLoadListener() {
			
			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					holder.imgIcon[index].setImageBitmap(myStampBitmap.getBitmap());
					holder.imgIcon[index].setTag(R.id.safe_bitmap_tag, myStampBitmap);
					holder.imgIcon[index].setLongClickable(true);
					holder.imgIcon[index].setOnLongClickListener(longClickListener);
				}
			}

			@Override
			public boolean isShowingProgress() {
				return false;
			}
		});
	}

	/**
	 * Top padding is hidden only for the row at position 0, so the first separator sits at the
	 * top; bottom padding is always shown.
	 */
	private void setPadding(int position, ViewGroup view) {
		View paddingTopView = view.findViewById(R.id.separator_top_padding);
		View paddingBottomView = view.findViewById(R.id.separator_bottom_padding);
		
		paddingBottomView.setVisibility(View.VISIBLE);
		if (position == 0) {
			paddingTopView.setVisibility(View.GONE);
		} else {
			paddingTopView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Folding is decided by the section id alone, read from genericSectionMap.
	 */
	@Override
	protected boolean isFolded(GridRowItem gridRowItem) {
		return isFoldedHistory(gridRowItem.genericId);
	}

	private boolean isFoldedHistory(long sectionId) {
		GenericSectionMeta sectionMeta = genericSectionMap.get(sectionId);
		return sectionMeta != null ? sectionMeta.folded : false;
	}

	/**
	 * Only photo-stamp removal also asks the owner activity to refresh.
	 */
	@Override
	public void remove(Stamp stamp, HistoryType type) {
		if (type == HistoryType.MYSTAMP_PHOTO) {
			removePhotoStamp(stamp);
			refresh();
		} else {
			removeNormalStamp(stamp);
		}
	}
	
	/**
	 * Matches on id and removes only the first match. When nothing matches, the rows are not
	 * rebuilt and no change is reported.
	 */
	private void removeNormalStamp(Stamp stamp) {
		int removeIndex = -1;
		int size = stampHistoryDaoList.size();
		for (int i=0; i < size; i++) {
			HistoryDaoItem item = stampHistoryDaoList.get(i);
			Stamp removeItem = item.stamp;
			if (removeItem != null && removeItem.id.equals(stamp.id)) {
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex >= 0) {
			stampHistoryDaoList.remove(removeIndex);
			makeGridRows();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The match is by id, but the removal goes through List.remove(Object), which uses equals. So
	 * the result depends on how HistoryDaoItem compares a newly built item with the stored ones.
	 */
	private void removePhotoStamp(Stamp stamp) {
		HistoryDaoItem deleteStamp = null;
		List<Stamp> photoHistoryList = HistoryDaoItem.getStampList(photoHistoryDaoList);
		for (Stamp myStamp : photoHistoryList) {
			String id = myStamp.id;
			if (id != null && id.equals(stamp.id)) {
				deleteStamp = new HistoryDaoItem(myStamp);
				break;
			}
		}
		
		if (deleteStamp != null) {
			photoHistoryDaoList.remove(deleteStamp);
			makeGridRows();
			notifyDataSetChanged();
		}
	}

	/**
	 * The in-memory list is cleared and the grid rebuilt at once. For STAMP the database delete
	 * runs later in a HandyAsyncTaskEx, and a failure only shows a toast while the list stays
	 * cleared. Other types only rebuild and refresh.
	 */
	@Override
	public void removeAll(final HistoryType type) {
		if (type == HistoryType.STAMP) {
			stampHistoryDaoList.clear();
			// 履歴を削除
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					DBContainer dbContainer = container.getBean(DBContainer.class);
					dbContainer.historyDao.removeAllHistory(type);
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					if (!result) {
						CustomToastHelper.showExceptionTemporalError();
					}
				}
			});
			task.execute();
		} else if (type == HistoryType.MYSTAMP_PHOTO) {
			photoHistoryDaoList.clear();
			MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_PHOTO, false);
		}
		
		makeGridRows();
		notifyDataSetChanged();
		refresh();
	}

	/**
	 * Does nothing when owner is null.
	 */
	private void refresh() {
		if(owner != null) {
			owner.refresh(false);
		}
	}
}
