/*
 * Implements HeaderFrame with no header of its own: it only attaches the caller's views and
 * adapter to the list, and every lifecycle, bitmap and cache hook does nothing.
 */
package jp.quatenex.pick.android.helper.frame;

import android.view.View;
import android.widget.BaseAdapter;

import jp.quatenex.common.android.widget.RefreshableListView;

public class EmptyProfileFrame implements HeaderFrame {

	public void addHeader(RefreshableListView listView,
			BaseAdapter adapter, View... frameLayouts) {
	    // A null or empty array adds no header views; any views that are given are added before
	    // the two-argument overload attaches the adapter.
	    if(frameLayouts != null && frameLayouts.length > 0) {
	        for(View frameLayout : frameLayouts) {
	            listView.addHeaderView(frameLayout);
	        }
	    }
	    addHeader(listView, adapter);
	}
	
	@Override
    public void addHeader(RefreshableListView listView, BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

	@Override
	public void callOnInitialize() {
	}

	@Override
	public void callOnPause() {
	}

	@Override
	public void callOnResume() {
	}

	@Override
	public void releaseBitmap() {
	}

	@Override
	public void restoreBitmap() {
	}

	@Override
	public boolean pullIsSelectByHeaderFrame() {
		return false;
	}

	@Override
	public void initSelectedFrame(int pullSelectedType) {
	}

	@Override
	public void loadHeaderValues() {
	}

	@Override
	public void refreshHeaderValues() {
	}

	@Override
	public void loadHeaderValuesInCache() {
	}

	@Override
	public void saveHeaderValuesInCache() {
	}

	
}
