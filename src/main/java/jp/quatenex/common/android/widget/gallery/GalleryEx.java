package jp.quatenex.common.android.widget.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A Gallery that reports taps, selection changes and its own size changes to one listener.
 */
@SuppressWarnings("deprecation")
public class GalleryEx extends Gallery {

	public static interface OnGalleryExListener {
		public void onSingleTapUp();
		public void onItemSelected(int position);
		public void onChangeLayout(int width, int height);
	}

	private OnGalleryExListener onGalleryExListener;

	public GalleryEx(Context context) {
		super(context);
		initialize();
	}

	public GalleryEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public GalleryEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (onGalleryExListener != null) {
					onGalleryExListener.onItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void setOnGalleryExListener(OnGalleryExListener onGalleryExListener) {
		this.onGalleryExListener = onGalleryExListener;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean result = super.onSingleTapUp(e);
		if (onGalleryExListener != null) {
			onGalleryExListener.onSingleTapUp();
		}
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onGalleryExListener != null) {
			onGalleryExListener.onChangeLayout(w, h);
		}
	}

	/** Lays the items out again after the adapter's items or the gallery's size changed. */
	public void updateLayout() {
		if (getAdapter() instanceof GalleryExAdapter) {
			((GalleryExAdapter) getAdapter()).notifyDataSetChanged();
		}
		requestLayout();
	}
}
