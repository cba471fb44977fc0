/*
 * Lays out a flat list of tags as rows of two text cells and tracks which tags are selected. The
 * row at position p binds the tags at indices 2p and 2p+1. Every visible cell carries its Tag as
 * the view tag and shares one click listener. A click sends a stat event for user-input or
 * frequent tag types and lets the OnTagListener update selectedTagList and decide the check icon.
 * It then calls notifyDataSetChanged, so every row re-reads the selection from that list.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.TagSelectActivity;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class TagTextAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<Tag> tagList;
	private final TagSelectActivity.TagType tagType;
	private final TagSelectActivity.OnTagListener onTagListener;
	private final List<Tag> selectedTagList = new ArrayList<Tag>();
	
	public static final int TEXT_ITEMS_PER_ROW = 2;
	private String areaCode = null;

	public TagTextAdapter(Context context, List<Tag> tagList, TagSelectActivity.TagType tagType, TagSelectActivity.OnTagListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.tagList = tagList;
		this.tagType = tagType;
		this.onTagListener = listener;
	}
	
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * Returns the same list that the adapter reads and the click listener passes out, not a copy.
	 */
	public List<Tag> getSelectedTagList() {
		return selectedTagList;
	}
	
	@Override
	public int getCount() {
		// Rows needed at two tags each, rounded up: 5 tags give 2 + 1 = 3 rows, and 0 tags give 0.
		return (tagList.size() / TEXT_ITEMS_PER_ROW) + (tagList.size() % TEXT_ITEMS_PER_ROW > 0 ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return this.tagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjViewHolder holder = new ObjViewHolder();

		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.tag_text_item, parent, false);
			holder.itemHolderList[0] = getItemHolder(convertView.findViewById(R.id.tag_text_layout_1));
			holder.itemHolderList[1] = getItemHolder(convertView.findViewById(R.id.tag_text_layout_2));

			convertView.setTag(holder);
		} else {
			holder = (ObjViewHolder) convertView.getTag();
		}

		int tagItemSize = this.tagList.size();

		for (int i = 0; i < TEXT_ITEMS_PER_ROW; i++) {
			// Row 2 covers tags 4 and 5. In the last row of an odd-sized list, the missing cell is
			// made INVISIBLE, which keeps its space in the row layout.
			int currentPositionOfItem = position * TEXT_ITEMS_PER_ROW + i;
			
			if (currentPositionOfItem < tagItemSize) {
				final Tag data = tagList.get(currentPositionOfItem);
				holder.itemHolderList[i].parentView.setTag(data);
				holder.itemHolderList[i].parentView.setOnClickListener(onClickListener);

				holder.itemHolderList[i].tagName.setText(data.tagName);

				// The check icon state is recomputed on every bind from selectedTagList.contains.
				final boolean showCheckBox = this.selectedTagList.contains(data);
				holder.itemHolderList[i].selectIcon.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

				holder.itemHolderList[i].parentView.setVisibility(View.VISIBLE);
			} else {
				 holder.itemHolderList[i].parentView.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	private ItemHolder getItemHolder(View parentView) {
		ItemHolder itemHolder = new ItemHolder();
		itemHolder.parentView = parentView;
		itemHolder.tagName = (TextView) parentView.findViewById(R.id.tag_text);
		itemHolder.selectIcon = (ImageView) parentView.findViewById(R.id.tag_sel_btn);
		return itemHolder;
	}

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//Nstat
			if (tagType == TagSelectActivity.TagType.USER_INPUT_TAG) {
				NStatHelper.sendEvent(areaCode, "texttags");
			} else if (tagType == TagSelectActivity.TagType.FREQ_TAG) {
				NStatHelper.sendEvent(areaCode, "favoritetags");
			}
			
			Tag data = (Tag) v.getTag();
			// The listener gets the live selection list to change and returns whether the check
			// icon should show; notifyDataSetChanged then rebinds all rows from that list.
			boolean showCheckBox = onTagListener.onTagClicked(selectedTagList, data);
			ImageView selectIcon = (ImageView) v.findViewById(R.id.tag_sel_btn);
			selectIcon.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
		}
	};

	
	private static final class ObjViewHolder {

		ItemHolder[] itemHolderList = new ItemHolder[TEXT_ITEMS_PER_ROW];
	}

	private static final class ItemHolder {

		View parentView;
		TextView tagName;
		ImageView selectIcon;
	}
}
