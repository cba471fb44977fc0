/*
 * A title-less dialog whose only content is a ProgressBar spinner sized to wrap itself; both
 * constructors run the same init.
 */
package jp.quatenex.gallery.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class CenterLockedSpinningDialog extends Dialog {
	
	public CenterLockedSpinningDialog(Context context) {
		super(context);
		init();
	}
	
	public CenterLockedSpinningDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	private void init() {
		// This must run before addContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ProgressBar pb = new ProgressBar(getContext());
		pb.setPadding(20, 20, 20, 20);
		addContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	
}
