/*
 * Shows a flat list of colors as a grid of image buttons, where each adapter row is one inflated
 * layout holding a fixed set of button ids. The picker type decides the layout, the button ids and
 * so the column count: seven columns for the palette and four for the HSV history. getView reuses
 * a recycled row only when it was built with the current layout, and setHolder maps each button to
 * list index row × columns + column. Clicks are not handled here: each button's tag carries its
 * color, and the shared listener reads it.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.camera.R;

/**
 * このクラスを再利用する場合は以下のメンバの修正をお願いします
 * ・getLayoutId
 * ・getItemIdArray
 * ・setHolder
 */
public class ColorPickerAdapter extends BaseAdapter {
	/**
	 * A color value of 1 in the list is treated as the natural color: it gets the picker
	 * background instead of a plain fill.
	 */
	public static final int NATURAL_COLOR = 1;
	public static final int PALETTE_NATURAL_COLOR_INDEX = -1;
	private static final int MAX_HSV_COLOR_HISTORY_ROW = 2;

    // Constructor arguments
    private ArrayList<Integer> colorList = new ArrayList<Integer>();
    private TextColorController.ColorPickerType type;
    private int topPadding;
    private OnClickListener itemClickListener;

    // Instance fields
    private int layoutId;
    private int[] itemIdArray;
    private int columnsNum;
    /**
     * Flat index into colorList, so it covers every button across all rows; -1 marks the natural
     * color as the selection.
     */
    private int selectedIndex = PALETTE_NATURAL_COLOR_INDEX;

    public ColorPickerAdapter(ArrayList<Integer> list, TextColorController.ColorPickerType type, int topPadding, OnClickListener itemClickListener) {
        this.colorList = list;
        this.type = type;
        this.topPadding = topPadding;
        this.itemClickListener = itemClickListener;
        init();
    }

    private void init() {
        // These three values must be recomputed together, because columnsNum comes from the id
        // array and both depend on type.
        layoutId = getLayoutId();
        itemIdArray = getItemIdArray();
        columnsNum = itemIdArray.length;
    }

    private int getLayoutId() {
        return type.isPaletteType() ? R.layout.camera_image_deco_palette_color_item : R.layout.camera_image_deco_hsv_color_picker_history_item;
    }

