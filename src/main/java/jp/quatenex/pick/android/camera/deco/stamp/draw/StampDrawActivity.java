/*
 * Runs the stamp drawing screen. A static launcher packs the photo size and mode flags into an
 * intent, and onCreate reads them back, caps the height to the preview area, sizes the picture
 * container and builds a StampDrawController that receives the screen's later events. Back
 * presses, brush choices returned from the brush picker, and saved or restored state are all
 * passed to that controller, with tooltips handling back first. On resume, when photo backgrounds
 * are enabled and none is loaded, a worker thread fetches the combined photo from the memory
 * cache, then the file cache, and posts it to the background view.
 */
package jp.quatenex.pick.android.camera.deco.stamp.draw;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.BaseActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.PreviewLayoutHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipControllerImpl;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParser;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDao;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyExecutor;
import jp.quatenex.pick.camera.R;

public class StampDrawActivity extends BaseActivity {

	/**
	 * Asks the holder on every call, so the launched class follows the strategy held at launch
	 * time.
	 */
	static ProcessPolicyStrategy getStrategy() {
		return ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
	}

	/**
	 * Default edge length for both width and height when the launching intent lacks the size
	 * extras.
	 */
	public final static int RESIZE_PHOTO_SIZE = 640;

	public static final String PARAM_PHOTO_WIDTH = "photoWidth";
	public static final String PARAM_PHOTO_HEIGHT = "photoHeight";
	public static final String PARAM_SUPPORT_PHOTO_BG = "supportPhotoBG";
	public static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";
	public static final String RESULT_STAMP_CENTER = "resultStampCenter";
	public static final String RESULT_PHOTO_URI = "resultPhotoUri";

	/**
	 * Starts with request code DecoConst.REQ_CODE_STAMP_DRAW, so the caller's onActivityResult
	 * must match that code. The arguments become extras read in onCreate and
	 * preparePhotoImageAsync.
	 */
	public static void startActivityForResult(final Activity activity, final int photoWidth, final int photoHeight,
	        final boolean supportPhotoBG, final boolean isBeautyMode) {
		Intent intent = new Intent(activity, getStrategy().getStampDrawActivityClass());
		intent.putExtra(PARAM_PHOTO_WIDTH, photoWidth);
		intent.putExtra(PARAM_PHOTO_HEIGHT, photoHeight);
		intent.putExtra(PARAM_SUPPORT_PHOTO_BG, supportPhotoBG);
		intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);

