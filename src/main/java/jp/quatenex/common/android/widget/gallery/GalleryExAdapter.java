package jp.quatenex.common.android.widget.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a GalleryEx over a list of items, with the two item layouts (for even and odd
 * positions) inflated once from the given layout for subclasses to fill.
 */
public abstract class GalleryExAdapter extends BaseAdapter {

	protected final Activity owner;
	protected final View evenLayout;
	protected final View oddLayout;
	private final List<Object> items = new ArrayList<Object>();

	public GalleryExAdapter(Activity owner, int layoutResId) {
		this.owner = owner;
		LayoutInflater inflater = LayoutInflater.from(owner);
		evenLayout = inflater.inflate(layoutResId, null);
		oddLayout = inflater.inflate(layoutResId, null);
	}

	public void setItems(List<?> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
