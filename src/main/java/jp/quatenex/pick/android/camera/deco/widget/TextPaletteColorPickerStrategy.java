/*
 * Drives the palette text color picker panel, listing the colors of a fixed resource array and
 * highlighting the one that matches the current color. Tapping a row reports the color to the
 * OnStatusChangedListener, except the special value 1, which asks the listener to move to the HSV
 * picker. The thickness seek bar works as in the HSV strategy: user drags report stroke width in
 * fill mode and outline width in outline mode. Fill and outline modes share the same palette and
 * differ only in the adapter's picker type and the seek bar icons.
 */
package jp.quatenex.pick.android.camera.deco.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.common.widget.PopupSeekBar;
import jp.quatenex.pick.android.camera.deco.adapter.ColorPickerAdapter;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextPaletteColorPickerStrategy implements TextColorPicker {

    private Activity owner;

    private ListView paletteColorPickerListView;
    private ColorPickerAdapter paletteColorPickerAdapter;

    private OnStatusChangedListener statusChangedListener;

    private boolean isFillType = true;

    /**
     * Replaced in the constructor by the resource palette and not changed afterwards, so index
     * lookups against it stay stable.
     */
    private ArrayList<Integer> paletteColorList = new ArrayList<Integer>();
    
    private boolean isBeautyMode = false;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int color = (Integer) v.getTag();

            // the special color value 1 opens the HSV picker
            if (!v.isSelected() || color == 1) {
                // The tapped color is sent to stats as a hex string, so the special entry is
                // logged as well.
                NStatHelper.sendEvent(isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE, "cmr_tcm", "select", Integer.toHexString(color));
                if (statusChangedListener != null) {
                    if (color == 1) {
                        statusChangedListener.onMoveHSVColorPicker();
                    } else {
                        statusChangedListener.onColorChanged(color);
                    }
                }
                
                // The highlight moves to the tapped row even for the special entry, as long as its
                // value is in the palette list.
                updatePaletteListViewSelectStatus(color);
            }
        }
    };

    public TextPaletteColorPickerStrategy(final Activity owner, boolean isBeautyMode) {
        this.owner = owner;
        this.isBeautyMode = isBeautyMode;
        paletteColorPickerListView = (ListView) owner.findViewById(R.id.palette_color_picker_list_view);
        paletteColorPickerListView.setEnabled(false);
        paletteColorList = getPaletteColorList();
        int topPadding = owner.getResources().getDimensionPixelSize(R.dimen.text_color_picker_item_top_padding);
        paletteColorPickerAdapter = new ColorPickerAdapter(paletteColorList, TextColorController.ColorPickerType.FILL_PALETTE, topPadding, itemClickListener);
        // The first palette entry starts highlighted.
        paletteColorPickerAdapter.setSelectedIndex(0);
        paletteColorPickerListView.setAdapter(paletteColorPickerAdapter);

        initThicknessSeekbar();
    }

    private void initThicknessSeekbar() {
        SeekBar paletteSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        paletteSeekbar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (statusChangedListener != null && fromUser) {
                    if (TextPaletteColorPickerStrategy.this.isFillType) {
                        statusChangedListener.onStrokeWidthChanged(progress);
                    } else {
                        statusChangedListener.onOutlineWidthChanged(progress);
                    }
                }
            }

            @Override
            public void onUpdateView(View v, SeekBar seekBar) {
                TextView tv = (TextView) v;
                // Shows progress as a truncated percentage of max: with the starting max 50,
                // progress 25 shows 50 and progress 13 shows 26.
                int percent = ((100 * seekBar.getProgress()) / seekBar.getMax());
                tv.setText(Integer.toString(percent));
            }

            @Override
            public View onCreateView(Context context) {
                return LayoutInflater.from(context).inflate(R.layout.common_seekbar_popup, null);
            }
        });

        // initial
        setThicknessSeekBarProperties(50, 25, false);
    }

    @Override
    public void setThicknessSeekBarProperties(int max, int defaultProgress, boolean notifyChangedStatus) {
        SeekBar paletteSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        paletteSeekbar.setMax(max);
        paletteSeekbar.setProgress(defaultProgress);
        if (notifyChangedStatus) {
            if (statusChangedListener != null) {
                if (isFillType) {
                    statusChangedListener.onStrokeWidthChanged(defaultProgress);
                } else {
                    statusChangedListener.onOutlineWidthChanged(defaultProgress);
                }
            }
        }
    }
    
    /**
     * Boxes the resource ints one by one into a new list, keeping their resource order, which sets
     * the row order.
     */
    private ArrayList<Integer> getPaletteColorList() {
        int colorArray[] = owner.getResources().getIntArray(R.array.text_stamp_color_array);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int c : colorArray) {
            list.add(c);
        }
        return list;
    }

    private void updatePaletteListViewSelectStatus(int color) {
        // A color outside the palette gives -1, which clears the highlight; the adapter refreshes
        // only when the index changes.
        int index = paletteColorList.indexOf(color);

        if (paletteColorPickerAdapter.getSelectedIndex() != index) {
            paletteColorPickerAdapter.setSelectedIndex(index);
            paletteColorPickerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * True exactly when the color is not in the palette, for example a color set through the HSV
     * picker.
     */
    public boolean isNaturalColorSelected(int color) {
        int index = paletteColorList.indexOf(color);
        return index == -1;
    }

    @Override
    public View getAnimationLayout() {
        View textBottomPaletteColorLayout = owner.findViewById(R.id.text_bottom_palette_color_inflated_id);
        return textBottomPaletteColorLayout;
    }

    @Override
    public void setOnColorChangedListener(OnStatusChangedListener listener) {
        statusChangedListener = listener;
    }

    @Override
    public void setColor(int color) {
        updatePaletteListViewSelectStatus(color);
    }

    @Override
    public void setFillTypeEnabled(boolean enabled) {
        if (isFillType != enabled) {
            isFillType = enabled;
            paletteColorPickerAdapter.setColorPickerType(isFillType ? TextColorController.ColorPickerType.FILL_PALETTE : TextColorController.ColorPickerType.OUT_LINE_PALETTE);
            paletteColorPickerAdapter.notifyDataSetChanged();

            // change icon
            ImageView paletteSeekbarLeftImgView = (ImageView) getAnimationLayout().findViewById(R.id.text_thickness_seekbar_left_img);
            ImageView paletteSeekbarRightImgView = (ImageView) getAnimationLayout().findViewById(R.id.text_thickness_seekbar_right_img);
            paletteSeekbarLeftImgView.setImageResource(isFillType ? R.drawable.text_stroke_border01 : R.drawable.text_stroke_border05);
            paletteSeekbarRightImgView.setImageResource(isFillType ? R.drawable.text_stroke_border02 : R.drawable.text_stroke_border06);
        }
    }

    @Override
    public void setSeekbarEnabled(boolean enabled) {
        SeekBar paletteSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        paletteSeekbar.setEnabled(enabled);
    }
}
