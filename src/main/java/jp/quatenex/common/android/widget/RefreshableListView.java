package jp.quatenex.common.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import jp.quatenex.common.android.widget.listview.CommonListView;

/**
 * The list the screens find under R.id.refreshable_list: pulling down past the top asks the
 * listener for a header refresh, reaching the loading footer asks it for more rows.
 */
public class RefreshableListView extends CommonListView {

	public static interface OnRefreshListener {
		public void onHeaderRefresh();
		public void onFooterRefresh();
		public void onEmptyList();
	}

	private OnRefreshListener onRefreshListener;

	public RefreshableListView(Context context) {
		super(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public void showRefreshList() {
		if (onRefreshListener != null) {
			onRefreshListener.onHeaderRefresh();
		}
	}

	@Override
	public void showMoreList() {
		if (onRefreshListener != null) {
			onRefreshListener.onFooterRefresh();
		}
	}

	public void onHeaderRefreshComplete() {
		notifyShowListCompleted();
		checkEmptyList();
	}

	public void onFooterRefreshComplete() {
		notifyShowListCompleted();
		checkEmptyList();
	}

	/** Tells the listener when a finished load left no data rows in the adapter. */
	private void checkEmptyList() {
		ListAdapter adapter = getAdapter();
		if (onRefreshListener != null && adapter != null
				&& adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount() <= 0) {
			onRefreshListener.onEmptyList();
		}
	}

	/** Shows the loading footer (and so the load-more trigger) only while there is a next page. */
	public void setLoadingFooterView(boolean hasNext) {
		enableMoreList(hasNext);
	}

	public void showLoadingFooterView() {
		enableMoreList(true);
	}

	public void hideLoadingFooterView() {
		enableMoreList(false);
	}
}
