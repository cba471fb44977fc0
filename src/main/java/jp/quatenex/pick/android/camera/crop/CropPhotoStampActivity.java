/*
 * Drives the photo-stamp crop screen: it loads the source image through CropHelper, lets the user
 * crop with a predefined shape picked from a horizontal thumbnail list or with a free-drawn path
 * (dot, drawing or curve tool), then crops, scales and writes the result to the output URI. Shape
 * outlines are parsed from a raw XML resource by a background task into a name-to-path map. Taps,
 * restores and save requests that arrive before that task ends are queued in
 * remainedShapePathPosition, remainedShapePathName and reserveSaving, and replayed when it
 * finishes. Saving runs on a progress task, and the result either returns to the caller in
 * crop-only mode or goes on to CropBorderActivity, whose result is forwarded back. Each mode's
 * display state is stored in the crop view before every mode switch, save and instance-state save,
 * so it can be shown again later.
 */
package jp.quatenex.pick.android.camera.crop;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.CameraBaseFragmentActivity;
import jp.quatenex.pick.android.camera.activity.param.BorderParam;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampEditParam;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.ButtonHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.PreviewLayoutHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.crop.adapter.ShapeCropThumbAdapter;
import jp.quatenex.pick.android.camera.crop.helper.BitmapManager;
import jp.quatenex.pick.android.camera.crop.helper.CropHelper;
import jp.quatenex.pick.android.camera.crop.helper.CropHelper.OnBitmapLoadListener;
import jp.quatenex.pick.android.camera.crop.helper.Util;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropPathItem;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropThumbItem;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropThumbProperties;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParser;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.pick.android.camera.crop.view.CropImageView;
import jp.quatenex.pick.android.camera.crop.view.CropImageView.CropMode;
import jp.quatenex.pick.android.camera.crop.view.FreeDrawPreviewMinimap;
import jp.quatenex.pick.android.camera.crop.view.FreeDrawView;
import jp.quatenex.pick.android.camera.crop.view.FreeDrawView.FreeDrawMode;
import jp.quatenex.pick.android.camera.crop.view.HighlightView;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.OnDefaultSeekBarChangeListener;
import jp.quatenex.pick.android.nstat.NStatHelper;

/**
 * 포토 스탬프 기능의 크롭 액티비티
 */
public class CropPhotoStampActivity extends CameraBaseFragmentActivity {

	/**
	 * Statistics area codes: LPC is used when the intent's fromLiveMode extra is true, PSC
	 * otherwise, and getBorderParam reads the choice back to set fromLiveMode for the next screen.
	 */
	public static final String AREA_CODE_LPC = "cmr_lpc"; 	// Live Photo Camera
	public static final String AREA_CODE_PSC = "cmr_psc";		// Photo Stamp Camera
	
	/**
	 * Boolean intent extra key; when it is absent the value is false, which selects the PSC area
	 * code.
	 */
	public static final String PARAM_FROM_LIVE_MODE = "fromLiveMode";

	/**
	 * Request code for CropBorderActivity; onActivityResult acts only on this code.
	 */
	private static final int REQ_CODE_SHAPE_CROP = 0;
	/**
	 * Maximum of the curve seekbar; both the default of 50 and the divide-value formula are
	 * derived from it.
	 */
	private static final int MAX_PROGRESS = 100;
	/**
	 * 기본 연산을 할 progess값을 100으로 설정하였으니 50으로 설정함
	 */
	public static final int DEFAULT_PROGRESS = MAX_PROGRESS / 2;
	/**
	 * Slope of the curve divide value 2 + (100 - p) * 0.05 * (50 / p): p=100 gives 2, p=50 gives 2
	 * + 50*0.05*1 = 4.5, p=25 gives 2 + 75*0.05*2 = 9.5 and p=1 gives 249.5; p=0 is special-cased
	 * to 0 so there is no division by zero.
	 */
	private static final float DIVIDE_NUM_PER_PROGRESS = 0.05f;
	
	// 보정바의 progress값에 따라 분할수 DIVIDE 는
	// 2 + 0.05 * ( DEFAULT_PROGRESS / progress ) * ( MAX_PROGRESS - progress ) 값이 되고 100에서 분할수는 2가 된다 
	
	private static final String PARAM_FIRST_VISIBLE_SCROLL_POS = "paramFirstVisibleScrollPos";
	/**
	 * Bundle keys for the thumbnail list's horizontal scroll offset and selected index, written in
	 * onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private static final String PARAM_SELECTED_POSITION = "paramSelectedPosition";

	/**
	 * Area code attached to statistics events; it is set once in onCreate, before any listener can
	 * fire.
	 */
	private String nClickAreaCode;
	/**
	 * Decoded source image; it stays null until the load callback runs and is released in
	 * onDestroy.
	 */
	public Bitmap srcBitmap;
	private CropImageView cropImageView;
	private HorizontalListView shapeCropListView;
	private Uri imageUri;
	/**
	 * Output location taken from MediaStore.EXTRA_OUTPUT; when it is null, saveOutput fails and
	 * the screen finishes.
	 */
	private Uri saveUri = null;
	private ShapeCropThumbAdapter shapeCropThumbAdapter;
	/**
	 * Guards onSaveClicked against a second save while one is running; it is set and cleared only
	 * through setSavingStatus.
	 */
	public boolean saving;
	/**
	 * Assigned inside the background shape task; getBorderParam reads it in normal mode once the
	 * task has finished.
	 */
	private ShapeResourceParser shapeResourceParser;
	/**
	 * Decoding threads of this screen, cancelled together in onPause.
	 */
	private final BitmapManager.ThreadSet decodingThreads =
			new BitmapManager.ThreadSet();
	private PhotoStampParam photoStampParam;
	private PhotoStampEditParam photoStampEditParam;
	private Button nextBtn;

	private CropHelper cropHelper;
	/**
	 * List position under an active long press, or -1; the touch listener uses it on finger-up to
	 * restore the selected shape's path.
	 */
	private int longClickedPosition = -1;