		activity.startActivityForResult(intent, DecoConst.REQ_CODE_STAMP_DRAW);
	}

	/**
	 * Request code for the brush picker. onActivityResult applies a chosen effect only for this
	 * code together with RESULT_OK.
	 */
	public static final int REQ_CODE_SELECT_BRUSH = 101;

	private StampDrawController stampDrawController;
	private TooltipController tooltipController;

	private int photoWidth;
	private int photoHeight;

	/**
	 * Stays null until preparePhotoImage finds a cached bitmap. It is assigned on a worker thread
	 * and read on the UI thread.
	 */
	private SafeBitmap photoImg;

	/**
	 * Assigned only in load().
	 */
	ShapeResourceParser parser;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_stamp_draw_layout);
		final Intent intent = getIntent();

		// Missing extras fall back to 640, so an intent without sizes gives a 640x640 area before
		// the height cap.
		photoWidth = intent.getIntExtra(PARAM_PHOTO_WIDTH, RESIZE_PHOTO_SIZE);
		photoHeight = intent.getIntExtra(PARAM_PHOTO_HEIGHT, RESIZE_PHOTO_SIZE);

		final int previewHeight = PreviewLayoutHelper.calcPreviewLayoutHeight(this, true);

		// Caps only the height and leaves the width alone, so the aspect ratio is not kept. For
		// example, 640x640 with a preview height of 500 becomes 640x500.
		if (photoHeight > previewHeight) {
			photoHeight = previewHeight;
		}

		// Must run after the cap, because initView copies the final photoWidth and photoHeight
		// into the layout params.
		initView();
		tooltipController = new TooltipControllerImpl(this, getWindow().getDecorView());

		boolean isBeautyMode = intent.getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);
		// Receives the capped size and the tooltip controller, so tooltipController has to be
		// built first.
		stampDrawController = new StampDrawController(this, tooltipController, photoWidth, photoHeight, isBeautyMode);
		// Runs after the controller exists, because the database work calls
		// setLastSelectedBrushTab on it.
		initLastSelectedBrushTab();
	}

	private void initView() {
		final View view = findViewById(R.id.picture_image_parent);
		view.getLayoutParams().width = photoWidth;
		view.getLayoutParams().height = photoHeight;
		view.requestLayout();
	}

	private void initLastSelectedBrushTab() {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainer container = BeanContainerImpl.instance();
				DBContainer cameraDB = container.getBean(DBContainer.class);
				HistoryDao historyDBUtil = cameraDB.historyDao;

				// 사용한 브러쉬 히스토리나 나만의 스티커 브러쉬가 있으면 히스토리 탭으로
				if (!(historyDBUtil.getBrushList().isEmpty()) || !(historyDBUtil.getMyStampBrushList().isEmpty())) {
					stampDrawController.setLastSelectedBrushTab(BrushTabType.HISTORY);
				}
				// Always returns true, so onSucceeded runs even when no tab was changed. Both
				// callbacks are empty.
				return true;
			}

			@Override
			protected void onSucceeded() {
			}

			@Override
			protected void onFailed() {
			}
		};
		dbTask.execute();
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key press hides all tooltips before normal dispatch.
		tooltipController.hideAll();
		super.onUserInteraction();
	}

	@Override
	public void onBackPressed() {
		// An open tooltip consumes the press. Only when it declines does the controller handle
		// back. super.onBackPressed is not called, so the activity does not finish on its own
		// here.
		if (!tooltipController.onBackPressed()) {
			stampDrawController.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			// The tab is set for any result that carries data, including cancels and other request
			// codes. A missing extra passes null to the controller.
			final BrushTabType brushTabType = (BrushTabType) data.getSerializableExtra("brushTapType");
			stampDrawController.setLastSelectedBrushTab(brushTabType);
			if (resultCode == RESULT_OK && requestCode == REQ_CODE_SELECT_BRUSH) {
				// A value of 0 means no image id was sent, so the style button keeps its current
				// image.
				final int btnImage = data.getIntExtra("brushEffectImageId", 0);
				if (btnImage != 0) {
					stampDrawController.setStyleBtnImageResource(btnImage);
				}
				final BrushEffectInfo selectedEffect = (BrushEffectInfo) data.getSerializableExtra("brushEffect");
				stampDrawController.onSelectBrushEffect(selectedEffect);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The controller restores its state before super restores view state.
		stampDrawController.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but preparePhotoImageAsync does nothing once photoImg holds a
		// bitmap.
		preparePhotoImageAsync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		stampDrawController.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		tooltipController.hideAll();

		stampDrawController.onDestory();

		super.onDestroy();
	}

	private void preparePhotoImageAsync() {
		// Loads only when no bitmap is held and the caller enabled photo backgrounds. Otherwise
		// the background view is left unchanged.
		if (SafeBitmap.getBitmapSafely(photoImg) == null) {
			boolean supportPhotoBG = getIntent().getBooleanExtra(PARAM_SUPPORT_PHOTO_BG, false);
			if (supportPhotoBG) {
				HandyExecutor.execute(new Runnable() {

					@Override
					public void run() {
						preparePhotoImage();
					}
				});
			}
		}
	}

	private void preparePhotoImage() {
		final BeanContainer container = BeanContainerImpl.instance();

		// Both caches use the same key. The file cache is checked only when the memory cache
		// misses.
		photoImg = ((ImageMemoryCacherImpl) container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class))
		        .getSafeBitmapFromCache("combinedPhotoURIForStampDraw");

		// 메모리에 캐시가 없을 경우 파일에 존재하는지 확인
		if (SafeBitmap.getBitmapSafely(photoImg) == null) {
			photoImg = ((ImageFileCacherImpl) container.getBean("noResourceImageFileCacher", ImageFileCacher.class))
			        .getSafeBitmapFromCache("combinedPhotoURIForStampDraw");
		}

		if (SafeBitmap.getBitmapSafely(photoImg) != null) {
			// The controller receives the bitmap on the worker thread. Only the view update is
			// posted to the UI thread.
			stampDrawController.setPhotoImage(photoImg);
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View view = findViewById(R.id.stamp_draw_bg_photo);
					// Checked again because the view may be absent, or the bitmap gone, by the
					// time the posted runnable executes.
					if (view != null && SafeBitmap.getBitmapSafely(photoImg) != null) {
						Resources r = getResources();
						Drawable d = new BitmapDrawable(r, photoImg.getBitmap());
						view.setBackgroundDrawable(d);
					}
				}
			});
		}
	}

	public void load() {

		// onResult ignores the outcome. The only product is the parser stored in the parser field.
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

			@Override
			public void onResult(boolean executed, Exception causedException) {
			}

			@Override
			public boolean executeExceptionSafely() {

				parser = new ShapeResourceParserImpl(StampDrawActivity.this, R.raw.stamp_draw_brush_preview);
				parser.run();

				return true;
			}
		});
		task.execute();
	}
}
