package jp.quatenex.common.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The selector of post sources (camera, gallery, note...) that the post button opens and closes;
 * the post button shows as selected while the selector is open.
 */
public class PostSourceLayout extends LinearLayout {

	private ImageView postButtonImageView;

	public PostSourceLayout(Context context) {
		super(context);
	}

	public PostSourceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPostButtonImageView(ImageView postButtonImageView) {
		this.postButtonImageView = postButtonImageView;
	}

	public void togglePostSourceSelector(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
		if (postButtonImageView != null) {
			postButtonImageView.setSelected(show);
		}
	}
}