	/**
	 * 미리 Shape xml 리소스를 파싱한 결과를 테이블로 만들어 놓고
	 * 사용자가 선택할 때는 그 테이블 참조
	 * Key: shape 이름
	 * Value: shapePathItem
	 */
	private HashMap<String, ShapeCropPathItem> shapePathItemHashMap = new HashMap<String, ShapeCropPathItem>();
	/**
	 * Background parse of the shape resource; it stays null until a usable bitmap has loaded.
	 */
	private HandyAsyncTaskEx shapePathLoadTask;
	private SimpleProgressDialog shapePathLoadDialog;
	/**
	 * Shape selection that arrived while parsing or image loading was still pending; -1 and null
	 * mean nothing is queued. It is replayed and cleared in the task's onResult.
	 */
	private int remainedShapePathPosition = -1;
	private String remainedShapePathName = null;
	/**
	 * Set when Next is pressed during parsing, so that the save starts as soon as parsing
	 * finishes.
	 */
	private boolean reserveSaving = false;
	/**
	 * Becomes true inside the load callback; the restore paths check it before asking the view to
	 * display a crop.
	 */
	private boolean bitmapLoadCompleted = false;
	/**
	 * Starts as the API-level check and is narrowed by the format check in the load callback; when
	 * false, crops are cut from the in-memory srcBitmap instead of being decoded from imageUri.
	 */
	private boolean ableToRegionDecoding = false;

	private AdapterView.OnItemClickListener listViewItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the first SHAPE_ITEM_NCLICK_NAME.length positions have statistics labels; taps
			// on later positions send no event.
			if (SHAPE_ITEM_NCLICK_NAME.length > position) {
				NStatHelper.sendEvent(nClickAreaCode, SHAPE_ITEM_NCLICK_NAME[position]);
			}
			View imgView = view.findViewById(R.id.shape_crop_thumb_image);
			// The thumbnail image view's tag holds the shape name, which is the key into
			// shapePathItemHashMap.
			String shapeName = (String) imgView.getTag();

