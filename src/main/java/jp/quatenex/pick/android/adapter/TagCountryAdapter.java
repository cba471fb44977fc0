/*
 * Specializes the tag list for country tags. FAVORITE and POPULAR rows are built from the
 * tagcountry_list_layout group and show country images, with names only in POPULAR rows. CONTENT
 * rows show a flag and a name. Row children are spaced with the base padding, a bottom margin
 * follows the last FAVORITE row, and each visible child is bound to a slice of supply body items.
 * Tapping a child's image area records an event, matches the tag by name in the adapter's country
 * list and opens TagFrameFragmentActivity with it.
 */
package jp.quatenex.pick.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.nstat.NStatHelper;

/**
 * 나만의 태그 - 나라 태그
 */
@SuppressLint("ViewConstructor")
public class TagCountryAdapter extends TagAdapter<TagCountry> {
	
	/**
	 * Upper bound returned by getCountryLimitSize.
	 */
	private static final int MAX_COUNTRY_SIZE = 20;
	private final String nclickAreaCode;
	/**
	 * Same list the ArrayAdapter holds; the click listener searches it by name.
	 */
	private final List<TagCountry> tagCountryList;

	public TagCountryAdapter(Context context, int groupId, List<TagCountry> tagCountryList, final int taglistMargin, final int tagListItemWidth, int itemSizeInRow, String nclickAreaCode) {
		super(context, groupId, tagCountryList, taglistMargin, tagListItemWidth, itemSizeInRow);
		this.tagCountryList = tagCountryList;
		this.nclickAreaCode = nclickAreaCode;
	}
	
	public int getCountryLimitSize() {
		// Two rows' worth of items, capped. Example: 5 per row gives 10, while 12 per row gives
		// 24, capped to 20.
		int rowCount = this.maxItemSizeInRow * 2;
		return rowCount >= MAX_COUNTRY_SIZE ? MAX_COUNTRY_SIZE : rowCount;
	}

	@Override
	protected ViewHolder getViewHolder(int position, View convertView, ViewHolder holder, TagHelper.RowType rowType, TagCountry item) {
		
		// Row types other than these return the passed holder unchanged.
		switch (rowType) {
		case FAVORITE: // same code block.
		case POPULAR:
		{
			holder = new ViewHolder();
			holder.favoriteViewGroup = (ViewGroup)convertView.findViewById(R.id.tagcountry_list_layout);
			
			RefreshableListHelper.ignoreTouchEvent(convertView);
			break;
		}
		
		case CONTENT:
		{
			holder = new ViewHolder();
			holder.tagImage = (ImageView)convertView.findViewById(R.id.country_flag);
			holder.tagName = (TextView)convertView.findViewById(R.id.country_name);
			break;
		}
		}
		
		return holder;
	}

	@Override
	protected ViewHolder getViewHolderFromInflateItemView(int position, View listItemView) {
		// Resolves through the base getItem, so supply rows are found. POPULAR children get an
		// image and a name, and all others only the image, which matches setListItemView setting
		// names only for POPULAR.
		TagCountry tagCountry = super.getItem(position);
		if (tagCountry.rowType == TagHelper.RowType.POPULAR) {
			return super.getViewHolderFromInflateItemView(position, listItemView);
		}

		ViewHolder listItemViewHolder = new ViewHolder();
		listItemViewHolder.tagImage = (ImageView)listItemView.findViewById(R.id.tag_list_item_image);
		return listItemViewHolder;
	}

