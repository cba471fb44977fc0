/*
 * Declares the operations a list header helper must provide: attaching header views and the
 * adapter, lifecycle hooks, bitmap release and restore, pull selection, and loading, refreshing
 * and caching header values; HeaderFrameFactory returns its implementations.
 */
package jp.quatenex.pick.android.helper.frame;

import android.view.View;
import android.widget.BaseAdapter;

import jp.quatenex.common.android.widget.RefreshableListView;

/**
 * HeaderFrameは、ListのHeaderにFrameLayoutを設置して共通処理ができるようにしたヘルパーです。
 * fragmentのonInitializeから始まりonPauseに共通的に動くように立ち位置を設定します。
 *
 */
public interface HeaderFrame {

	public void addHeader(RefreshableListView listView, BaseAdapter adapter, View... frameLayouts);

	public void addHeader(RefreshableListView listView, BaseAdapter adapter);
	
	public void callOnInitialize();
	
	public void callOnResume();

	public void callOnPause();
	
	public void restoreBitmap();
	
	public void releaseBitmap();
	
	public boolean pullIsSelectByHeaderFrame();
	
	public void initSelectedFrame(int pullSelectedType);
	
	public void loadHeaderValues();
	
	public void refreshHeaderValues();
	
	public void loadHeaderValuesInCache();
	
	public void saveHeaderValuesInCache();
	
}
