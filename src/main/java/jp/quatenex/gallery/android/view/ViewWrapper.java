/*
 * Base holder for the view whose children subclasses look up lazily.
 */
package jp.quatenex.gallery.android.view;

import android.view.View;

public class ViewWrapper {

	public View base;
	
	public ViewWrapper(View base) {
		this.base = base;
	}

}
