/*
 * Lazily looks up and caches the date, day-of-week and image-count TextViews of one header view,
 * so repeated getter calls cost one findViewById each.
 */
package jp.quatenex.gallery.android.view;

import android.view.View;
import android.widget.TextView;

import jp.quatenex.gallery.R;

public class ImageHeaderWrapper extends ViewWrapper {

	/**
	 * Each stays null until the matching getter first finds the view.
	 */
	TextView date;
	TextView dayOfWeek;
	TextView imageCount;
	
	public ImageHeaderWrapper(View v) {
		super(v);
	}
	
	public TextView getDate() {
		if (date == null) {
			date = (TextView) base.findViewById(R.id.date);
		}
		return date;
	}

	public TextView getDayOfWeek() {
		if (dayOfWeek == null) {
			dayOfWeek = (TextView) base.findViewById(R.id.day_of_week);
		}
		return dayOfWeek;
	}

	public TextView getImageCount() {
		if (imageCount == null) {
			imageCount = (TextView) base.findViewById(R.id.image_count);
		}
		return imageCount;
	}
	
}
