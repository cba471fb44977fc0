/*
 * Extends ArrayAdapter so that optional header and footer supply adapters are merged with the
 * backing list into one position space: header rows first, then list items, then footer rows.
 * getCount, getItem and getItemViewType all apply the same offset rules, so the three must stay in
 * step. getView is a template: subclasses give the view-type enum, inflation, creation and lookup
 * of a per-row helper object kept in the view tag, and the binding step. notifyDataSetChanged
 * refreshes the supply adapters before the base adapter.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.quatenex.pick.android.model.able.Identifiable;

/*
 * SupplyAdapter
 * 
 * notifyDataSetChanged 순서 보장
*/
public abstract class ArrayAdapterEx<T extends Identifiable> extends ArrayAdapter<T> {
    protected final FragmentActivity owner;
    protected final List<T> list;
    protected final LayoutInflater inflater;
    /**
     * Null means no header rows; the flag below caches that null check for every position lookup.
     */
    private final SupplyAdapter<T> headerSupplyAdapter;
    private final boolean isSupportHeaderSupplyAdapter;
    private final SupplyAdapter<T> footerSupplyAdapter;
    private final boolean isSupportFooterSupplyAdapter;
    private final int viewTypeCount;
    
    /**
     * Source of the extra rows placed before (header) or after (footer) the list items.
     */
    public static interface SupplyAdapter<T> {
        void notifyDataSetChanged();
        int getCount();
        T getItem(int position);
    }
    
    /**
     * Supply items that implement this choose their own view type; the value must be below
     * getViewTypeCount.
     */
    public static interface SupportViewType {
        int getViewType();
    }
    
    public ArrayAdapterEx(FragmentActivity owner, List<T> list, SupplyAdapter<T> headerSupplyAdapter, SupplyAdapter<T> footerSupplyAdapter) {
        super(owner, android.R.layout.simple_list_item_1, list);

        this.owner = owner;
        this.list = list;
        this.inflater = LayoutInflater.from(owner);
        this.headerSupplyAdapter = headerSupplyAdapter;
        this.isSupportHeaderSupplyAdapter = this.headerSupplyAdapter != null;
        this.footerSupplyAdapter = footerSupplyAdapter;
        this.isSupportFooterSupplyAdapter = this.footerSupplyAdapter != null;
        // getViewTypeCountEx runs inside the constructor, before the subclass's own field
        // initializers, so it must not depend on subclass fields.
        this.viewTypeCount = getViewTypeCountEx();
    }

    @Override
    public void notifyDataSetChanged() {
        if (isSupportHeaderSupplyAdapter) {
            headerSupplyAdapter.notifyDataSetChanged();
        }
        if (isSupportFooterSupplyAdapter) {
            footerSupplyAdapter.notifyDataSetChanged();
        }
        // The supply adapters are refreshed first, and only then does the base adapter notify its
        // observers.
        super.notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        // With no supply adapters the base ArrayAdapter count is used and getViewTypeCountEx is
        // ignored.
        if (!isSupportHeaderSupplyAdapter && !isSupportFooterSupplyAdapter) {
            return super.getViewTypeCount();
        }
        return this.viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Worked example with 2 header rows, 3 list items and 1 footer row: position 1 is header
        // item 1, position 4 becomes list index 2, and position 5 becomes 3, which is at least the
        // list size, so it maps to footer item 0.
        if (isSupportHeaderSupplyAdapter) {
            int count = headerSupplyAdapter.getCount();
            if (position < count) {
                T item = headerSupplyAdapter.getItem(position);
                if (!(item instanceof SupportViewType)) {
                    return super.getItemViewType(position);
                }
                SupportViewType supplyItem = (SupportViewType) item;
                return supplyItem.getViewType();
            }
            // Shifts position into list coordinates so that the footer test below compares it
            // against list.size().
            position -= count;
        }
        if (isSupportFooterSupplyAdapter) {
            int size = list.size();
            if (position >= size) {
                T item = footerSupplyAdapter.getItem(position - size);
                if (!(item instanceof SupportViewType)) {
                    // Footer items without their own type fall back to the base implementation,
                    // which returns 0 for any position.
                    return super.getItemViewType(position);
                }
                SupportViewType supplyItem = (SupportViewType) item;
                return supplyItem.getViewType();
            }
        }
    
        return super.getItemViewType(position);
    }
    
    @Override
    public int getCount() {
        // super.getCount is the size of the backing list held by ArrayAdapter.
        int count = super.getCount();
        if (isSupportHeaderSupplyAdapter) {
            count += headerSupplyAdapter.getCount();
        }
        if (isSupportFooterSupplyAdapter) {
            count += footerSupplyAdapter.getCount();
        }
        return count;
    }

    @Override
    public T getItem(int position) {
        if (isSupportHeaderSupplyAdapter) {
            int count = headerSupplyAdapter.getCount();
            if (position < count) {
                return headerSupplyAdapter.getItem(position);
            }
            position -= count;
        }
        if (isSupportFooterSupplyAdapter) {
            int size = list.size();
            if (position >= size) {
                return footerSupplyAdapter.getItem(position - size);
            }
        }
        // Here position is already shifted past the header rows, so it is an index into list.
        return super.getItem(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem and getItemViewType both take the unshifted position and apply the offsets
        // themselves.
        T t = getItem(position);

        final int viewType = getItemViewType(position);
        final Enum<?> enumViewType = getViewTypeEnum(viewType);
        // The helper object comes from a recycled view; for a new row the subclass decides what to
        // return for a null convertView.
        Object viewTypeHelper = getHelperObject(convertView);
        
        preHandleView(position, convertView, parent, t, viewType, enumViewType,
                viewTypeHelper);

        if (convertView == null) {
            // If inflateView returns null, ArrayAdapter builds its default simple_list_item_1 row
            // instead.
            convertView = inflateView(position, parent, viewType, enumViewType);
            if (convertView == null) {
                convertView =  super.getView(position, convertView, parent);
            }

            viewTypeHelper = makeHelperObject(convertView, viewType, enumViewType);
            
            setHelperObject(position, convertView, viewType, enumViewType,
                    viewTypeHelper);
            // The tag is set only on newly created rows; a recycled row keeps it, and
            // getHelperObject reads it back on the next call.
            convertView.setTag(viewTypeHelper);
        }
        
        // Binding runs for both new and recycled rows, so handleView must reset every field it
        // touches.
        handleView(position, viewType, enumViewType, t, viewTypeHelper);
        postHandleView(position, convertView, parent, t, viewType, enumViewType,
                viewTypeHelper);
        return convertView;
    }
    
    protected void preHandleView(int position, View convertView, ViewGroup parent, T t, int viewType, Enum<?> enumViewType, Object viewTypeHelper) {
    }

    protected void postHandleView(int position, View convertView, ViewGroup parent, T t, int viewType, Enum<?> enumViewType, Object viewTypeHelper) {
    }

    protected abstract Enum<?> getViewTypeEnum(int viewType);

    protected abstract Object makeHelperObject(View convertView, int viewType,
            Enum<?> enumViewType);

    protected abstract void setHelperObject(int position, View convertView,
            int viewType, Enum<?> enumViewType, Object viewTypeHelper);

    protected abstract void handleView(int position, final int viewType,
            final Enum<?> enumViewType, T t, Object viewTypeHelper);

    protected abstract Object getHelperObject(View convertView);

    protected abstract View inflateView(int position, ViewGroup parent,
            int viewType, Enum<?> enumViewType);
    
    /**
     * Must cover every value getItemViewType can return, including those from SupportViewType
     * items.
     */
    public abstract int getViewTypeCountEx();
}
