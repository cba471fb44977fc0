/*
 * Builds the rows of a list that shows text-stamp history as a grid. The constructor sizes the
 * columns from the screen width, then groups history names into rows of that many names, with a
 * null entry first that stands for the section header. getView builds a header view for position 0
 * and a row of image cells for every other position, and each filled cell loads its bitmap
 * asynchronously by name. The folding state of the single section, looked up under key 101 in the
 * section map, cuts the grid to its first row and shows a fade-out image over the rows.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyTextStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class TextStampHistoryAdapter extends BaseAdapter {

	/**
	 * View types returned by getItemViewType: position 0 is always the separator, and every other
	 * position is a stamp row.
	 */
	private static final int TYPE_SEPARATOR = 0;
	private static final int TYPE_MYSTAMP = 1;

	public static final String MY_STAMP_NAME = "My Stamps";

	private final Activity activity;
	private int itemWidth;
	private int itemPadding;
	private int columnsNum;
	private final Map<Long, GenericSectionMeta> genericSectionMap;
	private final View.OnLongClickListener longClickListener;
	private int separatorPaddingBottom;

	/**
	 * Every ImageView passed through setHolder is added here; since this is a set, recycled rows
	 * add no duplicates, and nothing in this class removes entries.
	 */
	public HashSet<ImageView> imageViewSet   = new HashSet<ImageView>();
	/**
	 * Row model: index 0 is null for the separator and each later entry holds up to columnsNum
	 * names; the list stays empty when the history list was empty.
	 */
	public ArrayList<ArrayList<String>> itemList;

	/**
	 * Per-row cache of the cell image views and the name each cell currently shows; uriArray is
	 * what the async load callback compares against.
	 */
	public class MyStampViewHolder {
		public String[] uriArray;
		public ImageView[] imgIconArray;
	}

	public class FontViewHolder {
		public TextView fontTextView;
		public String fontName;
	}

	public TextStampHistoryAdapter(Activity activity, List<TextHistory> myStampHistoryList, Map<Long, GenericSectionMeta> genericSectionMap, FontListHelper fontListHelper, View.OnLongClickListener longClickListner) {
		super();

		this.activity = activity;
		this.genericSectionMap = genericSectionMap;
		this.longClickListener = longClickListner;
		initNumColumns(activity);

		makeOverallList(myStampHistoryList, fontListHelper);
	}

	/**
	 * Derives columnsNum from the display width divided by the nominal grid_item_width, then
	 * widens itemWidth to share the space left after the inner gaps and outer margins. Example:
	 * width 720, nominal width 160, interval 10 and margin 20 give 4 columns, gaps of 3*10+2*20 =
	 * 70, and itemWidth (720-70)/4 = 162 by integer division, with itemPadding 5. The asserts
	 * require all three dimensions to be non-zero.
	 */
	private void initNumColumns(Activity activity) {

		int availableSpace;

		itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_width);
		AssertException.assertTrue(itemWidth != 0);

		int itemInterval = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_interval);
		AssertException.assertTrue(itemInterval != 0);

		int leftRightMargin = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_left_right_margin);
		AssertException.assertTrue(leftRightMargin != 0);

		Display display = activity.getWindowManager().getDefaultDisplay();
		availableSpace = display.getWidth();
		columnsNum = availableSpace / itemWidth;
		// Each cell gets half the interval as its margin on each side, so two neighbouring cells
		// are one full interval apart.
		itemPadding = itemInterval / 2;

		int columnsWidth = (columnsNum - 1) * itemInterval + 2 * leftRightMargin;
		itemWidth = (availableSpace - columnsWidth) / columnsNum;

		Resources res = activity.getResources();
		separatorPaddingBottom = res.getDimensionPixelSize(R.dimen.grid_separator_bottom_padding);
	}

	/**
	 * Rebuilds itemList from scratch. USER and SYSTEM font entries are kept only when the font
	 * helper still reports their font, and any other font type is always kept. When the section is
	 * unfolded, names are cut into full rows of columnsNum and the leftover partial row is
	 * appended after the loop; when it is folded, the loop breaks at the first full row, so only
	 * one row appears. Example with 3 columns, unfolded, and 7 kept names: rows of 3, 3 and 1.
	 */
	public void makeOverallList(List<TextHistory> myStampHistoryList, FontListHelper fontListHelper) {
		itemList = new ArrayList<ArrayList<String>>();

		// Empty history adds no separator either, so getCount returns 0; history whose names are
		// all dropped still yields the lone separator row.
		if (myStampHistoryList.isEmpty()) {
			return;
		}

		// first row is the section separator
		itemList.add(null);

		ArrayList<String> oneRowList = new ArrayList<String>();
		boolean isFolded = isFoldedItem(101L);

		for (TextHistory object : myStampHistoryList) {
			if (object.fontType == FontType.USER ) {
				if (fontListHelper.isMyFontContains(object.fontId, object.fontFormat)) {
					oneRowList.add(object.name);
				}
			} else if (object.fontType == FontType.SYSTEM) {
				if (fontListHelper.isSystemFontContains(object.fontId)) {
					oneRowList.add(object.name);
				}
			} else {
				oneRowList.add(object.name);
			}

			// Only an exactly full row is flushed inside the loop; a row that is still filling
			// carries over to the next item.
			if (oneRowList.size() != columnsNum) {
				continue;
			}

			if (isFolded == false) {
				addRowList(oneRowList);
				oneRowList = new ArrayList<String>();
			} else {
				break;
			}
		}
		// Appends the last partial row, or the single row when folded; addRowList skips it when it
		// is empty.
		addRowList(oneRowList);
	}

	private void addRowList(ArrayList<String> rowList) {
		if (!rowList.isEmpty()) {
			itemList.add(rowList);
		}
	}

	/**
	 * Rows are not selectable as list items; interaction goes through the cells' long-click
	 * listener and the separator's popup button.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_SEPARATOR : TYPE_MYSTAMP;
	}

	@Override
	public final int getCount() {
		return itemList.size();
	}

	@Override
	public final Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewGroup view = (ViewGroup)convertView;

		int typeId = getItemViewType(position);

		return typeId == TYPE_SEPARATOR ? getSeparatorView(position, view) : getMyStampView(position, view);
	}

	private ViewGroup getMyStampView(int position, ViewGroup view) {
		ArrayList<String> rowList = itemList.get(position);

		MyStampViewHolder holder;
		View fadeOutView;
		// A new row is inflated when there is no recycled view or holder. It gets exactly
		// columnsNum square cells of itemWidth, so a holder only matches the column count it was
		// built with.
		if (view == null || view.getTag() == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_layout, null);
			ViewGroup itemLayout = (ViewGroup)view.findViewById(R.id.camera_grid_row_item_layout);

			holder = new MyStampViewHolder();
			holder.imgIconArray = new ImageView[columnsNum];
			holder.uriArray = new String[columnsNum];

			for (int i = 0; i < columnsNum; i++) {
				View itemView = inflater.inflate(R.layout.camera_grid_item_layout, null);

				itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
				itemLayout.addView(itemView);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
				params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
                params.width = itemWidth;
                params.height = itemWidth;
				itemView.setLayoutParams(params);

				holder.imgIconArray[i] = (ImageView) itemView.findViewById(R.id.stamp_item_image);

				itemView.setVisibility(View.VISIBLE);
			}
			// The fade-out image is sized to one cell height so that it covers a single row.
			fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fadeOutView.getLayoutParams();
			lp.height = itemWidth;
			fadeOutView.setLayoutParams(lp);

			view.setTag(holder);
		} else {
			holder = (MyStampViewHolder) view.getTag();
			fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
			// The recycled row's old bitmaps are released before setHolder loads the new names.
			ImageCacheHelper.releaseBitmapInArray(holder.imgIconArray);
		}

		setHolder(holder, rowList);

		// Visible only while the section is folded; the section key 101 is stored under
		// section_position_tag.
		fadeOutView.setVisibility(isFoldedItem(101L) ? View.VISIBLE : View.GONE);
		fadeOutView.setTag(R.id.section_position_tag, Long.valueOf(101L));

		return view;
	}


	private ViewGroup getSeparatorView(int position, ViewGroup view) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup) inflater.inflate(R.layout.camera_grid_separator, null);
		}

		TextView separatorText = (TextView) view.findViewById(R.id.separator_title_text);
		separatorText.setText(MY_STAMP_NAME);
		// The section key becomes the view tag and is then passed to SectionPopupHelper together
		// with the folded flag and its inverse.
		view.setTag(Long.valueOf(101L));

		boolean folded = isFoldedItem(101L);
		view.setPadding(0, 0, 0, separatorPaddingBottom);
		SectionPopupHelper.setPopupButton(view.getTag(), view, folded, !folded);

		return view;
	}

	/**
	 * Returns false when there is no section map or no entry for the key, so a missing entry
	 * counts as unfolded.
	 */
	private boolean isFoldedItem(long sectionId){
		boolean isFolded = false;
		if(genericSectionMap != null) {
			GenericSectionMeta data = genericSectionMap.get(sectionId);
			if(data != null){
				isFolded = data.folded;
			}
		}
		return isFolded;
	}


	private void setHolder(final MyStampViewHolder holder, ArrayList<String> rowList) {
		// Cells beyond rowList.size() are cleared; only the filled cells get an image.
		for (int i = 0; i < columnsNum; i++) {
			imageViewSet.add(holder.imgIconArray[i]);
			holder.uriArray[i] = i < rowList.size() ? rowList.get(i) : null;
			// Both the null left by a short row and a blank name clear the cell and turn off its
			// long-click.
			if (StringUtils.isNotBlank(holder.uriArray[i]) ) {
				loadMyTextStampBitmap(holder,i);
			} else {
				holder.imgIconArray[i].setImageDrawable(null);
				holder.imgIconArray[i].setTag(R.id.safe_bitmap_tag, null);
				holder.imgIconArray[i].setLongClickable(false);
				holder.imgIconArray[i].setOnLongClickListener(null);
			}
		}
	}


	/**
	 * Captures the requested name so the callback can tell whether the cell was recycled for
	 * another name while the load ran. Only a cell that still matches gets the bitmap, the
	 * SafeBitmap under safe_bitmap_tag, and the long-click listener. A null bitmap leaves the cell
	 * unchanged.
	 */
	private void loadMyTextStampBitmap(final MyStampViewHolder holder, final int index) {
		final String requestedUri = holder.uriArray[index];
		MyTextStampHelper.getBitmapAsync(activity, requestedUri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null && requestedUri.equals(holder.uriArray[index])) {
					holder.imgIconArray[index].setImageBitmap(myStampBitmap.getBitmap());
					holder.imgIconArray[index].setTag(R.id.safe_bitmap_tag, myStampBitmap);
					holder.imgIconArray[index].setLongClickable(true);
					holder.imgIconArray[index].setOnLongClickListener(longClickListener);
				} else if (myStampBitmap != null) {
					// The cell shows another name by now, so this bitmap is released unused.
					myStampBitmap.release();
				}
			}

			@Override
			public boolean isShowingProgress() {
				// No progress indicator is requested for these loads.
				return false;
			}
		});
	}


}