	@Override
	protected void inflatedItemView(int position, ViewHolder holder, TagCountry item) {
		int bottomMargin = getListItemBottomMargin(position, item);
		int listItemPadding = getListItemPadding();
		
		int count = holder.favoriteViewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View tagListItemView = holder.favoriteViewGroup.getChildAt(i);
			int seq = i + 1;
			// The last column, where seq equals maxItemSizeInRow, gets no right gap, so the row
			// ends flush.
			if (seq != this.maxItemSizeInRow) {
				tagListItemView.setPadding(0, 0, listItemPadding, bottomMargin);
			} else {
				tagListItemView.setPadding(0, 0, 0, bottomMargin);
			}
		}
	}
	
	private int getListItemBottomMargin(int position, TagCountry item) {
		int bottomMargin = 0;
		// Only a FAVORITE row followed by a row of another type gets the margin, which separates
		// the last FAVORITE row from what follows; the final row of the list gets none.
		if (item.rowType == TagHelper.RowType.FAVORITE && position + 1 < getCount()) {
			TagCountry nextItem = getItem(position + 1);
			if (nextItem.rowType != item.rowType) {
				bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.tagcountry_list_view_bottom_margin);
			}
		}
		
		return bottomMargin;
	}

	@Override
	protected void setListView(int position, ViewHolder holder, TagCountry item) {

		List<TagCountry> tagList = super.getBodyItemList(position);
		
		int listSize = tagList == null ? 0 : tagList.size();
		
		int count = holder.favoriteViewGroup.getChildCount();
		// A null or empty slice hides every child with GONE, collapsing the row's contents.
		if (listSize == 0) {
			for (int i = 0; i < count; i++) {
				View tagListItemView = holder.favoriteViewGroup.getChildAt(i);
				tagListItemView.setVisibility(View.GONE);
			}
		} else {
			for (int i = 0; i < count; i++) {
				View tagListItemView = holder.favoriteViewGroup.getChildAt(i);
				int seq = i + 1;
				// Children past the end of the slice become INVISIBLE and keep their space, so
				// columns stay aligned. With a slice of 3 in a 5-wide row, children 3 and 4 are
				// hidden.
				if (listSize < seq) {
					tagListItemView.setVisibility(View.INVISIBLE);
				} else {
					tagListItemView.setVisibility(View.VISIBLE);

					ViewHolder tagListItemHolder = (ViewHolder)tagListItemView.getTag();
					Tag tagInfo = (Tag)tagList.get(i);
					setListItemView(tagListItemView, tagListItemHolder, item.rowType, tagInfo);
				}
			}
		}
	}

	private void setListItemView(View tagListItemView, ViewHolder holder, TagHelper.RowType rowType, Tag item) {
		// Each child loads recommendedImageUrl with the normal-size fallback listener, and each
		// bind replaces the click listener with a fresh one.
		ImageFactory.loadImageSmall(this.groupId, item.recommendedImageUrl, holder.tagImage, this.imageLoadListenerNormal);
		if (rowType == TagHelper.RowType.POPULAR) {
			holder.tagName.setText(item.tagName);
		}
		View imageAreaClickableView = tagListItemView.findViewById(R.id.tag_list_item_image_clickable);
		imageAreaClickableView.setOnClickListener(new ListItemOnClickListener(item));
	}

	@Override
	protected void setContentView(int position, ViewHolder holder, TagCountry item) {
		// CONTENT rows use the android thumbnail URL with the tiny fallback listener.
		ImageFactory.loadImageSmall(this.groupId, item.thumbnailAndroidUrl, holder.tagImage, this.imageLoadListenerTiny);
		holder.tagName.setText(item.tagName);
	}

	private final class ListItemOnClickListener implements View.OnClickListener {
		Tag tag;

		private ListItemOnClickListener(Tag tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			// The event is sent with the label "favorite" for taps from any row type.
			NStatHelper.sendEvent(nclickAreaCode, "favorite");
			if (tagCountryList != null) {
				Iterator<TagCountry> iter = tagCountryList.iterator();
				while (iter.hasNext()) {
					TagCountry tmpCountry = iter.next();
					// The tapped tag is swapped for the list entry with the same name, the last
					// one if several match. That entry's recommendedImageSmallUrl is then
					// overwritten with its thumbnailAndroidUrl, which changes the shared list
					// item. The swap stays in this listener for later taps.
					if (tag.tagName.equals(tmpCountry.tagName)) {
						tag = tmpCountry;
						tag.recommendedImageSmallUrl = tmpCountry.thumbnailAndroidUrl;
					}
				}
			}
			TagFrameFragmentActivity.startActivity(context, tag);
		}
	}
}
