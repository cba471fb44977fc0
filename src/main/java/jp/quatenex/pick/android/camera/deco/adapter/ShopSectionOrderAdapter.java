/*
 * Backs a drag-to-reorder list of section summaries plus one text info row, which is held as a
 * null entry in itemList and starts at position 0. When a row is dragged, the list calls drop.
 * drop moves the entry, renumbers each summary's sectionIndex without counting the info row,
 * records where the info row ended up and refreshes the list. getItemList hands back the current
 * order without the null.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.AbstractShopSectionOrderActivity;
import jp.quatenex.pick.android.camera.common.model.ResourceTypeString;
import jp.quatenex.pick.android.camera.deco.widget.DragSortListView;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;

public class ShopSectionOrderAdapter extends BaseAdapter implements DragSortListView.DropListener {

    protected ImageDownloader imageDownloader;
    private final AbstractShopSectionOrderActivity owner;

    private static final int TYPE_INFO = 0;
    private static final int TYPE_ITEM = 1;

    ResourceTypeString string;

    /**
     * The null entry marks the info row; it starts at index 0 and may move on a drop.
     */
    private List<AbstractSectionSummary> itemList = new ArrayList<AbstractSectionSummary>();
    /**
     * Current index of the null entry; getItemViewType compares positions against it.
     */
    private int infoPosition;

    public ShopSectionOrderAdapter(AbstractShopSectionOrderActivity owner, ImageDownloader imageDownloader,
                                   List<? extends AbstractSectionSummary> sectionSummaries,
                                   ResourceTypeString resourceTypeString) {
        this.owner = owner;
        this.imageDownloader = imageDownloader;
        this.string = resourceTypeString;
        this.infoPosition = 0;
        itemList.add(null);
        int i = 0;
        // Summaries are numbered from 0 in input order, so sectionIndex leaves out the info row
        // from the start.
        for (AbstractSectionSummary sectionSummary : sectionSummaries) {
            sectionSummary.getSectionMeta().sectionIndex = i++;
            itemList.add(sectionSummary);
        }
    }

    public List<? extends AbstractSectionSummary> getItemList() {
        // Copies before removing so the adapter keeps its null entry; remove(null) drops the
        // single null.
        List<? extends AbstractSectionSummary> returnList = new ArrayList<AbstractSectionSummary>(itemList);
        returnList.remove(null);
        return returnList;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == infoPosition ? TYPE_INFO : TYPE_ITEM;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup v = (ViewGroup)convertView;
        return getItemViewType(position) == TYPE_INFO ?
                getInformationView(v) : getItemView(position, v);
    }

    private ViewGroup getItemView(int position, ViewGroup view) {
        ViewHolder holder;
        ViewGroup retView;
        if (view == null) {
            LayoutInflater li = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retView = (ViewGroup)li.inflate(R.layout.camera_section_order_item_layout, null);
            retView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder();
            holder.layout = retView.findViewById(R.id.section_order_item);
            holder.dragIcon = (ImageView)retView.findViewById(R.id.section_order_drag_icon);
            holder.sectionImg = (ImageView)retView.findViewById(R.id.section_order_img);
            holder.mainText = (TextView)retView.findViewById(R.id.section_order_main_text);
            retView.setTag(holder);
        } else {
            retView = view;
            holder = (ViewHolder)view.getTag();
        }

        AbstractSectionSummary sectionSummary = itemList.get(position);
        // The null check covers a call for the info entry; only summaries get text and images.
        if (null != sectionSummary) {
            holder.mainText.setText(sectionSummary.name);
            owner.updateImageView(holder.layout, holder.sectionImg, sectionSummary);
            imageDownloader.download(sectionSummary.getRepresentativeThumbnailUrl(), holder.sectionImg);
        }
        return retView;
    }

    private ViewGroup getInformationView(ViewGroup view) {
        ViewGroup retView;
        if (view == null) {
            LayoutInflater li = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retView = (ViewGroup)li.inflate(R.layout.camera_section_order_text_item_layout, null);
            TextView tv = (TextView)retView.findViewById(R.id.section_order_text_info);
            // The description text is set only when the row is inflated, since it never changes
            // afterwards.
            tv.setText(string.editDesc);
        } else {
            retView = view;
        }
        // Layout params are set on every bind, recycled or not.
        retView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return retView;
    }

    /**
     * Example: [null, A, B, C] with drop(1, 3) becomes [null, B, C, A], so B, C and A get indexes
     * 0, 1 and 2, and infoPosition stays 0. Dropping the info row with drop(0, 2) gives [A, B,
     * null, C]: A is 0, B is 1, infoPosition becomes 2 and C gets 3-1=2.
     */
    @Override
    public void drop(int from, int to) {
        // Moving a row onto itself changes nothing, so renumbering and the refresh are skipped.
        if (from == to) {
            return;
        }

        AbstractSectionSummary sectionSummary = itemList.remove(from);
        itemList.add(to, sectionSummary);

        // 보이게 되는 것 title 아이템 제거하여 sectionIndex 할당
        int size = itemList.size();
        int titleCount = 0;
        for (int i = 0; i < size; i++) {
            sectionSummary = itemList.get(i);
            if (null != sectionSummary) {
                sectionSummary.getSectionMeta().sectionIndex = i - titleCount;
            } else {
                infoPosition = i;
                titleCount++;
            }
        }
        // Refreshes so rows rebind in the new order and the info row is drawn at its new position.
        notifyDataSetChanged();
    }

    /**
     * Stored as a row's tag so a recycled item row reaches its child views without lookups.
     */
    class ViewHolder {
        public View layout;
        public ImageView dragIcon;
        public ImageView sectionImg;
        public TextView mainText;
    }

    public int getInfoPosition() {
        return infoPosition;
    }
}
