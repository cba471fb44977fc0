/*
 * Backs a ListView of tag rows. Rows from each registered TagSupplyAdapter come first, in
 * registration order, followed by the plain items held by the underlying ArrayAdapter. getCount
 * and getItem translate a list position across these segments. Each item's rowType picks both the
 * view type and how getView builds and binds the row. FAVORITE and POPULAR rows hold a group of up
 * to maxItemSizeInRow item views filled from a slice of a supply adapter's body list, and
 * subclasses supply holders and binding for those rows and for CONTENT rows. The supply row total
 * is cached, so notifyDataSetChanged must run after supply data changes.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.util.DeviceUtils;

public abstract class TagAdapter<T extends Tag> extends ArrayAdapter<T> {
	
	/**
	 * Length of the homeThumbnailImages array created in every ViewHolder.
	 */
	protected static final int TAGHOME_THUMBNAIL_LIST_SIZE = 5;
	public static final int MAX_ROW_SIZE = 10;
	/**
	 * Order matters: getItem and getBodyItemList consume positions from these adapters in list
	 * order before falling through to the ArrayAdapter's own items.
	 */
	protected final List<TagSupplyAdapter<T>> supplyAdapterList = new ArrayList<TagSupplyAdapter<T>>();
	protected Context context;
	protected int groupId;
	/**
	 * Cached sum of the supply adapter counts, refreshed only by calcSupplyCount, so getCount is
	 * stale until setSupplyAdapter or notifyDataSetChanged runs.
	 */
	private int supplyCount;
	/**
	 * Horizontal gap in pixels placed after each item view in a row, computed once from the screen
	 * width at construction.
	 */
	private final int listItemPadding;
	protected final int maxItemSizeInRow;
	private final int rowTypeCount;

	private View.OnClickListener favoriteExceptionClickListener;
	private View.OnClickListener popularExceptionClickListener;

	protected final FadeInOnUniqueImageLoadListener imageLoadListener;
	protected final FadeInOnUniqueImageLoadListener imageLoadListenerTiny;
	protected final FadeInOnUniqueImageLoadListener imageLoadListenerNormal;
	
	
	public TagAdapter(Context context, int groupId, List<T> tagList, int taglistMargin, int tagListItemWidth, int itemSizeInRow) {
		// Resource id 0 is passed because getView is overridden and builds its own views through
		// TagHelper.
		super(context, 0, tagList);
		this.context = context;
		this.groupId = groupId;

		// Image Load Callback
		this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag_noimg);
		this.imageLoadListenerTiny = new FadeInOnUniqueImageLoadListener(0, R.drawable.error_image_33x22);
		this.imageLoadListenerNormal = new FadeInOnUniqueImageLoadListener(0, R.drawable.error_image_99x66);
		
		// Must cover every RowType ordinal, since getItemViewType returns the ordinal and ListView
		// requires view types below this count.
		this.rowTypeCount = TagHelper.RowType.length();
		
		this.maxItemSizeInRow = itemSizeInRow;
		// Uses the field just assigned as the divisor, so this must follow the maxItemSizeInRow
		// assignment.
		this.listItemPadding = getListItemPadding(taglistMargin, this.maxItemSizeInRow, tagListItemWidth);
	}
	
	/**
	 * 공급타입 어댑터를 등록한다.
	 * 태그 리스트 화면에서 즐겨찾는 태그와 인기있는 태그를 여러개의 어댑터를 붙여서 리스트를 구성한다.
	 */
	public void setSupplyAdapter(TagSupplyAdapter<T>... supplyAdapters) {
		// A null or empty call still recomputes the cached count; adapters accumulate across calls
		// and are never removed.
		if (supplyAdapters != null && supplyAdapters.length > 0) {
			for (TagSupplyAdapter<T> supplyAdapter : supplyAdapters) {
				this.supplyAdapterList.add(supplyAdapter);
			}
		}
		calcSupplyCount();
	}
	
	public void setExceptionClickListener(View.OnClickListener favoriteExceptionClickListener, View.OnClickListener popularExceptionClickListener) {
		this.favoriteExceptionClickListener = favoriteExceptionClickListener;
		this.popularExceptionClickListener = popularExceptionClickListener;
	}
	
	protected int getListItemPadding() {
		return listItemPadding;
	}
	
	private int getListItemPadding(int taglistMargin, int maxItemSizeInRow, int tagListItemWidth) {
		int screenWidth = DeviceUtils.getWidth();
		// Spreads the screen width left over after both margins and all item widths evenly across
		// the items, truncating. Example: width 720, margin 20, item width 120 and 5 per row give
		// (720 - (40 + 600)) / 5 = 16 pixels. maxItemSizeInRow must be nonzero or the division
		// throws ArithmeticException, and a negative result means the content is wider than the
		// screen.
		int realContentWidth = (taglistMargin * 2) + (tagListItemWidth * maxItemSizeInRow);
		int padding = (screenWidth - realContentWidth) / maxItemSizeInRow;
		
		return padding;
	}

	
	protected void calcSupplyCount() {
		int _supplyCount = 0;
		for (TagSupplyAdapter<T> supplyAdapter : this.supplyAdapterList) {
			_supplyCount += supplyAdapter.getCount();
		}
		this.supplyCount = _supplyCount;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Each supply adapter recounts its rows first, then the sum is cached, and only then is
		// the ListView notified, so it reads the new getCount.
		for (TagSupplyAdapter<T> supplyAdapter : this.supplyAdapterList) {
			supplyAdapter.notifyDataSetChanged();
		}
		calcSupplyCount();
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * <pre>
	 * ListView에서 호출하는 함수.
	 * getCount와 getItem은 논리적 관계이기에 동시에 재정의하여 사용한다.
	 * </pre>
	 */
	@Override
	public int getCount() {
		// Supply rows are counted ahead of the ArrayAdapter's own items.
		return super.getCount() + this.supplyCount;
	}
		
	/**
	 * <pre>
	 * ListView에서 호출하는 함수.
	 * getCount와 getItem은 논리적 관계이기에 동시에 재정의하여 사용한다.
	 * </pre>
	 */
	@Override
	public T getItem(int position) {
		// Subtracts each adapter's count until the position falls inside one. With supply counts 3
		// and 4, position 5 maps to row 2 of the second adapter, and position 8 maps to base item
		// 1.
		for (TagSupplyAdapter<T> adapter : supplyAdapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.getItem(position);
			} else {
				position -= count;
			}
		}
		
		return super.getItem(position);
	}
	
	public List<T> getBodyItemList(int position) {
		
		// Same position walk as getItem, but any position past the supply rows returns null, as do
		// header and footer rows.
		for (TagSupplyAdapter<T> adapter : supplyAdapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.getBodyItemList(position);
			} else {
				position -= count;
			}
		}
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		return this.rowTypeCount;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The item's current rowType is read on each call, so changing it through updateItem
		// changes the view type the row is recycled under.
		T item = this.getItem(position);
		TagHelper.RowType rowType = item.rowType;
		
		return rowType.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = this.getItem(position);
		TagHelper.RowType rowType = item.rowType;
		
		ViewHolder holder = null;
		// A recycled view without a tag is rebuilt as if new, so a view stored with a null holder
		// is never reused.
		if (convertView == null || (convertView != null && convertView.getTag() == null)) {
			convertView = TagHelper.getConvertView(context, parent, rowType, item);
			
			// Holders for the shared layouts are built here; view ids are looked up once per
			// created view and reused whenever ListView recycles it.
			switch (rowType) {
			case SEPARATOR_WITH_ICON:	// same code block
			case SEPARATOR:	// same code block
				holder = new ViewHolder();
				holder.tagName = (TextView)convertView.findViewById(R.id.tag_list_name_separator);
				break;
			
			case FAVORITE_EXCEPTION:	// same code block
			case POPULAR_EXCEPTION:
			{
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.tag_list_text);
				holder.favoriteRetry = (TextView)convertView.findViewById(R.id.tag_list_retry_button);
				
				RefreshableListHelper.ignoreTouchEvent(convertView);
				break;
			}
			
			case TEXT:
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.tag_list_text);
				break;
			}
			
			switch (rowType) {
			case FAVORITE_EXCEPTION:	// same code block
			case POPULAR_EXCEPTION:
			case SEPARATOR_WITH_ICON:	// same code block
			case SEPARATOR:	// same code block
			case TEXT:
				// already implements view holder.
				break;
				
			default:
				// need to implements view holder.
				holder = getViewHolder(position, convertView, holder, rowType, item);
				break;
			}
			
			convertView.setTag(holder);
		} else {
			// Reuse depends on ListView handing back only views of the same view type, so the
			// cached holder matches rowType.
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Binding runs for both new and recycled views. FAVORITE and POPULAR rows first make sure
		// their child views exist, then let subclasses adjust and fill them.
		switch (rowType) {
		case FAVORITE_EXCEPTION:
		case POPULAR_EXCEPTION:
			setExceptionView(position, holder, item);
			break;
		case FAVORITE:
		case POPULAR:
			inflateItemView(position, holder, item);
			inflatedItemView(position, holder, item);
			setListView(position, holder, item);
			break;
		case SEPARATOR:
		case SEPARATOR_WITH_ICON:
			setSeparatorView(position, holder, item);
			break;
		case TEXT:
			setTextView(position, holder, item);
			break;
		case CONTENT:
			setContentView(position, holder, item);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * getView()에서 기본 뷰홀더가 없는 행 타입의 뷰홀더를 생성하는 템플릿 메쏘드.
	 */
	protected abstract ViewHolder getViewHolder(int position, View convertView, ViewHolder holder, TagHelper.RowType rowType, T item);
	
	/**
	 * 행의 아이템뷰 수가 maxItemSizeInRow 가 될 때까지 아이템뷰를 동적 생성한다.
	 */
	private void inflateItemView(int position, ViewHolder holder, T item) {
		// Tops the group up to maxItemSizeInRow children. The children stay inside the recycled
		// row, so later binds of the same view add nothing. Each child keeps its own holder as its
		// tag for setListView to read.
		int createSize = this.maxItemSizeInRow;
		int count = holder.favoriteViewGroup == null ? 0 : holder.favoriteViewGroup.getChildCount();
		if (createSize > count) {
			while (createSize > count) {
				View listItemView = TagHelper.getListItemView(item, context, null);
				ViewHolder listItemViewHolder = getViewHolderFromInflateItemView(position, listItemView);
				listItemView.setTag(listItemViewHolder);
				holder.favoriteViewGroup.addView(listItemView);
				count = holder.favoriteViewGroup.getChildCount();
			}
		}
	}
	
	/**
	 * Default per-item holder with image and name; subclasses may override it to bind fewer views.
	 */
	protected ViewHolder getViewHolderFromInflateItemView(int position, View listItemView) {
		ViewHolder listItemViewHolder = new ViewHolder();
		listItemViewHolder.tagImage = (ImageView)listItemView.findViewById(R.id.tag_list_item_image);
		listItemViewHolder.tagName = (TextView)listItemView.findViewById(R.id.tag_list_item_name);
		
		return listItemViewHolder;
	}

	/**
	 * Hook called after the row's children exist and before setListView; it does nothing here.
	 */
	protected void inflatedItemView(int position, ViewHolder holder, T item) {
	}
	
	protected abstract void setListView(int position, ViewHolder holder, T item);

	protected abstract void setContentView(int position, ViewHolder holder, T item);

	protected void setExceptionView(int position, ViewHolder holder, T item) {
		// Until setExceptionClickListener is called both listeners are null, so the retry button
		// gets no click listener.
		holder.textView.setText(item.tagName);
		switch (item.rowType) {
		case FAVORITE_EXCEPTION:
			holder.favoriteRetry.setOnClickListener(this.favoriteExceptionClickListener);
			break;
		case POPULAR_EXCEPTION:
			holder.favoriteRetry.setOnClickListener(this.popularExceptionClickListener);
			break;
		}
	}
	
	protected void setSeparatorView(int position, ViewHolder holder, T item) {
		
		// SEPARATOR sets zero padding and no icon explicitly, so the text view shows no icon
		// whatever it held before.
		switch (item.rowType) {
		case SEPARATOR_WITH_ICON:
		{
			int padding = context.getResources().getDimensionPixelSize(R.dimen.tabs_padding_left);
			holder.tagName.setCompoundDrawablePadding(padding);
			holder.tagName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favorite_02, 0, 0, 0);
			break;
		}
		case SEPARATOR:
			holder.tagName.setCompoundDrawablePadding(0);
			holder.tagName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		}
		
		holder.tagName.setText(item.tagName); // common code block.
	}
	
	protected void setTextView(int position, ViewHolder holder, T item) {
		holder.textView.setText(item.tagName);
	}
	
	public void clearFadeInEffect() {
		// Resets the URL set each of the three image listeners keeps.
		if (this.imageLoadListener != null) {
			this.imageLoadListener.clearUrlSet();
		}
		
		if (this.imageLoadListenerTiny != null) {
			this.imageLoadListenerTiny.clearUrlSet();
		}
		
		if (this.imageLoadListenerNormal != null) {
			this.imageLoadListenerNormal.clearUrlSet();
		}
	}
	
	/**
	 * Supplies an optional header row, a run of body rows and an optional footer row, where null
	 * means absent. Every body row returns the same bodyItem; what differs per row is the slice of
	 * bodyItemList given by getBodyItemList.
	 */
	public static final class TagSupplyAdapter<T extends Tag> {
		final T headerItem;
		final T bodyItem;
		final T footerItem;
		final List<T> bodyItemList;
		final int maxBodyItemSize;
		
		/**
		 * Cached row count, set only by notifyDataSetChanged; it must be recomputed after
		 * bodyItemList changes.
		 */
		int itemCount;
		
		public TagSupplyAdapter(T headerItem, T bodyItem, T footerItem, List<T> bodyItemList, int maxBodyItemSize) {
			this.headerItem = headerItem;
			this.bodyItem = bodyItem;
			this.footerItem = footerItem;
			this.bodyItemList = bodyItemList;
			this.maxBodyItemSize = maxBodyItemSize;
			this.itemCount = 0;
			
			notifyDataSetChanged();
		}
		
		public T getItem(int position) {
			// When present, the header is position 0 and the footer is the last counted row; every
			// other position yields bodyItem. Positions greater than getCount return null.
			return getCount() < position ? null : isHeaderPosition(position) ? this.headerItem : (isFooterPosition(position) ? this.footerItem : this.bodyItem);
		}
		
		public List<T> getItemList() {
			List<T> list = new ArrayList<T>();
			if (headerItem != null) {
				list.add(headerItem); 
			}
			if (bodyItem != null) {
				list.add(bodyItem); 
			}
			if (footerItem != null) {
				list.add(footerItem); 
			}
			
			return list;
		}
		
		public List<T> getBodyItemList(int position) {
			if (isHeaderPosition(position) || isFooterPosition(position)) {
				return null;
			}
			// The header shifts body rows down by one. Example: with a header, maxBodyItemSize 10
			// and 23 entries, position 3 gives pos 2 and the slice 20 to 23, three entries. With
			// maxBodyItemSize 0 the slice is always empty.
			int pos = position;
			if (headerItem != null) {
				pos--;
			}
			int listSize = this.bodyItemList.size();
			int startPos = (pos == 0 ? 0 : pos * this.maxBodyItemSize);
			int endPos = (startPos + this.maxBodyItemSize < listSize ? startPos + this.maxBodyItemSize : listSize);
			// subList returns a view backed by bodyItemList, not a copy.
			return this.bodyItemList.subList(startPos, endPos);
		}

		/**
		 * Mutates the shared item in place and does not recount rows; the owning TagAdapter must
		 * be notified to redraw. An absent item is skipped.
		 */
		public void updateItem(TagHelper.SupplyType supplyType, TagHelper.RowType rowType, String tagName) {
			T updateItem = null;
			switch (supplyType) {
			case HEADER:
				updateItem = headerItem;
				break;
				
			case BODY:
				updateItem = bodyItem;
				break;
				
			case FOOTER:
				updateItem = footerItem;
				break;
			}
			
			if (updateItem != null) {
				updateItem.rowType = rowType;
				updateItem.tagName = tagName;
			}
		}
		
		public int getCount() {
			return itemCount;
		}
		
		public void notifyDataSetChanged() {
			int count = 0;
			// Body rows equal the list size divided by maxBodyItemSize, rounded up, with at least
			// one even for an empty list. Example: 23 entries at 10 per row give 2 + 1 = 3 body
			// rows, or 5 with a header and footer. With no positive size, a non-null bodyItem
			// alone counts as one row.
			if (this.maxBodyItemSize > 0) {
				int listSize = this.bodyItemList.size();
				if (listSize <= this.maxBodyItemSize) {
					count = 1;
				} else {
					count = listSize / this.maxBodyItemSize;
					int remainderCount = listSize % this.maxBodyItemSize;
					if (remainderCount > 0) {
						count++;
					}
				}
			} else {
				if (bodyItem != null) {
					count++;
				}
			}
			
			if (headerItem != null) {
				count++;
			}
			if (footerItem != null) {
				count++;
			}
			
			this.itemCount = count;
		}

		private boolean isHeaderPosition(int position) {
			return headerItem != null && position == 0;
		}
		
		private boolean isFooterPosition(int position) {
			// Compares against the cached count, so a stale itemCount moves the footer.
			return footerItem != null && position + 1 == getCount();
		}
	}
	
	/**
	 * Fields are filled per row type; any one holder uses only a few of them.
	 */
	protected final static class ViewHolder {
		ViewGroup homeItemLayout;
		ViewGroup homeThumbnailLayout;
		ImageViewEx[] homeThumbnailImages = new ImageViewEx[TAGHOME_THUMBNAIL_LIST_SIZE];
		ImageView tagImage;
		TextView homeTaggedCount;
		ViewGroup favoriteViewGroup;
		TextView tagName;
		TextView textView;
		TextView favoriteRetry;
	}

}
