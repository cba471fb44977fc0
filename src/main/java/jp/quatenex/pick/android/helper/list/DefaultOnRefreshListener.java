/*
 * Base for RefreshableListView refresh listeners that keeps the owning Activity for subclasses in
 * this package.
 */
package jp.quatenex.pick.android.helper.list;

import android.app.Activity;

import jp.quatenex.common.android.widget.RefreshableListView;

public abstract class DefaultOnRefreshListener implements RefreshableListView.OnRefreshListener {

	Activity owner;

	public DefaultOnRefreshListener(Activity owner) {
		this.owner = owner;
	}

}
