/*
 * Takes the BorderParam from the intent, loads the source bitmap and sets up the BorderView
 * preview, the style list and the width seek bar. Both controls write straight into
 * borderParam.borderLastEdit and refresh the preview, so the returned result carries the user's
 * last choices. On Done, the chosen style, pixel width and display scale go to BorderImageBuilder,
 * whose callback sets RESULT_OK and finishes.
 */
package jp.quatenex.pick.android.camera.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.List;

import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.CameraBaseFragmentActivity;
import jp.quatenex.pick.android.camera.activity.param.BorderParam;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.model.PatternProperties;
import jp.quatenex.pick.android.camera.common.model.PatternStyle;
import jp.quatenex.pick.android.camera.crop.helper.BorderImageBuilder;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.crop.view.BorderView;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.helper.OnDefaultSeekBarChangeListener;

/**
 * Second step of a photo stamp: the cropped shape (BorderParam.imageUri, cut by shapeItem) gets a
 * border of the chosen style and width; the result is written to outImageUri and a BorderResult
 * (display scale and last edit) goes back under "resultBorder".
 */
public class CropBorderActivity extends CameraBaseFragmentActivity {

	/**
	 * Its borderLastEdit is edited in place by the style list and the seek bar.
	 */
	private BorderParam borderParam;
	private BorderView borderView;
	private Bitmap srcBitmap;
	private List<PatternStyle> borderStyles;
	private ViewGroup styleListLayout;
	private SeekBar borderWidthSeekBar;

	public static void startActivityForResult(Activity activity, BorderParam param, int requestCode) {
		Intent intent = new Intent(activity, CropBorderActivity.class);
		intent.putExtra(BorderParam.PARAM_BORDER, param);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_crop_border_layout);

		borderParam = getIntent().getParcelableExtra(BorderParam.PARAM_BORDER);
		// Missing input finishes without setResult, so the caller gets RESULT_CANCELED.
		if (borderParam == null || borderParam.imageUri == null || borderParam.shapeItem == null) {
			finish();
			return;
		}
		// Only the path of the URI is used.
		srcBitmap = BitmapLoader.loadBitmap(borderParam.imageUri.getPath());
		if (srcBitmap == null) {
			CustomToastHelper.show(R.string.photo_load_error);
			finish();
			return;
		}

		borderView = (BorderView) findViewById(R.id.border_view);
		borderStyles = PatternProperties.getBorderStyle();
		// A saved position beyond the current style list is reset, so borderStyles.get below stays
		// in range.
		if (borderParam.borderLastEdit.borderStylePosition >= borderStyles.size()) {
			borderParam.borderLastEdit.reset();
		}

		// The shape is shown at the width of the screen less the room kept for the widest border.
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		float borderRoom = getResources().getDimensionPixelSize(R.dimen.crop_border_max_width);
		// The longer side fills the room left; e.g. 1080 px wide, 80 px of border room and a
		// 2000x1500 bitmap give (1080 - 80) / 2000 = 0.5.
		float displayScale = (displayWidth - borderRoom) / Math.max(srcBitmap.getWidth(), srcBitmap.getHeight());
		borderView.setBitmap(srcBitmap, displayScale, displayWidth);
		borderView.setBorderStyle(borderStyles.get(borderParam.borderLastEdit.borderStylePosition));
		borderView.setBorderWidth(toBorderWidth(borderParam.borderLastEdit.borderWidthProgress));
		borderView.setShapeItem(borderParam.shapeItem);

		initStyleList();

		borderWidthSeekBar = (SeekBar) findViewById(R.id.border_width_seekbar);
		// Set before the listener is attached, so no extra refresh runs; the width was already
		// applied above.
		borderWidthSeekBar.setProgress(borderParam.borderLastEdit.borderWidthProgress);
		borderWidthSeekBar.setOnSeekBarChangeListener(new OnDefaultSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The raw progress (dp) is saved; only the view gets pixels.
				borderParam.borderLastEdit.borderWidthProgress = progress;
				borderView.setBorderWidth(toBorderWidth(progress));
				borderView.refreshBorder();
			}
		});

		findViewById(R.id.border_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.border_done_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	private int toBorderWidth(int progress) {
		// Progress is in dp; e.g. progress 10 at density 2.625 gives 26 px, truncated.
		return (int) (progress * getResources().getDisplayMetrics().density);
	}

	private void initStyleList() {
		styleListLayout = (ViewGroup) findViewById(R.id.border_style_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < borderStyles.size(); i++) {
			final int position = i;
			View item = inflater.inflate(R.layout.camera_crop_border_item_layout, styleListLayout, false);
			ImageView thumb = (ImageView) item.findViewById(R.id.border_style_thumb);
			thumb.setImageResource(borderStyles.get(i).thumbResId);
			// Marks the saved style as selected.
			item.setSelected(position == borderParam.borderLastEdit.borderStylePosition);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectStyle(position);
				}
			});
			styleListLayout.addView(item);
		}
	}

	void selectStyle(int position) {
		// Child index equals style index because initStyleList adds one child per style, in order.
		// The old mark is cleared before the new one is set.
		styleListLayout.getChildAt(borderParam.borderLastEdit.borderStylePosition).setSelected(false);
		styleListLayout.getChildAt(position).setSelected(true);
		borderParam.borderLastEdit.borderStylePosition = position;
		borderView.setBorderStyle(borderStyles.get(position));
		borderView.refreshBorder();
	}

	private void onDone() {
		// Final so the callback can put the same scale into the BorderResult.
		final float displayScale = borderView.getDisplayScale();
		PatternStyle style = borderStyles.get(borderParam.borderLastEdit.borderStylePosition);
		new BorderImageBuilder(this, srcBitmap, borderParam.shapeItem, style, borderView.getBorderWidth(), displayScale,
				borderParam.outImageUri, new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						// borderLastEdit goes back with the result so the next session can restore
						// the style and width.
						intent.putExtra(BorderResult.RESULT_BORDER, new BorderResult(displayScale, borderParam.borderLastEdit));
						setResult(RESULT_OK, intent);
						finish();
					}
				}).run();
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate finished early.
		if (borderView != null) {
			borderView.release();
		}
		BitmapHelper.releaseBitmapSafely(srcBitmap);
		super.onDestroy();
	}
}
