/*
 * Extends a list adapter with a batch of items whose new marks should be turned off, and with the
 * handlers that turn them off. Callers add items to a set, and disableNewMark passes that set and
 * a mark type to each registered handler in registration order, then empties the set for the next
 * batch.
 */
package jp.quatenex.pick.android.camera.common.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.adapter.newmark.NewMarkDisable;

public abstract class NewMarkAdapter<T> extends BaseAdapter {

    private List<NewMarkDisable<T>> disablerList = new ArrayList<NewMarkDisable<T>>();
    /**
     * A HashSet, so an item added twice keeps one entry; getDisableNewMarkSet returns this live
     * set.
     */
    private Set<T> disableNewMarkSet = new HashSet<T>();
    
    public void addNewMarkDisabler(NewMarkDisable<T> disabler) {
        if (disabler != null) {
            disablerList.add(disabler);
        }
    }

    public void addDisableNewMark(T disableItem) {
        disableNewMarkSet.add(disableItem);
    }
    
    public Set<T> getDisableNewMarkSet() {
    	return disableNewMarkSet;
    }

    public void disableNewMark(NewMarkType newMarkType) {
        for (NewMarkDisable<T> d : disablerList) {
            d.disable(disableNewMarkSet, newMarkType);
        }
        disableNewMarkSet.clear();
    }
}