    private int[] getItemIdArray() {
        int[] itemIdArray;
        if (type.isPaletteType()) {
            itemIdArray = new int[] {R.id.palette_item_1, R.id.palette_item_2, R.id.palette_item_3, R.id.palette_item_4, R.id.palette_item_5, R.id.palette_item_6, R.id.palette_item_7};
        } else {
            itemIdArray = new int[] {R.id.hsv_history_item_1, R.id.hsv_history_item_2, R.id.hsv_history_item_3, R.id.hsv_history_item_4};
        }
        return itemIdArray;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setColorPickerType(TextColorController.ColorPickerType type) {
        // A repeated call with the same type skips the recomputation. Rows built for the old
        // layout are re-inflated by the layoutId check in getView.
        if (this.type != type) {
            this.type = type;
            init();
        }
    }

    public void setColorList(ArrayList<Integer> list) {
        this.colorList = list;
    }

	@Override
	public int getCount() {
	    int count;
	    // History mode always shows two rows, even when the list is shorter. Short rows get blank,
	    // disabled buttons.
	    if (!type.isPaletteType()) {
	        count = MAX_HSV_COLOR_HISTORY_ROW;
	    } else {
	        // This rounds up, for example 10 colors over 7 columns gives 1 row plus 1 for the
	        // remainder of 3, so 2 rows. An empty list gives 0.
	        count = colorList.size() / columnsNum;
            final int mod = colorList.size() % columnsNum;
            if (mod > 0) {
                count += 1;
            }
	    }
	    return count;
	}

	@Override
	public Object getItem(int position) {
	    // Rows are not backed by item objects; the selected color travels in each button's tag
	    // instead.
	    return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row is rebuilt when it was inflated for the other picker type, since its
		// buttons would not match the current ids or column count.
		if (convertView == null || ((ViewHolder) convertView.getTag()).layoutId != layoutId) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.layoutId = layoutId;
			holder.imageBtn = new ImageButton[columnsNum];
	        for (int i = 0; i < columnsNum; i++) {
                holder.imageBtn[i] = (ImageButton) convertView.findViewById(itemIdArray[i]);
	        }
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setHolder(position, holder);
		// Only rows after the first get the top gap, so the grid starts flush with its container.
		if (position == 0) {
		    convertView.setPadding(0, 0, 0, 0);
		} else {
		    convertView.setPadding(0, topPadding, 0, 0);
		}

		return convertView;
	}

	private void setHolder(final int position, final ViewHolder holder) {
        final int size = holder.imageBtn.length;
        for (int i = 0; i < size; i++) {
            // set button image
            setButtonImageResource(holder.imageBtn[i]);

            // For example, palette row 1 and button 2 give 1 × 7 + 2 = 9.
            final int arrayIndex = position * size + i;

            // set color
            if (colorList.size() > arrayIndex) {
                final int color = colorList.get(arrayIndex);
                holder.imageBtn[i].setTag(color);
                holder.imageBtn[i].setEnabled(true);
                holder.imageBtn[i].setOnClickListener(itemClickListener);
                // This compares against the flat index, so exactly one button in the whole grid
                // can show as selected.
                holder.imageBtn[i].setSelected(selectedIndex == arrayIndex);
                if (type.isPaletteType()) {
                    setPalleteTypeImageResource(holder.imageBtn[i], color);
                } else {
                    holder.imageBtn[i].setBackgroundColor(color);
                }
            } else {
                // Buttons past the end of the list are cleared fully, so a recycled row keeps no
                // stale color, selection or listener.
                holder.imageBtn[i].setBackgroundColor(Color.TRANSPARENT);
                holder.imageBtn[i].setEnabled(false);
                holder.imageBtn[i].setSelected(false);
                holder.imageBtn[i].setOnClickListener(null);
            }
        }
	}

    private void setPalleteTypeImageResource(ImageButton imageBtn, final int color) {
        if(color == Color.TRANSPARENT) {
            imageBtn.setImageResource(type.isPaletteType() ? R.drawable.camera_selector_deco_text_palette_color_btn : R.drawable.camera_selector_deco_text_hsv_color_history_btn);
            imageBtn.setBackgroundResource(R.drawable.camera_text_color_nonbtn);
        } else if (color == NATURAL_COLOR) { // palette type only
            imageBtn.setBackgroundResource(R.drawable.camera_text_color_pickerbtn);
            // The selected index -1 matches no list position, so without this the natural-color
            // button would never appear selected.
            if (selectedIndex == PALETTE_NATURAL_COLOR_INDEX) { // initial image color is NATURAL_COLOR
                imageBtn.setSelected(true);
            }
        } else {
            imageBtn.setBackgroundColor(color);
        }
    }

    /**
     * The selector drawable depends on both the palette/history choice and the fill/stroke choice,
     * giving four possible images.
     */
    private void setButtonImageResource(ImageButton imageBtn) {
        // set button image
        if (type.isPaletteType()) {
            final int resId;
            if (type.isFillType()) {
                resId = R.drawable.camera_selector_deco_text_palette_color_btn;
            } else {
                resId = R.drawable.camera_selector_deco_text_palette_stroke_color_btn;
            }
            imageBtn.setImageResource(resId);
        } else {
            imageBtn.setImageResource(type.isFillType() ? R.drawable.camera_selector_deco_text_hsv_color_history_btn : R.drawable.camera_selector_deco_text_hsv_stroke_color_history_btn);
        }
    }


	/**
	 * Caches a row's buttons together with the layout they came from, which getView checks before
	 * reusing a row.
	 */
	class ViewHolder {
	    public ImageButton[] imageBtn;
	    public int layoutId;
	}
}
