/*
 * Backs an adapter view of color swatches. Each cell fills its swatch with the color at its
 * position and stores that color as the swatch's tag. Its background is marked selected when the
 * position equals selectedIndex.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.pick.camera.R;

public class ColorAdapter extends BaseAdapter {
    private ArrayList<Integer> colorList = new ArrayList<Integer>();
    /**
     * Starts at 0, so the first swatch is selected; a new index shows only once cells are bound
     * again.
     */
    private int selectedIndex = 0;

    public ColorAdapter(ArrayList<Integer> colorList) {
        this.colorList = colorList;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return colorList.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed here; a cell's color is available from its swatch view's
        // tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the two image views only for a fresh cell; recycled cells reuse
        // their holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.camera_text_color_item, null);
            holder = new ViewHolder();
            holder.thumbColor = (ImageView) convertView.findViewById(R.id.thumb_text_color_image);
            holder.thumbBackground = (ImageView) convertView.findViewById(R.id.thumb_text_background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int color = colorList.get(position);
        holder.thumbColor.setBackgroundColor(color);
        holder.thumbColor.setTag(color);
        holder.thumbBackground.setSelected(position == selectedIndex);

        return convertView;
    }

    class ViewHolder {
        public ImageView thumbColor;
        public ImageView thumbBackground;
    }
}