			// While parsing runs the map does not yet hold the path, so the tap is queued (a later
			// tap overwrites an earlier one) and a progress dialog is shown until loadShapePath's
			// onResult applies it.
			if (isRunningShapePathLoadTask()) {
				// shape 파싱이 완료된 후 선택할수 있도록 함
				remainedShapePathPosition = position;
				remainedShapePathName = shapeName;
				showShapePathLoadDialog();
			} else {
				// Stores the view's display state for the shape being left, passed by its name,
				// before the selection changes.
				cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
				updateShapeInfo(position, shapeName);
			}
		}
	};

	private AdapterView.OnItemLongClickListener listViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = true;
			// During parsing the press is returned unconsumed and longClickedPosition is left as
			// it is, so the next finger-up has nothing to revert.
			if (isRunningShapePathLoadTask()) {
				// shape 파싱이 완료된 후 선택할수 있도록 함
				showShapePathLoadDialog();
				result = false;
			} else {
				
				longClickedPosition = position;
				
				int selectedIndex = shapeCropThumbAdapter.getSelectedIndex();
				
				// long click 처리에 따라서 shapePathItem을 설정하지만
				// 선택된 위치를 누른 경우엔 이전 데이터를 그대로 쓰면 됨 => 다시 로드할 필요 없음
				if (position == selectedIndex) {
					// A long press on the current shape only starts the highlight's preview mode;
					// the touch listener ends it on finger-up.
					HighlightView hv = cropImageView.getHighlightView();
					hv.startPreviewMode();
					return result;
				}
				
				cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
				String shapeName = shapeCropThumbAdapter.getItemName(position);
				
				// Shows the pressed shape's path without changing the adapter's selection, so the
				// long press acts only as a temporary preview.
				updateShapePath(shapeName);
			}
			return result;
		}
	};

	/**
	 * shape 리스트의 터치 리스너 (long click 후 손을 뗄 때 선택된 shape로 되돌린다)
	 */
	private View.OnTouchListener listViewItemTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking strips the pointer-index bits from the action before it is compared with
			// ACTION_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if(longClickedPosition != -1) {

					int selectedIndex = shapeCropThumbAdapter.getSelectedIndex();
					if (selectedIndex == longClickedPosition) {
						HighlightView hv = cropImageView.getHighlightView();
						hv.endPreviewMode();
						break;
					}
					// Puts the still-selected shape's path back, undoing the preview that the long
					// press put on screen.
					String shapeName = shapeCropThumbAdapter.getSelectedItemName();
					updateShapePath(shapeName);
					longClickedPosition = -1;
				}
				break;
			}
			// Returns false so the list still receives the event and keeps its own click and
			// long-click detection working.
			return false;
		}
	};

	private View curveEditBtnLayout;
	private View curveSeekbarLayout;
	private ImageButton curveEditCloseBtn;
	private SeekBar curveSeekbar;

	private ImageButton shapeCropBtn;
	private ImageButton freeDrawCropBtn;
	
	private Button dotBtn;
	private Button drawingBtn;
	private Button curveBtn;
	private Button undoBtn;
	private Button clearAllBtn;
	

	private OnClickListener shapeCropBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking while already in normal mode does nothing.
			if (cropImageView.getCropMode() != CropMode.PHOTO_STAMP_NORMAL) {
				cropImageView.saveFreeDrawCropDisplayInfo();
				
				// Records whether the curve seekbar was open, because it is hidden next and curve
				// mode should reopen it later.
				setPrevCurveLayoutVisibility();
				
				shapeCropBtn.setSelected(true);
				freeDrawCropBtn.setSelected(false);
				
				setCurveEditLayoutAndBtnVisibility(false, false, false);
				
				// Normal mode always enables Next, whatever state the free-draw view left the
				// button in.
				freeDrawMenuStautsCahngeListener.onChangeNextMenu(true);
				
				cropImageView.setCropMode(CropMode.PHOTO_STAMP_NORMAL);
				setCropMenuLayout();
				
				// Applies a shape tap that was queued during parsing; the queue itself is cleared
				// only in the load task's onResult.
				if (remainedShapePathPosition != -1 && !StringUtils.isBlank(remainedShapePathName)) {
					updateShapeInfo(remainedShapePathPosition, remainedShapePathName);
				}
				
				cropImageView.displayShapeCrop(shapeCropThumbAdapter.getSelectedItemName());
			}
		}
	};

	private OnClickListener freeDrawCropBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cropImageView.getCropMode() != CropMode.PHOTO_STAMP_FREE) {
				
				cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());

				shapeCropBtn.setSelected(false);
				freeDrawCropBtn.setSelected(true);
				
				cropImageView.setCropMode(CropMode.PHOTO_STAMP_FREE);
				setCropMenuLayout();
				
				FreeDrawMode mode = cropImageView.getFreeDrawMode();
				if (mode == FreeDrawMode.CURVE) {
					// With the curve tool, either the seekbar layout reopens (if it was open when
					// free mode was left) or only its opening button shows; the saved flag is
					// consumed afterwards.
					setCurveEditLayoutAndBtnVisibility(prevCurveLayoutVisible, prevCurveLayoutVisible ? false : true, false );
					prevCurveLayoutVisible = false;
				} else {
					setCurveEditLayoutAndBtnVisibility(false, false, false );
				}
				
				cropImageView.displayFreeDrawCrop();
			}
			
		}
	};
	
	/**
	 * Receives menu state changes from the free-draw view; each callback sets both the enabled
	 * state and the text look of its button.
	 */
	private FreeDrawView.OnMenuStatusChangeListener freeDrawMenuStautsCahngeListener = new FreeDrawView.OnMenuStatusChangeListener() {
		@Override
		public void onChangeUndoMenu(boolean enabled) {
			undoBtn.setEnabled(enabled);
			ButtonHelper.enableButtonText(undoBtn, enabled);
		}
		
		@Override
		public void onChangeClearAllMenu(boolean enabled) {
			clearAllBtn.setEnabled(enabled);
			ButtonHelper.enableButtonText(clearAllBtn, enabled);
		}
		
		@Override
		public void onChangeNextMenu(boolean enabled) {
			// A disabled Next uses the ok_btn_disabled_color resource, and an enabled one uses
			// white text.
			int color = enabled ? Color.WHITE : getResources().getColor(R.color.ok_btn_disabled_color);
			nextBtn.setTextColor(color);
			nextBtn.setEnabled(enabled);
		}
	};

	/**
	 * Sticky flag: set when the curve tool is left while the seekbar is open, and cleared when
	 * curve mode is entered again.
	 */
	private boolean prevCurveLayoutVisible = false;

	/**
	 * Implemented here and registered on the crop view, so that the view can ask the activity to
	 * open the curve seekbar.
	 */
	public interface OnCurveEditorOpenListener {
		void open();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_stamp_crop);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Region decoding needs API 11, where BitmapRegionDecoder appeared; the load callback can
		// narrow it further based on the image format.
		ableToRegionDecoding = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

		cropImageView = (CropImageView) findViewById(R.id.photo_stamp_image);
		cropImageView.setPreviewMinimap((FreeDrawPreviewMinimap) findViewById(R.id.free_draw_preview_minimap));
		// Touches are ignored until a usable bitmap has loaded; the load callback turns them back
		// on.
		cropImageView.setIgnoreTouchStatus(true);
		
		RelativeLayout.LayoutParams params = (LayoutParams) findViewById(
				R.id.photo_stamp_crop_bottom_btn_layout).getLayoutParams();
		int bottomListHeight = getResources().getDimensionPixelSize(R.dimen.bottom_list_minimum_height);
		
		// CropHelper receives the combined height of the bottom button bar and the minimum bottom
		// list height.
		cropHelper = new CropHelper(this, params.height + bottomListHeight);
		
		Util.showStorageToast(this);

		Intent intent = getIntent();
		final boolean fromLiveMode = intent.getBooleanExtra(PARAM_FROM_LIVE_MODE, false);

		if (fromLiveMode) {
			nClickAreaCode = AREA_CODE_LPC;
		} else {
			nClickAreaCode = AREA_CODE_PSC;
		}
		if (StringUtils.isBlank(nClickAreaCode)){
			nClickAreaCode = AREA_CODE_PSC;
		}

		Bundle extras = intent.getExtras();
		// imageUri, saveUri and both params are read only when the intent carries extras;
		// otherwise they stay null and photoStampParam gets a default below.
		if (extras != null) {
			imageUri = intent.getData();
			saveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
			photoStampParam = extras.getParcelable("photoStampParam");
			photoStampEditParam = extras.getParcelable("paramPhotoStampEdit");
		}

		if (photoStampParam == null) {
			photoStampParam = new PhotoStampParam();
		}
		CropMode cropMode = CropMode.PHOTO_STAMP_NORMAL;
		FreeDrawMode freeDrawMode = FreeDrawMode.CURVE;
		
		// Saved state takes priority over the edit param: the param is dropped so
		// restoreInstanceStateWithEditParam does nothing, and onRestoreInstanceState restores the
		// screen instead.
		if (savedInstanceState != null) {
			cropMode = (CropMode) savedInstanceState.getSerializable("paramCropMode");
			freeDrawMode = (FreeDrawMode) savedInstanceState.getSerializable("paramFreeDrawMode");
			photoStampEditParam = null;
		} else if (photoStampEditParam != null) {
			cropMode = photoStampEditParam.cropMode;
			freeDrawMode = photoStampEditParam.freeDrawMode;
		} 
		// The mode must be set on the view before the buttons are built, because initCommonButtons
		// and initCurveEditViews read it from there.
		cropImageView.setCropMode(cropMode);

		LOG.info("CropPhotoStampActivity.onCreate " + photoStampParam);
		loadBitmap();

		initCropImageLayout();
		initCommonButtons();
		initFreeDrawCropButtons(freeDrawMode);
		initCurveEditViews(freeDrawMode);
		setCropMenuLayout();

		// Runs last, so the list, the adapter and the seekbar all exist when the edit param is
		// applied.
		restoreInstanceStateWithEditParam(photoStampEditParam);
	}


	private void loadBitmap() {
		bitmapLoadCompleted = false;
		
		cropHelper.loadBitmap(imageUri, new OnBitmapLoadListener() {
			@Override
			public void onLoadCompleted(Bitmap bitmap, ExifLocation exifLocation, boolean isRegionDecodable) {
				// Region decoding needs both the platform support and an image format that can be
				// region-decoded.
				ableToRegionDecoding = ableToRegionDecoding && isRegionDecodable;
				
				bitmapLoadCompleted = true;
				srcBitmap = bitmap;
				LOG.debug("ableToRegionDecoding = " + ableToRegionDecoding + ", isRegionDecodableFormat = " + isRegionDecodable);
				// An unusable bitmap ends the screen with a toast, and none of the crop setup
				// below runs.
				if (!cropHelper.checkAvailableBitmap(srcBitmap)) {
					CustomToastHelper.show(R.string.photo_load_error);
					finish();
				} else {
					setDefaultRatio();
					startCrop();
					// Shape parsing starts only after a usable bitmap has loaded, so
					// shapePathLoadTask stays null when loading fails.
					loadShapePath();
					cropImageView.setIgnoreTouchStatus(false);
				}
			}
		}, ableToRegionDecoding);
	}

	private void initCropImageLayout() {
		// 미리보기 View 높이를 화면에 맞게 조정
		PreviewLayoutHelper.adjustPreviewLayoutHeight(cropImageView, this, false);


		Resources resources = getResources();
		shapeCropListView = (HorizontalListView) findViewById(R.id.photo_stamp_crop_thumb_list);
		shapeCropListView.setItemGap(resources.getDimensionPixelSize(R.dimen.shape_crop_thumb_item_gap));
		shapeCropListView.setLastItemPaddingRight(resources.getDimensionPixelSize(R.dimen.shape_crop_thumb_last_item_padding));
		shapeCropListView.setOuterPadding(resources.getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding));

		shapeCropThumbAdapter = new ShapeCropThumbAdapter(this);
		shapeCropListView.setAdapter(shapeCropThumbAdapter);
		// The touch listener works with the long-click listener: a long press previews a shape and
		// the finger-up reverts it.
		shapeCropListView.setOnItemClickListener(listViewItemClickListener);
		shapeCropListView.setOnTouchListener(listViewItemTouchListener);
		shapeCropListView.setOnItemLongClickListener(listViewItemLongClickListener);
	}
	
	private void setCropMenuLayout() {
		View normalLayout = findViewById(R.id.photo_stamp_crop_thumb_list);
		View freeDrawLayout = findViewById(R.id.photo_stamp_crop_free_draw_layout);
		
		CropMode cropMode = cropImageView.getCropMode();
		
		if (cropMode == CropMode.PHOTO_STAMP_FREE) {
			normalLayout.setVisibility(View.GONE);
			// Animates only when the layout was hidden, so repeated calls in the same mode do not
			// replay the animation.
			if (freeDrawLayout.getVisibility() != View.VISIBLE) {
				AnimationHelper.switchVerticalityAnimation(freeDrawLayout, true);
				freeDrawLayout.setVisibility(View.VISIBLE);
			}
		} else {
			freeDrawLayout.setVisibility(View.GONE);
			if (normalLayout.getVisibility() != View.VISIBLE) {
				AnimationHelper.switchVerticalityAnimation(normalLayout, true);
				normalLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initCommonButtons() {
		nextBtn = (Button) findViewById(R.id.photo_stamp_next);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(nClickAreaCode, "nextbutton");
				
				CropMode cropMode = cropImageView.getCropMode();
				// The current mode's display state is stored first, so the edit param built after
				// saving reflects what is on screen.
				if (cropMode == CropMode.PHOTO_STAMP_FREE) {
					cropImageView.saveFreeDrawCropDisplayInfo();
				} else {
					cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
				}
				
				// While parsing still runs the save is only reserved, and loadShapePath's onResult
				// starts it later.
				if (isRunningShapePathLoadTask()) {
					showShapePathLoadDialog();
					// shape 파싱이 완료된 후 저장할수 있도록 함
					reserveSaving = true;
				} else {
					onSaveClicked();
				}
			}
		});

		findViewById(R.id.photo_stamp_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(nClickAreaCode, "cancelbutton");
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		boolean isShapeCropMode = cropImageView.getCropMode() == CropMode.PHOTO_STAMP_NORMAL;
		shapeCropBtn = (ImageButton) findViewById(R.id.photo_stamp_normal_crop);
		shapeCropBtn.setSelected(isShapeCropMode);
		shapeCropBtn.setOnClickListener(shapeCropBtnClickListener);
		
		freeDrawCropBtn = (ImageButton) findViewById(R.id.photo_stamp_free_draw_crop);
		// The free-draw button is selected whenever the starting mode is not normal.
		freeDrawCropBtn.setSelected(isShapeCropMode ? false : true);
		freeDrawCropBtn.setOnClickListener(freeDrawCropBtnClickListener);
	}
	
	private void initFreeDrawCropButtons(FreeDrawMode freeDrawMode) {
		cropImageView.setFreeDrawMode(freeDrawMode);
		cropImageView.setOnFreeDrawMenuStatusChangeListener(freeDrawMenuStautsCahngeListener);
		
		dotBtn = (Button) findViewById(R.id.free_draw_dot_btn);
		dotBtn.setSelected(freeDrawMode == FreeDrawMode.DOT);
		dotBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembers whether the seekbar was open before leaving the curve tool hides it.
				setPrevCurveLayoutVisibility();
				
				dotBtn.setSelected(true);
				drawingBtn.setSelected(false);
				curveBtn.setSelected(false);
				
				setCurveEditLayoutAndBtnVisibility(false, false, false );
				cropImageView.setFreeDrawMode(FreeDrawMode.DOT);
			}
		});
		
		drawingBtn = (Button) findViewById(R.id.free_draw_drawing_btn);
		drawingBtn.setSelected(freeDrawMode == FreeDrawMode.DRAWING);
		drawingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPrevCurveLayoutVisibility();
				
				dotBtn.setSelected(false);
				drawingBtn.setSelected(true);
				curveBtn.setSelected(false);
				
				setCurveEditLayoutAndBtnVisibility(false, false, false );
				cropImageView.setFreeDrawMode(FreeDrawMode.DRAWING);
			}
		});
		
		curveBtn = (Button) findViewById(R.id.free_draw_curve_btn);
		curveBtn.setSelected(freeDrawMode == FreeDrawMode.CURVE);
		curveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// curve버튼의 상태로 보정 layout visibility를 처리함
				dotBtn.setSelected(false);
				drawingBtn.setSelected(false);
				curveBtn.setSelected(true);
				
				// Opens the seekbar if it was open when the curve tool was last left, and
				// otherwise shows only the button that opens it.
				setCurveEditLayoutAndBtnVisibility(prevCurveLayoutVisible, prevCurveLayoutVisible ? false : true, false );
				// 실행된 후에는 범위를 벗어났으므로 항상 false로 설정
				prevCurveLayoutVisible = false;
				
				cropImageView.setFreeDrawMode(FreeDrawMode.CURVE);
			}
		});
		
		

		undoBtn = (Button) findViewById(R.id.free_draw_undo_btn);
		undoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImageView.undoForFreeDraw();
			}
		});
		
		clearAllBtn = (Button) findViewById(R.id.free_draw_clear_all_btn);
		clearAllBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImageView.clearAllForFreeDraw();
			}
		});
	}

	private void initCurveEditViews(FreeDrawMode freeDrawMode) {
		cropImageView.setOnCurveEditorOpenListener(new OnCurveEditorOpenListener() {
			@Override
			public void open() {
				// When the view asks for the editor, the seekbar is shown with animation and its
				// opening button is hidden.
				setCurveEditLayoutAndBtnVisibility(true, false, true);
			}
		});
		
		curveSeekbarLayout = findViewById(R.id.curve_seekbar_layout);
		
		curveEditCloseBtn = (ImageButton) findViewById(R.id.curve_close_btn);
		curveEditCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing hides the seekbar with animation and shows the button that reopens it.
				setCurveEditLayoutAndBtnVisibility(false, true, true);
			}

			
		});
		
		
		curveSeekbar = (SeekBar) findViewById(R.id.curve_seekbar);
		curveSeekbar.setMax(MAX_PROGRESS);
		curveSeekbar.setOnSeekBarChangeListener(new OnDefaultSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The close button stays selected while the value differs from the default of 50.
				curveEditCloseBtn.setSelected(progress != 50);
				
				if (progress == 0) {
					// Progress 0 sends 0 directly, because the formula below would divide by zero.
					cropImageView.setFreeDrawCurveDivideVal(progress);
				} else {
					// Example: progress 80 gives 2 + 20 * (0.05 * 50/80) = 2 + 20 * 0.03125 =
					// 2.625.
					float val = 2 + (MAX_PROGRESS - progress) * (DIVIDE_NUM_PER_PROGRESS * ((float)DEFAULT_PROGRESS/progress));
					cropImageView.setFreeDrawCurveDivideVal(val);
				}
			}
		});
		
		// Set after the listener is attached; SeekBar notifies the listener when the value
		// changes, so the view can receive the default divide value of 4.5.
		curveSeekbar.setProgress(DEFAULT_PROGRESS);
		
		curveEditBtnLayout = findViewById(R.id.curve_edit_btn_layout);
		// The opening button starts visible only in free mode with the curve tool, and the seekbar
		// itself starts hidden.
		setCurveEditLayoutAndBtnVisibility(false, cropImageView.getCropMode() == CropMode.PHOTO_STAMP_FREE && freeDrawMode == FreeDrawMode.CURVE, false );
		curveEditBtnLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurveEditLayoutAndBtnVisibility(true, false, true);
			}
		});
		
		Button curveResetBtn = (Button)findViewById(R.id.curve_reset_btn);
		curveResetBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting goes through the seekbar listener, which pushes the default divide
				// value to the view.
				curveSeekbar.setProgress(DEFAULT_PROGRESS);
			}
		});
	}
	
	private void setPrevCurveLayoutVisibility() {
		// 이전 보정 상태를 보존 -> 곡선 버튼을 왔다갔다할때 사용하기 위함
		prevCurveLayoutVisible = prevCurveLayoutVisible || curveSeekbarLayout.getVisibility() == View.VISIBLE;
	}
	
	private void setCurveEditLayoutAndBtnVisibility(boolean enableLayout, boolean enableBtn, boolean withAnimation) {
		
		// Visibility changes only when it actually differs, so the seekbar animation runs only on
		// a real show or hide.
		if (enableBtn && curveEditBtnLayout.getVisibility() != View.VISIBLE) {
			curveEditBtnLayout.setVisibility(View.VISIBLE);
		} else if (!enableBtn && curveEditBtnLayout.getVisibility() == View.VISIBLE) {
			curveEditBtnLayout.setVisibility(View.GONE);
		}
		
		if (enableLayout && curveSeekbarLayout.getVisibility() != View.VISIBLE) {
			setCurveEidtLayoutVisibility(enableLayout, withAnimation);
		} else if (!enableLayout && curveSeekbarLayout.getVisibility() == View.VISIBLE) {
			setCurveEidtLayoutVisibility(enableLayout, withAnimation);
		}
		
		// Marks the opening button as selected while the curve value differs from the default.
		curveEditBtnLayout.setSelected(curveSeekbar.getProgress() != DEFAULT_PROGRESS);
	}

	private void setCurveEidtLayoutVisibility(boolean enableLayout, boolean withAnimation) {
		// withAnimation값이 true일때 : 상단의 보정 버튼으로 들어간다던가 보정 화면에서 빠져나간다던가 하는 curve 스위칭과 관련된 경우
		// withAnimation값이 false일때 : curve 메뉴를 클릭한 경우로 이전의 보정값을 받아와야함, 애니매이션 없이 적용해야 함
		if (withAnimation) {
			AnimationHelper.switchVerticalityAnimationWithDelta(curveSeekbarLayout, curveSeekbarLayout.getBottom() - curveSeekbarLayout.getTop(), enableLayout, null);
		}
		// A hidden seekbar layout uses INVISIBLE rather than GONE, so it keeps its size and the
		// animation delta from getBottom minus getTop stays meaningful.
		curveSeekbarLayout.setVisibility(enableLayout ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateShapePath(String shapeName) {
		ShapeCropPathItem item = shapePathItemHashMap.get(shapeName);
		// Names that are not yet in the map, for example while parsing is unfinished, are ignored.
		if (item != null) {
			HighlightView hv = cropImageView.getHighlightView();
			hv.setShapePathItem(item);
			cropImageView.displayShapeCrop(shapeName);
		}
	}

	private void updateShapeInfo(int position, String shapeName) {
		// The adapter's selection changes only through this method, unlike the long-press preview.
		shapeCropThumbAdapter.setSelectedIndex(position);
		updateShapePath(shapeName);
	}

	/**
	 * xml로 작성된 shape 리소스 파싱
	 */
	private void loadShapePath() {
		shapePathLoadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			ArrayList<ShapeItem> shapeItemList = new ArrayList<ShapeItem>();
			@Override
			public boolean executeExceptionSafely() {
				// Builds one ShapeItem per thumbnail, in THUMB_ITEMS order, from the parsed raw
				// shapes resource.
				shapeResourceParser = new ShapeResourceParserImpl(CropPhotoStampActivity.this, R.raw.shapes);
				shapeResourceParser.run();

				for (ShapeCropThumbItem item : ShapeCropThumbProperties.THUMB_ITEMS) {
					ShapeItem shapeItem = shapeResourceParser.getShapeItemByName(item.name);
					shapeItemList.add(shapeItem);
				}
				return true;
			}

			@Override
			public void onResult(boolean res, Exception e) {
				// The map is filled before the queued work runs, because updateShapeInfo and the
				// save both read it.
				setShapePathHashMap(shapeItemList);

				// A queued shape tap takes precedence over a reserved save, so only one of them
				// runs; all three pending fields are cleared afterwards.
				if (remainedShapePathPosition != -1 && !StringUtils.isBlank(remainedShapePathName)) {
					CropMode cropMode = cropImageView.getCropMode();
					// In free mode the queued tap is not applied.
					if (cropMode != CropMode.PHOTO_STAMP_FREE) {
						updateShapeInfo(remainedShapePathPosition, remainedShapePathName);
					}
				} else if (reserveSaving) {
					onSaveClicked();
				}
				remainedShapePathPosition = -1;
				remainedShapePathName = null;
				reserveSaving = false;

				dismissShapePathLoadDialog();
			}
		});

		shapePathLoadTask.execute();
	}

	private void setShapePathHashMap(ArrayList<ShapeItem> shapeItemList) {
		for (ShapeItem shapeItem : shapeItemList) {
			Path path = new Path();
			// The first thumbnail's shape gets an empty path and a 0 by 0 size instead of built
			// geometry.
			if (TextUtils.equals(shapeItem.name, ShapeCropThumbProperties.THUMB_ITEMS[0].name)) {
				shapePathItemHashMap.put(shapeItem.name,	new ShapeCropPathItem(path, 0, 0));
				continue;
			}
			// All path items of a shape are appended into one Path, each built by its own path
			// type.
			for (PathItem item : shapeItem.pathList) {
				item.pathType.buildPath(path, item.pointList);
			}

			shapePathItemHashMap.put(shapeItem.name,
					new ShapeCropPathItem(path, shapeItem.width, shapeItem.height));
		}
	}

	private boolean isRunningShapePathLoadTask() {
		// PENDING also counts as running, so a task that has been created but not started still
		// causes taps to be queued.
		return shapePathLoadTask != null && shapePathLoadTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	private void showShapePathLoadDialog() {
		shapePathLoadDialog = SimpleProgressDialog.show(this);
	}

	private void dismissShapePathLoadDialog() {
		if (shapePathLoadDialog != null) {
			shapePathLoadDialog.dismiss();
			// Clearing the field makes a second dismiss call a no-op.
			shapePathLoadDialog = null;
		}
	}

	/** back key를 클릭한 경우 */
	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(nClickAreaCode, "backbutton");
		super.onBackPressed();
	}

	/**
	 * aspectX, aspectY값 설정
	 */
	private void setDefaultRatio() {
		// The crop frame always starts at a 1:1 aspect ratio.
		CropRatio cropRatio = CropRatio.ONE_TO_ONE;
		cropImageView.setAspectRatio(cropRatio.aspectX, cropRatio.aspectY, false);
	}

	/**
	 * Crop 작업 시작
	 */
	private void startCrop() {
		cropImageView.setImageBitmapResetBase(srcBitmap, true);
		cropImageView.computeDefaultRatio();
		// Free mode also needs its drawing shown once the image is in the view.
		if (cropImageView.getCropMode() == CropMode.PHOTO_STAMP_FREE) {
			cropImageView.displayFreeDrawCrop();
		}
	}

	/**
	 * 상하 반전 이미지 만들기
	 */
	private Bitmap getVerticalFlipBitmap(Bitmap croppedImage) {
		Matrix matrix = new Matrix();
		matrix.postRotate(180, croppedImage.getWidth() / 2, croppedImage.getHeight() / 2);
		return Bitmap.createBitmap(
				croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, true);
	}

	/** 저장 버튼 클릭 처리 */
	private void onSaveClicked() {
		// A second click while saving is ignored, and touches on the crop view are blocked until
		// the result arrives.
		if (saving) return;
		setSavingStatus(true);
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this,
				new HandyAsyncCommandEx() {
					Bitmap croppedImage;
					@Override
					public boolean executeExceptionSafely() throws Exception {
						boolean success = false;
						// Crops according to the mode, then scales to the target area; each
						// intermediate bitmap is released once a new one replaces it.
						croppedImage = getCroppedImage();

						Bitmap resultImage = getResultImage(croppedImage);
						if (croppedImage != resultImage) {
							BitmapHelper.releaseBitmapSafely(croppedImage);
							croppedImage = resultImage;
						}

						// Success needs both a usable bitmap and a successful write; saveOutput
						// releases the bitmap in either case.
						if (cropHelper.checkAvailableBitmap(croppedImage)
									&& saveOutput(croppedImage)) {
								success = true;
						}
						return success;
					}

					@Override
					public void onResult(boolean result, Exception e) {
						if (!result) {
							setSavingStatus(false);
							int resId = R.string.failed_to_save_photo_for_editing;
							// Out-of-memory failures get their own message; any other failure uses
							// the generic save-failure text.
							if (e instanceof OutOfMemoryException) {
								resId = R.string.exception_out_of_memory;
							}
							CustomToastHelper.show(resId);
						} else {
							// Saving stays on until processShapeCropAction decides what happens
							// next.
							processShapeCropAction();
						}
					}
		});

		task.execute();
	}

	private Bitmap getCroppedImage() throws Exception {
		CropMode cropMode =  cropImageView.getCropMode();
		Bitmap resultBitmap;
		
		if (cropMode == CropMode.PHOTO_STAMP_FREE) {
			resultBitmap = getPathCropImage();
		} else {
			resultBitmap = getTransformationImage();
		}
		return resultBitmap;
	}
	
	private boolean saveOutput(Bitmap croppedImage) {
		boolean result = true;
		// Without an output location the bitmap is released and the screen is finished on the UI
		// thread, since this runs inside the save task; the false return also leads to the failure
		// toast.
		if (saveUri == null) {
			LOG.error("saveOutput:not defined image url");
			BitmapHelper.releaseBitmapSafely(croppedImage);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			return false;
		}
		
		// The bitmap is released after the write whatever its result, so callers must not use it
		// afterwards.
		result = BitmapLoader.saveBitmap(croppedImage, saveUri.getPath());
		BitmapHelper.releaseBitmapSafely(croppedImage);
		return result;
	}

	/**
	 * crop 작업하면 그 결과를 CropBorderActivity로 전달
	 */
	private void processShapeCropAction() {
		BorderParam param = getBorderParam();

		// Only normal mode can lead to null here, when the parser has no item for the selected
		// name; free mode always builds a shape.
		if (param.shapeItem == null) {
			CustomToastHelper.show(R.string.failed_to_load_internal_shape_crop_resource_file);
			setSavingStatus(false);
		} else {
			setSavingStatus(false);
			// Crop-only mode returns the border param and the edit param to the caller; otherwise
			// CropBorderActivity continues and its result arrives in onActivityResult.
			if (photoStampParam.isCropOnlyMode) {
				Intent intent = new Intent();
				intent.putExtra("border", param);
				intent.putExtra("paramPhotoStampEdit", getEditParam());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				CropBorderActivity.startActivityForResult(this, param, REQ_CODE_SHAPE_CROP);
			}
		}
	}

	/**
	 * 에디트에서 다시 들어왔을 때 해당 에디트 모드의 정보를 복원하기 위한 데이터를 PhotoStampEditParam에 저장한다.
	 * @return PhotoStampEditParam
	 */
	private PhotoStampEditParam getEditParam() {
		PhotoStampEditParam editParam = new PhotoStampEditParam();
		cropImageView.makeEditParam(editParam, shapeCropThumbAdapter.getSelectedItemName());
		editParam.collageGeneratedTime = photoStampParam.collageStampGeneratedTime;
		
		// Normal mode keeps the list scroll offset and selection; free mode keeps the seekbar
		// value, and only for the curve tool.
		if (editParam.cropMode == CropMode.PHOTO_STAMP_NORMAL) {
			editParam.cropListScrollXPosition = shapeCropListView.getScrollXPosition();
			editParam.cropListSelectedPosition = shapeCropThumbAdapter.getSelectedIndex();
		} else if (editParam.freeDrawMode == FreeDrawMode.CURVE) {
			editParam.freeDrawCurveSeekbarProgress = curveSeekbar.getProgress();
		}
		
		return editParam;
	}
	
	/**
	 * 다음단계에서 사용 될 파라미터 복사
	 */
	private BorderParam getBorderParam() {
		BorderParam param = new BorderParam();
		
		param.originImageUri = imageUri;
		// The next step reads from and writes to the saved crop file, while the untouched source
		// stays in originImageUri.
		param.imageUri = saveUri;
		param.outImageUri = saveUri;

		param.borderLastEdit = photoStampParam.borderLastEdit;

		// Derived from the area code chosen in onCreate, so it matches the fromLiveMode extra.
		param.fromLiveMode = AREA_CODE_LPC.equals(nClickAreaCode);
		CropMode cropMode =  cropImageView.getCropMode();

		if (cropMode == CropMode.PHOTO_STAMP_FREE) {
			// ShapeItem만들기
			Path path = cropImageView.getCropPath();
			RectF pathBounds = new RectF();
			path.computeBounds(pathBounds, true);
			
			Region region = new Region();
			// Turning the path into a region clipped to its rounded float bounds yields integer
			// bounds, which become the shape's width and height.
			region.setPath(path,
					new Region(Math.round(pathBounds.left), Math.round(pathBounds.top), Math.round(pathBounds.right), Math.round(pathBounds.bottom)));
			
			Rect sizeBounds = region.getBounds();
			
			// Path items are shifted by the negative float bounds, so the shape's outline starts
			// at the origin; bounds starting at (120.4, 80.6) shift every point by (-120.4,
			// -80.6).
			List<PathItem> pathItemList = cropImageView.getCropPathItem(-pathBounds.left, -pathBounds.top);
			
			param.shapeItem = new ShapeItem("freeDrawPath", sizeBounds.width(), sizeBounds.height(), pathItemList, false);
		} else {
			param.shapeItem = shapeResourceParser.getShapeItemByName(shapeCropThumbAdapter.getSelectedItemName());
			HighlightView hv = cropImageView.getHighlightView();

			// 좌우 반전된 것만 적용 현재 좌우 반전만을 지원
			if (param.shapeItem != null) {
				// flipFlag is set only for a horizontal flip without a vertical flip; every other
				// combination leaves it false.
				param.shapeItem.flipFlag = hv.isHorizontalFlip() && !hv.isVerticalFlip() ? true : false;
			}

		}

		return param;
	}

	/**
	 * 자유이미지를 크롭표현한다
	 */
	private Bitmap getPathCropImage() throws Exception {
		Bitmap resultBitmap;
		
		Path path = cropImageView.getCropPath();

		RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		Region region = new Region();
		// Same rounding and region clipping as in getBorderParam, so the crop rect matches the
		// shape size computed there.
		region.setPath(path,
				new Region(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom)));
		
		Rect cropRect = region.getBounds();
		
		// With region decoding the rectangle is decoded from imageUri; otherwise it is cut from
		// srcBitmap at its own width and height.
		if (ableToRegionDecoding) {
			resultBitmap = cropHelper.getRegionCropBitmap(imageUri, srcBitmap, cropRect);
		} else {
			resultBitmap = cropHelper.getBaseCropBitmap(srcBitmap, cropRect, cropRect.width(), cropRect.height());
		}

		return resultBitmap;
	}
	
	private Bitmap getTransformationImage() throws Exception {
		Bitmap resultBitmap;
		
		HighlightView hv = cropImageView.getHighlightView();
		Rect cropRect = hv.getCropRect();
		
		float degrees = hv.getRotateDegrees();
		
		if (ableToRegionDecoding) {
			// The region path handles the rotation in one call, while the fallback maps the rect
			// by the angle, scales it and then rotates.
			resultBitmap = cropHelper.getRotatedRegionCropBitmap(imageUri, srcBitmap, cropRect, degrees);
		} else {
			int originalCropWidth = cropRect.width();
			// The unrotated crop size is kept before the rect is mapped, because the final rotated
			// bitmap is sized from it.
			int originalCropHeight = cropRect.height();
			
			cropRect = cropHelper.mapRectByDegrees(cropRect, degrees);
			
			final int maxUploadImageSize = 1536;
			final int cropMaxSize = Math.max(cropRect.width(), cropRect.height());
			float unscale = 1;
			// Caps the longer side at 1536: a mapped rect of 3072 x 2048 gives unscale 0.5 and a
			// 1536 x 1024 bitmap, while smaller rects keep unscale 1.
			if (cropMaxSize > maxUploadImageSize) {
				unscale = (float)maxUploadImageSize / cropMaxSize;
			}
			
			int dstWidth = (int)(cropRect.width() * unscale);
			int dstHeight = (int)(cropRect.height() * unscale);
			
			resultBitmap = cropHelper.getBaseCropBitmap(srcBitmap, cropRect, dstWidth, dstHeight);
			if (degrees != 0) {
				// The rotated result uses the unrotated crop size times the same unscale, for
				// example 1000 x 800 at 0.5 becomes 500 x 400.
				Size dstBitmapSize = new Size(Math.round(originalCropWidth  * unscale), Math.round(originalCropHeight * unscale));
				resultBitmap = cropHelper.getRotatedBitmap(resultBitmap, dstBitmapSize, degrees);
			}
		}
		
		if (hv.isVerticalFlip()) {
			Bitmap flipBitmap = getVerticalFlipBitmap(resultBitmap);
			
			// The previous bitmap is released only when a new one was created.
			if (flipBitmap != resultBitmap) {
				BitmapHelper.releaseBitmapSafely(resultBitmap);
			}
			resultBitmap = flipBitmap;
		}
		return resultBitmap;
	}
	
	/**
	 * 다른 모듈에 전달할 이미지 생성
	 */
	private Bitmap getResultImage(Bitmap croppedImage) {
		float unScale = 1;

		// A target area of 0 means no scaling at all.
		if (photoStampParam.getEffectiveTargetImageArea() != 0) {
			float cropPixelSize = croppedImage.getWidth() * croppedImage.getHeight();
			// The square root shrinks width and height equally: 2000 x 1000 (2,000,000 px) with a
			// target of 1,000,000 gives sqrt(min(1, 1,000,000 / 2,000,000 / 2)) = sqrt(0.25) =
			// 0.5, that is 1000 x 500; min(1, ...) keeps it from ever enlarging.
			unScale = FloatMath.sqrt(Math.min(1f, photoStampParam.getEffectiveTargetImageArea()
					/ cropPixelSize / 2));
		}

		int outputX = (int) (croppedImage.getWidth() * unScale);
		int outputY = (int) (croppedImage.getHeight() * unScale);

		Bitmap old = croppedImage;
		Bitmap bitmap = Util.transform(croppedImage, outputX, outputY, true);

		// Util.transform may return its input, so the old bitmap is released only when a different
		// one came back.
		if (old != bitmap) {
			BitmapHelper.releaseBitmapSafely(old);
		}
		return bitmap;
	}

	/**
	 * 사용자가 결과 저장을 요청한 경우에 크롭할 수 없도록 UI 조정한다.
	 * */
	private void setSavingStatus(boolean saving) {
		this.saving = saving;
		// Touches on the crop view are blocked for exactly as long as saving is on.
		cropImageView.setIgnoreTouchStatus(saving);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();

		// Stops any decoding started for this screen's thread set when the screen leaves the
		// foreground.
		BitmapManager.instance().cancelThreadDecoding(decodingThreads);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The source bitmap and the parsed shape paths are dropped when the screen is destroyed.
		BitmapHelper.releaseBitmapSafely(srcBitmap);

		shapePathItemHashMap.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_SHAPE_CROP: {
			if (resultCode == RESULT_OK) {
				Bundle extras = new Bundle();
				// The border result is copied into a fresh intent whose action string is the
				// output URI.
				BorderResult borderResult = (BorderResult) data.getParcelableExtra("resultBorder");
				extras.putParcelable("resultBorder", borderResult);
				setResult(RESULT_OK,
						new Intent(saveUri.toString()).putExtras(extras));
				dismissShapePathLoadDialog();
				// A shape parse that is still running is cancelled, since the screen is finishing.
				if (isRunningShapePathLoadTask()) {
					shapePathLoadTask.cancel(true);
				}
				finish();
			}
			break;
		}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		CropMode cropMode = cropImageView.getCropMode();
		if (cropMode == CropMode.PHOTO_STAMP_NORMAL) {
			// Stores the current mode's display state in the view before the view writes its own
			// state to the bundle.
			cropImageView.saveShapeCropDisplayInfo(shapeCropThumbAdapter.getSelectedItemName());
		} else if ( cropMode == CropMode.PHOTO_STAMP_FREE) {
			cropImageView.saveFreeDrawCropDisplayInfo();
		}
		
		cropImageView.onSaveInstanceState(outState);
		
		outState.putInt(PARAM_FIRST_VISIBLE_SCROLL_POS, shapeCropListView.getScrollXPosition());
		outState.putInt(PARAM_SELECTED_POSITION, shapeCropThumbAdapter.getSelectedIndex());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, when the load callback may not have run yet, so readiness is
		// checked below.
		cropImageView.onRestoreInstanceState(savedInstanceState);
		
		shapeCropListView.setScrollXPosition(savedInstanceState.getInt(PARAM_FIRST_VISIBLE_SCROLL_POS, 0));

		int selectedPosition = savedInstanceState.getInt(PARAM_SELECTED_POSITION);
		shapeCropThumbAdapter.setSelectedIndex(selectedPosition);
		String shapeName = shapeCropThumbAdapter.getSelectedItemName();
		
		CropMode cropMode =  cropImageView.getCropMode();
		
		// Free mode can be shown right away only when the bitmap is already loaded.
		if (cropMode == CropMode.PHOTO_STAMP_FREE && bitmapLoadCompleted) {
			cropImageView.displayFreeDrawCrop();
		}
		
		// If the image or the shapes are not ready the selection is queued and replayed by
		// loadShapePath's onResult; otherwise normal mode is shown immediately.
		if (isRunningShapePathLoadTask() || !bitmapLoadCompleted) {
				remainedShapePathPosition = selectedPosition;
				remainedShapePathName = shapeName;
				showShapePathLoadDialog();
		} else {
			if (cropMode == CropMode.PHOTO_STAMP_NORMAL ) {
				cropImageView.displayShapeCrop(shapeName);
			} 
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 화면 상태를 PhotoStampEditParam로 부터 복원한다.
	 * @param param PhotoStampEditParam
	 */
	private void restoreInstanceStateWithEditParam(PhotoStampEditParam param) {
		// Works like onRestoreInstanceState, but takes its values from the edit param passed back
		// from the editing step; a null param leaves the screen as onCreate set it up.
		if (param != null) {
			cropImageView.restoreInstanceStateWithEditParam(param);
			
			if (param.cropMode == CropMode.PHOTO_STAMP_NORMAL) {
				shapeCropListView.setScrollXPosition(param.cropListScrollXPosition);
				shapeCropThumbAdapter.setSelectedIndex(param.cropListSelectedPosition);
				String shapeName = shapeCropThumbAdapter.getSelectedItemName();
				
				// The same readiness check as in onRestoreInstanceState: the selection is queued
				// until both the bitmap and the shape map exist.
				if (isRunningShapePathLoadTask() || !bitmapLoadCompleted) {
						remainedShapePathPosition = param.cropListSelectedPosition;
						remainedShapePathName = shapeName;
						showShapePathLoadDialog();
				} else {
					if (param.cropMode == CropMode.PHOTO_STAMP_NORMAL ) {
						cropImageView.displayShapeCrop(shapeName);
					} 
				}
			} else {
				CropMode cropMode =  cropImageView.getCropMode();
				
				// Setting the progress fires the seekbar listener when the value changes, which
				// sends the matching divide value to the view.
				curveSeekbar.setProgress(param.freeDrawCurveSeekbarProgress);
				
				if (cropMode == CropMode.PHOTO_STAMP_FREE && bitmapLoadCompleted) {
					cropImageView.displayFreeDrawCrop();
				}
			}
		}
	}

	/**
	 * Statistics labels indexed by thumbnail list position; the click listener uses only indexes
	 * below its 16 entries.
	 */
	private static final String[] SHAPE_ITEM_NCLICK_NAME = {
		"square",
		"squareround",
		"circle",
		"triangle",
		"diamond",
		"diamondcut",
		"star",
		"star16",
		"heart",
		"brokenheart",
		"postage",
		"trapezium",
		"balloon1",
		"balloon2",
		"cloud",
		"flower"
	};
}
