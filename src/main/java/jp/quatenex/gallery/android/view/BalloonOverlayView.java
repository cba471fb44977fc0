package jp.quatenex.gallery.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import jp.quatenex.gallery.R;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private LinearLayout balloonLayout;
	private TextView title;
	private TextView snippet;

	/**
	 * Create the BalloonOverlayView. Its only purpose is to inflate the layout described by gallery_mapview_balloon_overlay.<br/>
	 * 
	 * Two TextViews (title and snippet) are filled with the title and snippet from the OverlayItem.
	 * 
	 * @param context
	 * @param balloonBottomOffset
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// The bottom padding lifts the balloon by balloonBottomOffset pixels, so the marker drawn
		// under it stays visible; the 10 px sides keep it off the frame edges.
		setPadding(10, 0, 10, balloonBottomOffset);

		balloonLayout = new LinearLayout(context);
		balloonLayout.setVisibility(VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into balloonLayout attaches the layout to it, so the returned view is
		// balloonLayout itself and the TextViews are looked up inside it.
		View v = inflater.inflate(R.layout.gallery_mapview_balloon_overlay, balloonLayout);
		title = (TextView) v.findViewById(R.id.mapview_balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.mapview_balloon_item_snippet);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(balloonLayout, params);
	}
	
	/**
	 * Shows the title and snippet of the given item; a missing title or an empty snippet hides its TextView.
	 */
	public void setData(Item item) {
		// setData makes the whole balloon visible again on every call.
		balloonLayout.setVisibility(VISIBLE);
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}
		// An empty snippet counts as missing, while an empty but non-null title is still shown.
		if (item.getSnippet() != null && !"".equals(item.getSnippet())) {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(View.GONE);
		}
	}

}
