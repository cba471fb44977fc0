/*
 * Runs a batch test of frame generation. Frame data is loaded in the background into a list, and
 * each Make tap renders every entry that is not a frame set at the typed x:y ratio, as a thumbnail
 * or at full size. Each result is checked for size and aspect ratio, logged in black or red to a
 * scrolling text view, optionally saved as JPEG and then released. A blue summary line with the
 * counts and total time ends the run. The frame list is set only by the load listener, and a new
 * run is refused while the previous task is unfinished.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.image.StopWatch;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.pick.android.camera.common.preference.SavePreference.PhotoType;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapSaver;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator;
import jp.quatenex.pick.android.camera.deco.frame.FrameListContainer;
import jp.quatenex.pick.android.camera.deco.frame.FrameMaker;
import jp.quatenex.pick.android.camera.deco.frame.FramePropertyModel;
import jp.quatenex.pick.android.camera.resource.bo.FrameBo;
import jp.quatenex.pick.android.camera.resource.bo.FrameBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.IMEStatusChangeHelper;
import jp.quatenex.pick.camera.R;

public class TestFrameMakeActivity extends Activity {
	private EditText xRatioEditText;
	private EditText yRatioEditText;
	private TextView logTextView;
	private ScrollView scrollView;
	private FrameMaker frameMaker = new FrameMaker();
	private boolean isThumbnail = true;
	private boolean save = false;
	private HandyAsyncTaskEx frameMakingTask;
	private FrameBo frameBo;
	/**
	 * Null until the load listener fills it; onMakeFrameBtnClick refuses to run while it is null
	 * or empty.
	 */
	private List<FramePropertyModel> frameList;
	
	/**
	 * The success text also decides the outcome: makeFrame and getLogStr both test a log line for
	 * this substring.
	 */
	private static final String SUCESS_STR = "succeed : ";
	private static final String FAIL_STR = "failed : ";
	
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, TestFrameMakeActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The gallery's ToastHelper is used here: its helpers are set up as the gallery's own screens do.
		if (GalleryApplication.getAppContext() == null) {
			GalleryApplication.init(getApplicationContext());
		}
		setContentView(R.layout.camera_test_frame_make_layout);
		
		xRatioEditText = (EditText)findViewById(R.id.x_ratio_edit_text);
		xRatioEditText.setOnFocusChangeListener(editTextFocusChangeListener);
		yRatioEditText = (EditText)findViewById(R.id.y_ratio_edit_text);
		yRatioEditText.setOnFocusChangeListener(editTextFocusChangeListener);
		scrollView = (ScrollView) findViewById(R.id.frame_log_scroll_view);
		logTextView = (TextView) findViewById(R.id.frame_make_log_text_view);
		
		frameBo = new FrameBoImpl(this);
		// savedInstanceState is kept for FrameListContainer.init, which runs when the data
		// arrives.
		loadFrameData(savedInstanceState);
	}
	
	public void loadFrameData(final Bundle savedInstanceState) {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				
				// The load outcome arrives through this listener, not through the return value;
				// the command returns true once load has been called.
				frameBo.load(new OnLoadListener() {
					@Override
					public void onException(Exception e) {
						ToastHelper.show("Data load fail!!");
					}

					@Override
					public void onDataLoaded() {
						ToastHelper.show("Frame data load completed!!");
						
						FrameListContainer listContainer = new FrameListContainer();
						// Merges frameBo's full list and free-supported list, and the resulting
						// overall list replaces frameList.
						listContainer.init(frameBo.getList(), frameBo.getFreeSupportedList(), savedInstanceState, true, null);
						frameList = listContainer.getOverallList();
					}
				});
				
				return true;
			}

			@Override
			public void onResult(boolean isSuccess, Exception exception) {
				if (!isSuccess) ToastHelper.show("Data load fail!!");
			}
		});
		
		task.execute();
	}
	
	public void onMakingTypeBtnClick(View view) {
		ToggleButton btn = (ToggleButton)view;
		// Checked means full size and unchecked means thumbnail. The value is read at the next
		// Make tap, so a run already in progress is not affected.
		isThumbnail = !btn.isChecked();
	}
	
	public void onSaveBtnClick(View view) {
		ToggleButton btn = (ToggleButton)view;
		save = btn.isChecked();
	}
	
	public void onMakeFrameBtnClick(View view) {
		// Both keyboards are hidden before the inputs are validated.
		IMEStatusChangeHelper.hideIME(this, xRatioEditText);
		IMEStatusChangeHelper.hideIME(this, yRatioEditText);
		
		// The data may still be loading or may have failed to load; nothing runs until frameList
		// has entries.
		if (frameList == null || frameList.isEmpty()) {
			ToastHelper.show("Empty frame data!!");
			return;
		}
		
		float xRatio = 0f;
		float yRatio = 0f;
		
		try {		
			// Math.abs turns a typed -4 into 4. Empty or non-numeric text throws and shows the
			// format toast.
			xRatio = Math.abs(Float.parseFloat(xRatioEditText.getText().toString()));
			yRatio = Math.abs(Float.parseFloat(yRatioEditText.getText().toString()));
		} catch (Exception e) {
			ToastHelper.show("Wrong number format!!");
			return;
		}
		
		// criteriaRatio is 9/16 = 0.5625, and the shorter value over the longer must reach it.
		// Inputs of 3 and 4 give 0.75 and pass, while 1 and 2 give 0.5 and are refused. The order
		// of x and y does not matter.
		float criteriaRatio = 1f / 16f * 9f;
		float ratio = Math.min(xRatio, yRatio) / Math.max(xRatio, yRatio);
		if(ratio < criteriaRatio) {
			ToastHelper.show("Out of ratio range!!");
			return;
		}
		
		// A task that is pending or running blocks a new run; a finished task may be replaced.
		if (frameMakingTask != null && frameMakingTask.getStatus() != AsyncTask.Status.FINISHED) {
			ToastHelper.show("FrameMakingTask is already running!!");
			return;
		}
		
		logTextView.setText("");
		makeFrame(xRatio, yRatio, save, isThumbnail);
	}
	
	private void makeFrame(final float xRatio, final float yRatio, final boolean saveImage, final boolean isThumbnail) {
		frameMakingTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			// The counters live in the command, so the loop and onResult share them. Frame sets
			// are skipped and are not counted in the total.
			int totalCount = 0;
			int failCount = 0;
			int successCount = 0;
			StopWatch stopWatch1 = new StopWatch();
			StopWatch stopWatch2 = new StopWatch();
			
			@Override
			public boolean executeExceptionSafely() throws Exception {
				// stopWatch1 spans the whole loop. stopWatch2 is restarted for each frame and
				// times only makeFrame, not logging or saving.
				stopWatch1.start();
				for (FramePropertyModel frame : frameList) {
					if (frame.isFrameSet()) continue;
					stopWatch2.start();
					SafeBitmap bitmap = frameMaker.makeFrame(frame, xRatio, yRatio, isThumbnail);
					stopWatch2.stop();
					
					SpannableStringBuilder ssb = getLogStr(bitmap, frame, xRatio, yRatio, isThumbnail, stopWatch2.getElapsedTimeMillis());
					refreshLogTextView(ssb);
					
					// A frame counts as a success when its log line holds the success text, the
					// same test getLogStr uses to pick black over red.
					if(ssb.toString().contains(SUCESS_STR))
						successCount++;
					else
						failCount++;
					
					if (saveImage) CameraBitmapSaver.saveImageToExternal(TestFrameMakeActivity.this, new PhotoBitmapOperator.CapturedImage(bitmap), frame.getName(), Bitmap.CompressFormat.JPEG, PhotoType.DECORATED, null);
					// Released only after logging and saving, since both read the bitmap.
					if (bitmap != null) bitmap.release();
					totalCount++;
				}
				stopWatch1.stop();
				return true;
			}

			@Override
			public void onResult(boolean isSuccess, Exception exception) {
				StringBuilder sb = new StringBuilder();
				sb.append("----- END : ");
				sb.append("total = " + totalCount);
				sb.append(", success = " + successCount);
				sb.append(", fail = " + failCount);
				sb.append(", make time = " + stopWatch1.getElapsedTimeMillis() + "ms");
				sb.append(" -----");
				SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
				ssb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				refreshLogTextView(ssb);
				
				// Asks the media scanner to index the files in the save directory, so saved files
				// can show up in the gallery.
				if (saveImage) {
					// listFiles returns null when the path is not a readable directory, and the
					// scan is then skipped.
					File[] files = new File(String.valueOf(CameraBitmapSaver.getSaveDirectory())).listFiles();
					if (files != null) {
						String[] paths = new String[files.length];
						for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
						MediaScannerConnection.scanFile(TestFrameMakeActivity.this, paths, null, null);
					}
				}
			}
		});
		
		frameMakingTask.execute();
	}
	
	/**
	 * Focusing either ratio field clears its text and opens the keyboard, so each value is typed
	 * fresh.
	 */
	private EditText.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(hasFocus) {
				EditText editText = (EditText) view;
				editText.setText("");
				IMEStatusChangeHelper.showIME(TestFrameMakeActivity.this, editText);
			}
		}

	};
	
	private void refreshLogTextView(final SpannableStringBuilder ssb) {
		// Posting queues the append and the scroll on the view's UI thread in call order, so code
		// running off that thread can still log.
		scrollView.post(new Runnable() {
			public void run() {
				logTextView.append(ssb);
				// Scrolling to the text view's height keeps the newest line in view.
				scrollView.scrollTo(0, logTextView.getHeight());
			}
		});
	}
	
	/**
	 * A result passes only if the bitmap exists, its longer side is at least 129 px for a
	 * thumbnail or 640 px otherwise, and its width over height lies within 0.04 of x over y,
	 * inclusive. For example, x 3 and y 4 give 0.75: a 480 x 640 bitmap (0.75) passes, and a 520 x
	 * 640 one (0.8125) fails on ratio.
	 */
	private SpannableStringBuilder getLogStr(SafeBitmap bitmap, FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, long elapsedTime) {
		boolean isSuccess = bitmap != null && bitmap.getBitmap() != null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("Make ");
		if (isSuccess) {
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			int maxSize = (int) Math.max(width, height);
			boolean isCorrectSize = isThumbnail ? maxSize >= 129 : maxSize >= 640;
			
			if (isCorrectSize) {
				float originRatio = xRatio / yRatio;
				float bitmapRatio = width / height;
				boolean correctRatio = (originRatio + 0.04f >= bitmapRatio && originRatio - 0.04f <= bitmapRatio);
				if (correctRatio)
					sb.append(SUCESS_STR);
				else
					sb.append(FAIL_STR + "incorrect ratio : originRatio = " + originRatio + ", bitmapRatio = " + bitmapRatio + " : ");
			} else {
				sb.append(FAIL_STR + "incorrect size : width = " + width + ", height = " + height + " : ");
			}
		} else {
			sb.append(FAIL_STR + "bitmap is null : ");
		}
		sb.append("Name = " + frame.getName() + ", elapsedTime = " + elapsedTime + "ms");
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Success lines are black. Failure lines are red and also list the frame type and
		// rendering type. The color span covers the whole line, including its newline.
		if(sb.toString().contains(SUCESS_STR))
		{
			sb.append("\n");
			ssb.append(sb.toString());
			ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else
		{
			sb.append(", FType = " + frame.getFrameType() + ", RType = " + frame.item.getRenderingType() + "\n");
			ssb.append(sb.toString());
			ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
}
