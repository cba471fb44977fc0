/*
 * Feeds a list or grid of shape thumbnails copied from the fixed
 * ShapeCropThumbProperties.THUMB_ITEMS array and tracks one selected position. setSelectedIndex
 * stores the position and triggers a redraw. getView then draws that position with its pressed
 * image and a visible indicator, and every other position with its normal image.
 */
package jp.quatenex.pick.android.camera.crop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropThumbItem;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropThumbProperties;

public class ShapeCropThumbAdapter extends BaseAdapter {

	/**
	 * Filled once in the constructor, so the count and order of thumbnails match THUMB_ITEMS.
	 */
	private ArrayList<ShapeCropThumbItem> itemList = new ArrayList<ShapeCropThumbItem>();

	/**
	 * Starts at 0, so the first thumbnail shows as selected until told otherwise. No range check
	 * is made, and getSelectedItemName throws if the index lies outside the list.
	 */
	private int selectedIndex = 0;

	public ShapeCropThumbAdapter(Context context) {
		itemList.clear();
		itemList.addAll(Arrays.asList(ShapeCropThumbProperties.THUMB_ITEMS));
	}

	public void setSelectedIndex(int selectedIndexParam) {
		this.selectedIndex = selectedIndexParam;
		notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedItemName() {
		ShapeCropThumbItem item = itemList.get(selectedIndex);
		return item.name;
	}

	public String getItemName(int position) {
		ShapeCropThumbItem item = itemList.get(position);
		return item.name;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A fresh cell is inflated only when no recycled view is offered. Its two image views are
		// cached in a ViewHolder stored as the view's tag, so later reuse skips the lookups.
		if (convertView == null) {
			// #1. make cell
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_shape_crop_thumb_item, null);
			// #2. make holder
			holder = new ViewHolder();
			holder.thumbImage = (ImageView) convertView.findViewById(R.id.shape_crop_thumb_image);
			holder.thumbIndicator = (ImageView) convertView.findViewById(R.id.shape_crop_thumb_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShapeCropThumbItem item = itemList.get(position);
		int resourceId = 0;
		if (position == selectedIndex) {
			resourceId = item.pressedImgResourceId;
		} else {
			resourceId = item.normalImgResourceId;
		}

		// #3. insert icon to pic image
		holder.thumbImage.setImageResource(resourceId);
		// The item name travels with the image view as its tag, so code holding only the view can
		// recover which shape it shows.
		holder.thumbImage.setTag(item.name);
		// #4. insert check bg to pic and indicator image
		holder.thumbIndicator.setVisibility((position == selectedIndex) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		public ImageView thumbImage;
		public ImageView thumbIndicator;
	}
}
