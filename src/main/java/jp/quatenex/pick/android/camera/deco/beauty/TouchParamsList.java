/*
 * Keeps the undo/redo history of touch retouching, where one history step can hold several
 * TouchParams. items stores every param in one flat list, and itemPositionMap stores, for each
 * step, the index in items of that step's last entry. size, getItemAtPosition and getCurrentList
 * all go through that map, and both lists are written to the Parcel after the base history state.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.TouchParams;

import java.util.List;

class TouchParamsList extends HistoryList<TouchParams> implements Parcelable {
    private final TruncatableLinkedList<Integer> itemPositionMap = new TruncatableLinkedList<Integer>();

    public TouchParamsList(int moveCapacity) {
        super(moveCapacity);
    }

    private TouchParamsList(Parcel in) {
        super(in);
        in.readTypedList(items, TouchParams.CREATOR);
        in.readList(itemPositionMap, Integer.class.getClassLoader());
    }

    @Override
    public void reset() {
        super.reset();
        itemPositionMap.clear();
    }

    @Override
    protected int size() {
        return itemPositionMap.size();
    }

    @Override
    protected TouchParams getItemAtPosition(int position) {
        int itemPosition = itemPositionMap.get(position);
        return super.getItemAtPosition(itemPosition);
    }

    public boolean add(List<TouchParams> list) {
        // redo 아이템 자르기
        itemPositionMap.truncate(currentPosition);

        // list 자르기
        int lastItemPosition = -1;
        if (itemPositionMap.size() > 0) {
            lastItemPosition = itemPositionMap.getLast();
            items.truncate(lastItemPosition);
        }

        boolean ret;
        // A null list is stored as a single null entry, so the step still takes one index. For
        // example, with map [2], a null add puts null at index 3 and records 3.
        if (list == null) {
            ret = items.add(null);
            itemPositionMap.add(lastItemPosition + 1);
        } else {
            ret = items.addAll(list);
            // Records the new last index. With an empty map (lastItemPosition -1), adding 3 params
            // records 2, and adding 2 more then records 4. An empty list records the previous
            // index again.
            itemPositionMap.add(list.size() + lastItemPosition);
        }

        onAdded();
        return ret;
    }

    @Override
    public List<TouchParams> getCurrentList() {
        // [0] null 있으면 제거
        int start = 0;
        // A null at index 0 comes from a null first add and is left out of the returned view.
        if (items.getFirst() == null) {
            start = 1;
        }

        // The end is exclusive, so +1 keeps the current step's last entry.
        int end = itemPositionMap.get(currentPosition) + 1;

        return items.subList(start, end);
    }

    /*
     * Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in this same order: base state, items, then the map.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(items);
        dest.writeList(itemPositionMap);
    }

    public static final Parcelable.Creator<TouchParamsList> CREATOR = new Parcelable.Creator<TouchParamsList>() {

        public TouchParamsList createFromParcel(Parcel in) {
            return new TouchParamsList(in);
        }

        public TouchParamsList[] newArray(int size) {
            return new TouchParamsList[size];
        }
    };

    @Override
    public String toString() {
        return "TouchParamsList cur=" + currentPosition + " items=" + items + " itemPositionMap=" + itemPositionMap;
    }
}
