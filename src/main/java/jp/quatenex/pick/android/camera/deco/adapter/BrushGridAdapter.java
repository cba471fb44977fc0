/*
 * Lays out brush items as the rows of a list: a row holds either one separator item that heads a
 * section or up to columnsNum brush items. The constructor sizes the columns from the display
 * width, then makeOverallList builds itemList, the row list every adapter method reads. In a
 * folded section only the first full row is kept, and it shows a fade-out overlay. getView picks a
 * separator or brush view from each row's first item, and every bound icon ImageView is collected
 * in imageViewSet.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class BrushGridAdapter extends NewMarkAdapter<BrushGridItem> {
    public final static String HISTORY_NAME = "History";
    public final static String MY_STAMP_NAME = "My Stamps";

    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;

    private final View.OnLongClickListener longClickListener;
    /**
     * One inner list per list row; makeOverallList never adds an empty row, so get(0) on a row
     * always has an item.
     */
    public ArrayList<ArrayList<BrushGridItem>> itemList = new ArrayList<ArrayList<BrushGridItem>>();
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    private int columnsNum;
    private int itemWidth;
    private int itemRollingHeight;
    private int itemHorizontalPadding;
    private int itemVerticalPadding;
    private final Activity activity;
    /**
     * Set once any separator is seen in makeOverallList, which makes the adapter report two view
     * types.
     */
    private boolean hasSeperator;
    private final int separatorPaddingTop;
    private final int separatorPaddingBottom;

    private final VersionUpdateHelper versionNewMarkHelper;
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    BrushTabType tabType;

    public BrushGridAdapter(Activity activity, BrushTabType tabType, ArrayList<BrushGridItem> allList, Map<Long, GenericSectionMeta> genericSectionMap, View.OnLongClickListener longClickListener) {
        this.activity = activity;
        this.longClickListener = longClickListener;
        this.tabType = tabType;
        this.genericSectionMap = genericSectionMap;

        // Must run after tabType is assigned, since the item size and vertical padding depend on
        // the tab.
        initNumColumns(activity);

        Resources res = activity.getResources();
        separatorPaddingTop = res.getDimensionPixelSize(R.dimen.grid_separator_top_padding);
        separatorPaddingBottom = res.getDimensionPixelSize(R.dimen.grid_separator_bottom_padding);

        BeanContainer container = BeanContainerImpl.instance();
        versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

        makeOverallList(allList);
    }

    /**
     * Derives the column count and final item size from the display width. Example: displayWidth
     * 1080, nominal itemWidth 200, interval 12 and side margin 16 give columnsNum 1080 / 200 = 5,
     * totalMargin 4 * 12 + 2 * 16 = 80, and itemWidth (1080 - 80) / 5 = 200.
     */
    private void initNumColumns(Activity activity) {
        itemWidth = activity.getResources().getDimensionPixelSize(
                tabType == BrushTabType.ROLL ? R.dimen.grid_rolling_item_width : R.dimen.grid_item_width);
        // Guards the division below against a zero dimension.
        AssertException.assertTrue(itemWidth != 0);
        itemRollingHeight = activity.getResources().getDimensionPixelSize(R.dimen.grid_rolling_item_height_no_padding);

        int itemInterval = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_interval);
        int leftRightMargin = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_left_right_margin);

        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        columnsNum = displayWidth / itemWidth;

        itemHorizontalPadding = itemInterval / 2;
        // The rolling tab uses half the vertical padding of the other tabs.
        itemVerticalPadding = tabType == BrushTabType.ROLL ? itemHorizontalPadding / 2 : itemHorizontalPadding;

        int totalMargin = ((columnsNum - 1) * itemInterval) + (leftRightMargin * 2);
        itemWidth = (displayWidth - totalMargin) / columnsNum;

        // Writes into a shared static, so the brush history capacity is a whole number of rows:
        // maxLine rows of columnsNum items.
        HistoryType.BRUSH.max = columnsNum * HistoryType.BRUSH.maxLine;
    }

    /**
     * Flattens all rows, separators included, into a new list; changing that list does not touch
     * itemList.
     */
    private ArrayList<BrushGridItem> getItemList() {
        ArrayList<BrushGridItem> innerList = new ArrayList<BrushGridItem>();
        for (ArrayList<BrushGridItem> list : itemList) {
            innerList.addAll(list);
        }
        return innerList;
    }

    /**
     * Returns null outside the history tab; otherwise returns a flattened copy of the rows without
     * the items whose sectionId is 0, leaving itemList unchanged.
     */
    public ArrayList<BrushGridItem> removeHistory() {
        ArrayList<BrushGridItem> list = null;
        if (tabType != BrushTabType.HISTORY)
            return list;

        list = getItemList();
        Iterator<BrushGridItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            BrushGridItem item = iterator.next();
            if (item.sectionId != 0)
                continue;
            iterator.remove();
        }

        return list;
    }

    /**
     * Rebuilds itemList from scratch; a null or empty input leaves it empty. With columnsNum 3 and
     * input [sepA, a1..a5, sepB, b1, b2], the rows are [sepA], [a1,a2,a3], [a4,a5], [sepB],
     * [b1,b2]. If section A is folded, a4 and a5 are skipped and only [a1,a2,a3] is kept.
     */
    public void makeOverallList(ArrayList<BrushGridItem> brushList) {
        itemList.clear();
        if (brushList == null || brushList.isEmpty())
            return;

        ArrayList<BrushGridItem> innerList = new ArrayList<BrushGridItem>();
        boolean isFull = false;

        for (BrushGridItem object : brushList) {
            if (!TextUtils.isEmpty(object.seperatorName)) {
                // Flushes the previous section's partial row before adding the separator row.
                addRowList(innerList);

                ArrayList<BrushGridItem> separatorList = new ArrayList<BrushGridItem>();
                hasSeperator = true;
                separatorList.add(object);

                addRowList(separatorList);

                isFull = false;
                innerList = new ArrayList<BrushGridItem>();
                continue;
            }
            // A folded section that has filled its first row drops its remaining items until the
            // next separator.
            if (isFull)
                continue;

            innerList.add(object);

            if (innerList.size() == columnsNum) {
                // The full row of a folded section is held back, not added, and is flushed by the
                // next separator or by the final addRowList.
                if (isFoldedItem(object.sectionId)) {
                    isFull = true;
                    continue;
                }

                addRowList(innerList);
                innerList = new ArrayList<BrushGridItem>();
            }
        }

        // Adds the trailing partial row, or the held-back row of a folded last section.
        addRowList(innerList);
    }

    private void addRowList(ArrayList<BrushGridItem> innerList) {
        if (!innerList.isEmpty()) {
            itemList.add(innerList);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves are never selectable.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return hasSeperator ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by the row's first item, since a separator row holds only its separator item.
        return (!TextUtils.isEmpty(itemList.get(position).get(0).seperatorName) ? TYPE_SEPARATOR : TYPE_ITEM);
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

    public class ViewHolder {
        public BrushGridItem[] brushPropertiesItem;
        public ImageView[] imgIcon;
    }

    /**
     * Uses separator top padding for every row except the first, which gets none; bottom padding
     * is always applied.
     */
    private void setPadding(int position, ViewGroup view) {
        int currentPaddingTop = separatorPaddingTop;
        if (position == 0) {
            currentPaddingTop = 0;
        }

        view.setPadding(0, currentPaddingTop, 0, separatorPaddingBottom);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;

        // The cast relies on the list recycling views by type, so a separator row receives only a
        // separator convertView and a brush row only a brush one.
        return getItemViewType(position) == TYPE_SEPARATOR ? getSeparatorView(position, view) : getBrushView(position, view);
    }

    private ViewGroup getBrushView(int position, ViewGroup view) {
        ViewHolder holder;
        View fadeOutView;
        // A tagged convertView is a recycled brush row; its old icon bitmaps go to
        // ImageCacheHelper before the slots are rebound.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
            fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
            ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        } else {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_layout, null);
            ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);

            holder = new ViewHolder();
            // Each row view is built with columnsNum slots; slots past the row's size are cleared
            // on bind.
            holder.imgIcon = new ImageView[columnsNum];
            holder.brushPropertiesItem = new BrushGridItem[columnsNum];

            int itemHeight;
            // Rolling items use a fixed height; other tabs use square cells as tall as they are
            // wide.
            if (tabType == BrushTabType.ROLL) {
                itemHeight = itemRollingHeight;
            } else {
                itemHeight = itemWidth;
            }

            for (int i = 0; i < columnsNum; i++) {
                View itemView = inflater.inflate(tabType == BrushTabType.ROLL ? R.layout.camera_grid_brush_rolling_item_layout : R.layout.camera_grid_item_layout, null);
                itemView.setPadding(itemHorizontalPadding, itemVerticalPadding, itemHorizontalPadding, itemVerticalPadding);
                itemLayout.addView(itemView);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                params.setMargins(itemHorizontalPadding, itemVerticalPadding, itemHorizontalPadding, itemVerticalPadding);
                params.width = itemWidth;
                params.height = itemHeight;

                itemView.setLayoutParams(params);

                holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.stamp_item_image);
            }

            fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fadeOutView.getLayoutParams();
            // The fade-out overlay is made as tall as one item row.
            lp.height = itemHeight;
            fadeOutView.setLayoutParams(lp);

            view.setTag(holder);
        }

        ArrayList<BrushGridItem> rowList = itemList.get(position);

        populateHolder(holder, rowList);

        if (rowList != null && !rowList.isEmpty()) {
            BrushGridItem item = rowList.get(0);
            // The overlay shows when the row belongs to a folded section, and the section id is
            // stored on it under section_position_tag.
            fadeOutView.setVisibility(isFoldedItem(item.sectionId) ? View.VISIBLE : View.GONE);
            fadeOutView.setTag(R.id.section_position_tag, item.sectionId);
        } else {
            fadeOutView.setVisibility(View.GONE);
            fadeOutView.setTag(R.id.section_position_tag, null);
        }
        return view;
    }

    private ViewGroup getSeparatorView(int position, ViewGroup view) {
        boolean showPopupBtn = false;
        ArrayList<BrushGridItem> rowList = itemList.get(position);

        // Separator views are reused without a holder; the layout is inflated only when nothing is
        // recycled.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_grid_separator, null);
        }

        BrushGridItem object = rowList.get(0);

        TextView title = (TextView) view.findViewById(R.id.separator_title_text);
        if (object == null || TextUtils.isEmpty(object.seperatorName)) {
            title.setText("");
        } else {
            title.setText(object.seperatorName);
            view.setTag(R.id.separator_name_tag, object.seperatorName);
            // The view carries the separator name and the section id as tags.
            view.setTag(object.sectionId);

            boolean folded = isFoldedItem(object.sectionId);
            // The popup button shows only on the history tab and only for an unfolded section.
            if (tabType == BrushTabType.HISTORY && !folded) {
                showPopupBtn = true;
            }

            SectionPopupHelper.setPopupButton(object.sectionId, object.seperatorName, view, folded, showPopupBtn);

            setNewMark(view, object);
        }
        setPadding(position, view);

        return view;
    }

    /**
     * A section counts as folded only when the map exists and has an entry for it with folded set;
     * otherwise the result is false.
     */
    private boolean isFoldedItem(long sectionId) {
        boolean isFolded = false;

        if (genericSectionMap != null) {
            GenericSectionMeta data = genericSectionMap.get(sectionId);
            if (data != null) {
                isFolded = data.folded;
            }
        }

        return isFolded;
    }

    /**
     * Shows the new mark when VersionUpdateHelper reports it visible for this section and the
     * brush type, and then passes the item to addDisableNewMark.
     */
    private void setNewMark(ViewGroup view, BrushGridItem object) {
        View newMarkView = view.findViewById(R.id.new_mark);
        if (versionNewMarkHelper.isNewMarkVisible(object.sectionId, NewMarkType.BRUSH)) {
            newMarkView.setVisibility(View.VISIBLE);
            addDisableNewMark(object);

        } else {
            newMarkView.setVisibility(View.GONE);
        }
    }

    private void populateHolder(ViewHolder holder, ArrayList<BrushGridItem> rowList) {
        // Every slot gets a transparent background; slots with an item get a new image and
        // listener, and the rest are cleared.
        for (int i = 0; i < holder.imgIcon.length; i++) {
            holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);

            if (i < rowList.size()) {
                // A HashSet, so an ImageView bound again by a recycled row is kept only once.
                imageViewSet.add(holder.imgIcon[i]);
                holder.brushPropertiesItem[i] = rowList.get(i);

                BrushEffectType type = holder.brushPropertiesItem[i].type;
                // On the history tab, rolling-effect items show historyResourceId instead of
                // resourceId.
                boolean isRollingHistory = (tabType == BrushTabType.HISTORY && type.isRollingEffectType()) ? true : false;
                holder.imgIcon[i].setImageResource(isRollingHistory ? holder.brushPropertiesItem[i].historyResourceId : holder.brushPropertiesItem[i].resourceId);
                // Each bind attaches a fresh SafeBitmap under safe_bitmap_tag.
                holder.imgIcon[i].setTag(R.id.safe_bitmap_tag, new SafeBitmap());

                // Only history icons answer long clicks; the others have the listener cleared so a
                // recycled view does not keep it.
                if (tabType == BrushTabType.HISTORY) {
                    holder.imgIcon[i].setLongClickable(true);
                    holder.imgIcon[i].setOnLongClickListener(longClickListener);
                } else {
                    holder.imgIcon[i].setLongClickable(false);
                    holder.imgIcon[i].setOnLongClickListener(null);
                }

            } else {
                holder.brushPropertiesItem[i] = null;
                holder.imgIcon[i].setImageDrawable(null);
                holder.imgIcon[i].setLongClickable(false);
                holder.imgIcon[i].setOnLongClickListener(null);
            }
        }
    }
}
