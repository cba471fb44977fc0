/*
 * Drives the HSV text color picker panel: it wires the HSV picker view and its two gradient seek
 * bars, keeps separate fill and outline color histories, and shows one of them in a list. Colors
 * chosen in the picker or tapped in the history go to the registered OnStatusChangedListener, and
 * the matching history row is highlighted. The histories load from the database in a background
 * task when the object is built, and saveColorHistory writes new colors back the same way. The
 * shared thickness seek bar reports stroke width in fill mode and outline width in outline mode,
 * chosen by isFillType.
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

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.widget.PopupSeekBar;
import jp.quatenex.pick.android.camera.deco.adapter.ColorPickerAdapter;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.widget.GradientSeekBar;
import jp.quatenex.pick.android.common.widget.HsvColorPickerView;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextHsvColorPickerStrategy implements TextColorPicker, NStatModeAware {

    private Activity owner;

    private ListView hsvColorPickerHistoryListView;
    private ColorPickerAdapter hsvColorPickerAdapter;

    private HsvColorPickerView hsvColorPickerView;
    private OnStatusChangedListener statusChangedListener;

    /**
     * Selects which history list is shown and matched, and whether the thickness seek bar reports
     * stroke width or outline width; it starts in fill mode.
     */
    private boolean isFillType = true;

    /**
     * These lists are cleared, refilled and reordered in place rather than replaced, so the
     * objects handed to the adapter stay the ones that change; the adapter starts on the fill
     * list.
     */
    private ArrayList<Integer> hsvFillHistoryColorList = new ArrayList<Integer>();
    private ArrayList<Integer> hsvOutlineHistoryColorList = new ArrayList<Integer>();

    private boolean isBeautyMode = false;

    /**
     * Reacts to edits made in the HSV view itself: it forwards the new color, then moves the
     * history highlight to the matching row, or clears it when the color is not in the current
     * history.
     */
    HsvColorPickerView.OnHSVStateChangedListener hsvStateChangedListener = new HsvColorPickerView.OnHSVStateChangedListener() {

        @Override
        public void onColorChanged(int color) {
            if (statusChangedListener != null) {
                statusChangedListener.onColorChanged(color);
            }
            updateHsvHistoryListViewSelectStatus(color);
        }

        @Override
        public void sendNClickEvent(String areaCode, String itemCode) {
            NStatHelper.sendEvent(getNStatMode(), areaCode, itemCode);
        }
    };

    /**
     * Tapping a row that is already selected does nothing; otherwise the row's tag color is
     * reported, highlighted and loaded into the HSV view so the picker shows the chosen history
     * color.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!v.isSelected()) {
                NStatHelper.sendEvent(getNStatMode(), "cmr_tcm", "history");

                int color = (Integer) v.getTag();
                if (statusChangedListener != null) {
                    statusChangedListener.onColorChanged(color);
                }

                updateHsvHistoryListViewSelectStatus(color);

                hsvColorPickerView.setColor(color);
            }
        }
    };

    public TextHsvColorPickerStrategy(final Activity owner, boolean isBeautyMode) {
        this.owner = owner;
        this.isBeautyMode = isBeautyMode;

        hsvColorPickerView = (HsvColorPickerView) owner.findViewById(R.id.hsv_color_picker);

        GradientSeekBar colorValueSeekBar = (GradientSeekBar) owner.findViewById(R.id.hsv_color_picker_value_seekbar);
        GradientSeekBar transparentSeekBar = (GradientSeekBar) owner.findViewById(R.id.hsv_color_picker_transp_seekbar);
        hsvColorPickerView.setSeekBar(colorValueSeekBar, transparentSeekBar);
        hsvColorPickerView.setOnStateChangedListener(hsvStateChangedListener);

        hsvColorPickerHistoryListView = (ListView) owner.findViewById(R.id.hsv_color_picker_history_list_view);
        hsvColorPickerHistoryListView.setEnabled(false);
        int topPadding = owner.getResources().getDimensionPixelSize(R.dimen.text_color_picker_item_top_padding);
        hsvColorPickerAdapter = new ColorPickerAdapter(hsvFillHistoryColorList, TextColorController.ColorPickerType.FILL_HSV, topPadding, itemClickListener);
        // An index of -1 means no row is highlighted, the same value indexOf returns for a missing
        // color, because the history is still empty until the load finishes.
        hsvColorPickerAdapter.setSelectedIndex(-1);
        hsvColorPickerHistoryListView.setAdapter(hsvColorPickerAdapter);
        // The load is asynchronous, so the constructor returns before the histories are filled.
        loadHsvColorHistory();

        initThicknessSeekbar();
    }

    /**
     * Hooks the popup seek bar and applies the starting range without notifying the listener, so
     * building the panel does not change the text.
     */
    private void initThicknessSeekbar() {
        SeekBar hsvSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        hsvSeekbar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported; the setProgress call in
                // setThicknessSeekBarProperties reaches this callback with fromUser false, and
                // that method notifies on its own only when asked.
                if (statusChangedListener != null && fromUser) {
                    if (TextHsvColorPickerStrategy.this.isFillType) {
                        statusChangedListener.onStrokeWidthChanged(progress);
                    } else {
                        statusChangedListener.onOutlineWidthChanged(progress);
                    }
                }
            }

            @Override
            public void onUpdateView(View v, SeekBar seekBar) {
                TextView tv = (TextView) v;
                // Shows progress as a truncated percentage of max: with the starting max 50 and
                // progress 25 this gives 50, and progress 13 gives 26.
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
        SeekBar hsvSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        hsvSeekbar.setMax(max);
        hsvSeekbar.setProgress(defaultProgress);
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

    private void loadHsvColorHistory() {

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            private ArrayList<Integer> loadedFillList;
            private ArrayList<Integer> loadedOutlineList;

            // Reads both histories from the database; the boolean passed to getColorList chooses
            // outline (true) or fill (false), matching the flag used by addColor.
            @Override
            protected boolean executeDbWork() {

                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);

                // Runs off the UI thread and reads into local lists; the lists the adapter
                // holds are refilled in onSucceeded.
                loadedFillList = new ArrayList<Integer>(cameraDB.historyDao.getColorList(false));
                loadedOutlineList = new ArrayList<Integer>(cameraDB.historyDao.getColorList(true));

                return true;
            };

            @Override
            protected void onSucceeded() {
                // Copying into the existing lists keeps the adapter's list reference valid.
                hsvFillHistoryColorList.clear();
                hsvFillHistoryColorList.addAll(loadedFillList);

                hsvOutlineHistoryColorList.clear();
                hsvOutlineHistoryColorList.addAll(loadedOutlineList);

                // Reveals the history list and hides its loading placeholder only after a
                // successful load.
                hsvColorPickerHistoryListView.setVisibility(View.VISIBLE);
                owner.findViewById(R.id.hsv_color_picker_history_loading_view).setVisibility(View.GONE);
                hsvColorPickerAdapter.notifyDataSetChanged();
                // A color may have been set before the history arrived, so the highlight is
                // matched again against the loaded list.
                updateHsvHistoryListViewSelectStatus(hsvColorPickerView.getColor());
            };

            @Override
            protected void onFailed() {
                super.onFailed();
            };

        };

        dbTask.execute();
    }

    /**
     * Looks the color up in the history of the current mode; a missing color yields -1 and clears
     * the highlight, and the adapter is refreshed only when the index really changes.
     */
    private void updateHsvHistoryListViewSelectStatus(int color) {

        int indexOf;

        if (isFillType) {
            indexOf = hsvFillHistoryColorList.indexOf(color);
        } else {
            indexOf = hsvOutlineHistoryColorList.indexOf(color);
        }

        if (hsvColorPickerAdapter.getSelectedIndex() != indexOf) {
            hsvColorPickerAdapter.setSelectedIndex(indexOf);
            hsvColorPickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getAnimationLayout() {
        View textBottomHsvColorLayout = owner.findViewById(R.id.text_bottom_hsv_color_inflated_id);
        return textBottomHsvColorLayout;
    }

    @Override
    public void setOnColorChangedListener(OnStatusChangedListener listener) {
        statusChangedListener = listener;
    }

    /**
     * Sets the picker color from outside and syncs the history highlight; no listener is notified
     * here.
     */
    @Override
    public void setColor(int color) {
        hsvColorPickerView.setColor(color);
        updateHsvHistoryListViewSelectStatus(color);
    }

    /**
     * Keeps a most-recent-first list with no duplicates: an existing color moves to the front,
     * e.g. [A, B, C] plus B gives [B, A, C]. A new color goes first, and when the list already
     * holds HistoryType.COLOR.max entries the last one is removed first.
     */
    private void addHistoryList(ArrayList<Integer> targetHistoryList, int color) {
        if (targetHistoryList.contains(color)) {
            // The Integer cast makes this remove by value; an int argument would remove by index
            // instead.
            targetHistoryList.remove((Integer) color);
            targetHistoryList.add(0, color);
        } else {
            int size = targetHistoryList.size();
            if (size >= HistoryType.COLOR.max) {
                targetHistoryList.remove(size - 1);
            }
            targetHistoryList.add(0, color);
        }
    }

    /**
     * Either argument may be null to leave that history alone; the in-memory lists change at once
     * and the database write follows in a background task.
     */
    public void saveColorHistory(final Integer fillColor, final Integer outlineColor) {

        if (fillColor != null) {
            addHistoryList(hsvFillHistoryColorList, fillColor);
        }
        if (outlineColor != null) {
            addHistoryList(hsvOutlineHistoryColorList, outlineColor);
        }
        hsvColorPickerAdapter.notifyDataSetChanged();

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);
                if (fillColor != null) {
                    cameraDB.historyDao.addColor(false, fillColor);
                }
                if (outlineColor != null) {
                    cameraDB.historyDao.addColor(true, outlineColor);
                }
                return true;
            };

            @Override
            protected void onSucceeded() {
            };
        };

        dbTask.execute();
    }

    @Override
    public void setFillTypeEnabled(boolean enabled) {
        if (isFillType != enabled) {
            isFillType = enabled;
            hsvColorPickerAdapter.setColorPickerType(isFillType ? TextColorController.ColorPickerType.FILL_HSV : TextColorController.ColorPickerType.OUT_LINE_HSV);
            hsvColorPickerAdapter.setColorList(isFillType ? hsvFillHistoryColorList : hsvOutlineHistoryColorList);
            hsvColorPickerAdapter.notifyDataSetChanged();

            // change icon
            ImageView hsvSeekbarLeftImgView = (ImageView) getAnimationLayout().findViewById(R.id.text_thickness_seekbar_left_img);
            ImageView hsvSeekbarRightImgView = (ImageView) getAnimationLayout().findViewById(R.id.text_thickness_seekbar_right_img);
            hsvSeekbarLeftImgView.setImageResource(isFillType ? R.drawable.text_stroke_border01 : R.drawable.text_stroke_border05);
            hsvSeekbarRightImgView.setImageResource(isFillType ? R.drawable.text_stroke_border02 : R.drawable.text_stroke_border06);
        }
    }

    @Override
    public void setSeekbarEnabled(boolean enabled) {
        SeekBar hsvSeekbar = (SeekBar) getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        hsvSeekbar.setEnabled(enabled);
    }

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
    }

}
