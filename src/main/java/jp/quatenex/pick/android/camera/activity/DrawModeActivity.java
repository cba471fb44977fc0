/*
 * Lets the user pick a plain color or patterned background for a blank drawing canvas, and
 * previews it at the chosen aspect ratio before handing the bitmap to the decoration screen. A
 * horizontal thumbnail list, backed by an adapter over the backgroundResList table, sets
 * selectedIndex. Each tap, long press, finger lift or ratio change ends in drawPreview, which
 * repaints one shared bitmap in one of three ways chosen by index. initPreviewBitmap must run
 * before drawPreview can paint, because it allocates that bitmap from the saved photo resolution;
 * onResume calls it every time. The ratio button cycles through three ratios, resizing both the
 * bitmap and the thumbnails while keeping the list scroll position.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.helper.BitmapHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.HorizontalListViewHelper;
import jp.quatenex.pick.android.camera.common.helper.PreviewLayoutHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.crop.helper.ActivityResultChainHelper;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.ThumbResourceInfo;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Keeps one working bitmap for the screen. It is recycled and reallocated on each resume and ratio
 * change, and released in onDestroy.
 */
public class DrawModeActivity extends BaseActivity {

    private Resources res;
    /**
     * Set after a ratio change restores the list scroll position, and cleared when the list
     * reports scroll state 0. While it is set, ratio-button presses return early.
     */
    private boolean reserveSetScrollPos;
    
    private ImageView previewView;
    private HorizontalListView listView;
    private BackgroundListAdapter adapter;
    /**
     * Starts at ONE_TO_ONE. It decides both the bitmap dimensions in initPreviewBitmap and the
     * thumbnail sizes read through getFrameThumbInfo in the adapter.
     */
    private AspectRatio aspectRatio = AspectRatio.ONE_TO_ONE;
    private int outerPadding;
    private int itemGap;
    private int selectedIndex;          // 현재 선택되어 있는 index
    private int prevIndex;              // 롱프레스 직전에 선택되어 있던 썸네일의 index
    private Bitmap bitmap;
    /**
     * True from a long press until the next ACTION_UP on the list. During that time selectedIndex
     * holds the temporarily previewed row and prevIndex holds the choice to restore.
     */
    private boolean longPressed;
    /**
     * Shared holder for the list's first visible position and pixel offset. It is captured before
     * an adapter refresh or a state save and applied back afterward.
     */
    private HorizontalListView.ScrollPosition lastPosition;
    
    // 썸네일 선택 시 발송할 nClick 코드 목록. 인덱스 순서대로 배열한다.
    public static final String AREA_CODE_BGS = "cmr_bgs";
    /**
     * Parallel to backgroundResList: entry i is the event label sent when row i is tapped, so both
     * arrays must keep the same order. A tap beyond the end of this array sends nothing.
     */
    private String[] nClickCodeList;
    
    /**
     * Indices whose first backgroundResList value is an ARGB color int rather than a drawable id.
     * drawPreview fills the canvas with that color.
     */
    private static final ArrayList<Integer> COLORS_INDEX_ARRAY = new ArrayList<Integer>();
    /**
     * Indices whose background is a square image cropped to the current ratio instead of tiled.
     * getView also scales the thumbnails of these rows differently.
     */
    private static final ArrayList<Integer> CROP_INDEX_ARRAY = new ArrayList<Integer>();
    
    /**
     * Bundle keys for the selection, the ratio ordinal and the list scroll position, written in
     * onSaveInstanceState and read in onRestoreInstanceState.
     */
    private static final String PARAM_SELECTED = "paramSelected";
    private static final String PARAM_LAST_SCROLL_POS = "paramLastScrollPos";
    private static final String PARAM_LAST_SCROLL_OFFSET = "paramLastScrollOffset";
    private static final String PARAM_ASPECT_RATIO = "paramAspectRatio";
    
    static {
        // These must match the table order: rows 0 to 2 of backgroundResList are the white, gray
        // and black color entries.
        COLORS_INDEX_ARRAY.add(0);
        COLORS_INDEX_ARRAY.add(1);
        COLORS_INDEX_ARRAY.add(2);

        // Rows 3 and 7 are drawn as crops. Reordering backgroundResList without updating these
        // numbers would send rows down the wrong drawing path.
        CROP_INDEX_ARRAY.add(3);
        CROP_INDEX_ARRAY.add(7);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The table and adapter are built before initViews because initViews attaches the adapter,
        // and the list then asks getCount for backgroundResList.length.
        setContentView(R.layout.camera_draw_mode_layout);

        initBackgroundList();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only after creation. The bitmap is therefore rebuilt from the
        // currently saved resolution, and any earlier one is recycled first.
        initPreviewBitmap();
    }

    /**
     * Each row is a pair of background and thumbnail. The first value is either a color int or a
     * drawable id, and drawPreview tells them apart only by index, never by value.
     */
    private void initBackgroundList() {
        adapter = new BackgroundListAdapter();

        // { 배경 색상 또는 패턴 리소스, 썸네일 리소스 }
        backgroundResList = new int[][] {
                { Color.WHITE,                  R.drawable.camera_draw_thumb01 },
                { Color.rgb(0xCB, 0xCB, 0xCB), R.drawable.camera_draw_thumb21 },
                { Color.BLACK,                  R.drawable.camera_draw_thumb02 },
                { R.drawable.camera_draw_pattern22,    R.drawable.camera_draw_thumb22 },
                { R.drawable.camera_draw_pattern15,    R.drawable.camera_draw_thumb15 },
                { R.drawable.camera_draw_pattern16,    R.drawable.camera_draw_thumb16 },
                { R.drawable.camera_draw_pattern17,    R.drawable.camera_draw_thumb17 },
                { R.drawable.camera_draw_pattern23,    R.drawable.camera_draw_thumb23 },
                { R.drawable.camera_draw_pattern12,    R.drawable.camera_draw_thumb12 },
                { R.drawable.camera_draw_pattern13,    R.drawable.camera_draw_thumb13 },
                { R.drawable.camera_draw_pattern14,    R.drawable.camera_draw_thumb14 },
                { R.drawable.camera_draw_pattern25,    R.drawable.camera_draw_thumb25 },
                { R.drawable.camera_draw_pattern24,    R.drawable.camera_draw_thumb24 },
                { R.drawable.camera_draw_pattern18,    R.drawable.camera_draw_thumb18 },
                { R.drawable.camera_draw_pattern19,    R.drawable.camera_draw_thumb19 },
                { R.drawable.camera_draw_pattern11,    R.drawable.camera_draw_thumb11 },
                { R.drawable.camera_draw_pattern20,    R.drawable.camera_draw_thumb20 },
                { R.drawable.camera_draw_pattern26,    R.drawable.camera_draw_thumb26 },
                { R.drawable.camera_draw_pattern27,    R.drawable.camera_draw_thumb27 },
                { R.drawable.camera_draw_pattern31,    R.drawable.camera_draw_thumb31 },
                { R.drawable.camera_draw_pattern30,    R.drawable.camera_draw_thumb30 },
                { R.drawable.camera_draw_pattern28,    R.drawable.camera_draw_thumb28 },
                { R.drawable.camera_draw_pattern29,    R.drawable.camera_draw_thumb29 },
                { R.drawable.camera_draw_pattern33,    R.drawable.camera_draw_thumb33 },
                { R.drawable.camera_draw_pattern35,    R.drawable.camera_draw_thumb35 },
                { R.drawable.camera_draw_pattern32,    R.drawable.camera_draw_thumb32 },
                { R.drawable.camera_draw_pattern34,    R.drawable.camera_draw_thumb34 },
                { R.drawable.camera_draw_pattern03,    R.drawable.camera_draw_thumb03 },
                { R.drawable.camera_draw_pattern04,    R.drawable.camera_draw_thumb04 },
                { R.drawable.camera_draw_pattern05,    R.drawable.camera_draw_thumb05 },
                { R.drawable.camera_draw_pattern06,    R.drawable.camera_draw_thumb06 },
                { R.drawable.camera_draw_pattern07,    R.drawable.camera_draw_thumb07 },
                { R.drawable.camera_draw_pattern08,    R.drawable.camera_draw_thumb08 },
                { R.drawable.camera_draw_pattern09,    R.drawable.camera_draw_thumb09 },
                { R.drawable.camera_draw_pattern10,    R.drawable.camera_draw_thumb10 },
        };
        // Row i here labels row i of backgroundResList; both arrays hold 35 entries.
        nClickCodeList = new String[] {
                "white",
                "gray",
                "black",
                "chalkboard",
                "note1",
                "note2",
                "note3",
                "carton",
                "wood1",
                "wood2",
                "concrete",
                "metal",
                "fabric",
                "cork",
                "denim",
                "houndstooth",
                "flower",
                "heartpink",
                "heartoffwhite",
                "stargray",
                "starwhite",
                "ribbongreen",
                "ribbonwhite",
                "ribbonpink",
                "flowerpink",
                "gizagiza1",
                "gizagiza2",
                "smalldotaqua",
                "bigdotyellow",
                "candystripegreen",
                "candystripered",
                "plaidred",
                "regimentalgreen",
                "argyllpurple",
                "argyllpink",
        };
    }
    /**
     * Filled by initBackgroundList in onCreate. The adapter, drawPreview and getView index it by
     * position or selectedIndex, so it must be set before the list is attached.
     */
    private int[][] backgroundResList;
    
    private void initViews() {
        // Runs before the adapter is attached, so it comes ahead of any getView call that reads
        // aspectRatio.getFrameThumbInfo().
        AspectRatio.computeAll(this);

        previewView = (ImageView)findViewById(R.id.preview_image_view);
        res = getResources();
        // itemGap is handed to the list here and reused in getView when padding each item.
        itemGap = res.getDimensionPixelSize(R.dimen.frame_item_gap);
        outerPadding = getResources().getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);

        // 프리뷰 레이아웃의 높이 조정
        PreviewLayoutHelper.adjustPreviewLayoutHeight(findViewById(R.id.preview_layout), this, true);
        
        listView = (HorizontalListView)findViewById(R.id.background_list);
        listView.setItemGap(itemGap);
        listView.setOuterPadding(outerPadding);
        listView.setAdapter(adapter);

        // Listeners are attached after the adapter, so every callback can rely on listView and
        // adapter already being set.
        setOnItemClickListener();
        setOnItemLongClickListener();
        setOnTouchListener();
        setOnScrollListener();
    }

    private void setOnScrollListener() {
        listView.setOnScrollListener(new HorizontalListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(HorizontalListView view, int scrollState) {
                // 0 : 스크롤 정지 상태
                if (scrollState == 0) {
                    // Clearing the flag re-enables the ratio button once the scroll restored by
                    // onClickAspectRatioBtn has come to rest.
                    reserveSetScrollPos = false;
                }
            }
            @Override
            public void onScroll(HorizontalListView view, int scrollPos) {}
        });
    }

    private void setOnTouchListener() {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking strips the pointer-index bits before the action is compared with
                // ACTION_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // 롱프레스 모드 중에 손가락을 뗀 경우에는 배경 복구
                    if (longPressed) {
                        // Restores the choice saved in onItemLongClick and repaints, so a long
                        // press only previews a background. No event is sent and the indicator is
                        // not moved.
                        selectedIndex = prevIndex;
                        drawPreview();
                        longPressed = false;
                    }
                    break;
                }
                // 이벤트 전달 : 좌우스크롤을 위해 false!
                return false;
            }
        });
    }

    private void setOnItemLongClickListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the index that getView stored in the row's ViewHolder, not the position
                // argument.
                ViewHolder holder = (ViewHolder)view.getTag();

                longPressed = true;
                prevIndex = selectedIndex;
                selectedIndex = holder.index;
                drawPreview();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void setOnItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap makes the choice final: prevIndex is left alone, and the indicator moves
                // to the new row.
                selectedIndex = position;
                
                // The bounds check keeps a tap on an unlabelled row from indexing past
                // nClickCodeList. The preview is drawn either way.
                if (nClickCodeList.length > selectedIndex) {
                    NStatHelper.sendEvent(AREA_CODE_BGS, nClickCodeList[selectedIndex]);
                }
                drawPreview();
                updateIndicator();
            }
        });
    }

    /**
     * Both heights come from the saved resolution for decorated photos; the 4:3 height serves as
     * the short side and the 1:1 height as the long side. For example, with a 1:1 height of 1280
     * and a 4:3 height of 960, ONE_TO_ONE gives 1280x1280, THREE_TO_FOUR gives 960x1280 and the
     * other ratio gives 1280x960.
     */
    private void initPreviewBitmap() {
        SavePreference preference = SavePreferenceAsyncImpl.instance();
        ResolutionType resolution = preference.getPhotoResolution(SavePreference.PhotoType.DECORATED);
        int shortHeight = resolution.getImageHeight(AspectRatioType.FOUR_TO_THREE);
        int longHeight = resolution.getImageHeight(AspectRatioType.ONE_TO_ONE);

        // 재생성
        previewView.setImageBitmap(null);
        
        // The view has just been detached from the old bitmap, so the old bitmap can be recycled
        // before a replacement is allocated.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // An OutOfMemoryError raised while allocating or drawing shows a toast and closes the
        // screen. drawPreview's isRecycled check covers any call made while the field still refers
        // to the recycled bitmap.
        try {
            if (aspectRatio == AspectRatio.ONE_TO_ONE) {
                bitmap = Bitmap.createBitmap(longHeight,  longHeight, Bitmap.Config.ARGB_8888);
                
            } else if (aspectRatio == AspectRatio.THREE_TO_FOUR) {
                bitmap = Bitmap.createBitmap(shortHeight,  longHeight, Bitmap.Config.ARGB_8888);
                
            } else {
                // Any other ratio gets the landscape size; the ratio button only ever sets
                // FOUR_TO_THREE here.
                bitmap = Bitmap.createBitmap(longHeight,  shortHeight, Bitmap.Config.ARGB_8888);
            }
            
            drawPreview();
            
        } catch (OutOfMemoryError e) {
            // 배경화면 그리기 시 OOM을 처리함
            CustomToastHelper.show(R.string.exception_out_of_memory);
            finish();
        }
    }

    /**
     * Repaints the shared bitmap in place from selectedIndex. It fills, crops or tiles depending
     * on which index list contains that value.
     */
    private void drawPreview() {
        // Stops drawing when the bitmap has not been allocated yet, or has been recycled by a
        // later initPreviewBitmap or after a failed allocation.
        if (bitmap == null) {
            LOG.warn("drawBackground():bitmap == null!!");
            return;
        }
        if (bitmap.isRecycled()) {
            LOG.warn("drawBackground():bitmap.isRecycled() == true!!");
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        // Holds a color int for color rows and a drawable id for every other row.
        int resId = backgroundResList[selectedIndex][0];

        if (COLORS_INDEX_ARRAY.contains(selectedIndex)) {
            
            drawPreviewWithColor(canvas, resId);
            
        } else if (CROP_INDEX_ARRAY.contains(selectedIndex)) {
            
            drawPreviewWithCrop(canvas, resId);
            
        } else {
            
            drawPreviewWithPattern(canvas, resId);
        }

        // The same bitmap is set again and the view invalidated so that it redraws, since the
        // pixels changed but the bitmap reference did not.
        previewView.setImageBitmap(bitmap);
        previewView.invalidate();
    }

    /**
     * Despite its name, resId here is an ARGB color; drawColor floods the whole bitmap with it.
     */
    private void drawPreviewWithColor(Canvas canvas, int resId) {
        // 색상
        canvas.drawColor(resId);
    }

    private void drawPreviewWithCrop(Canvas canvas, int resId) {
        // 크롭형
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), resId);
        
        Rect src = null;
        if (aspectRatio == AspectRatio.ONE_TO_ONE) {
            // srcBitmap의 가로세로 비율이 1:1 이기 때문에 동일하게 처리.
            src = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
            
        } else if (aspectRatio == AspectRatio.THREE_TO_FOUR) {
            // srcBitmap의 가로세로 비율이 1:1이기 때문에 srcRect는 좌측 3/8 ~ 우측 3/8 이 되어야 한다.
            int length = srcBitmap.getWidth();
            // Worked example: an 800-pixel square gives a padding of 300 and a source span of x
            // 100 to 700 over the full height, a 600x800 region that matches the 3:4 portrait
            // bitmap.
            int padding = length * 3 / 8;
            src = new Rect(length/2 - padding, 0, length/2 + padding, srcBitmap.getHeight());
            
        } else {
            // srcBitmap의 가로세로 비율이 1:1이기 때문에 srcRect는 상단 1/4 지점부터 하단 끝까지가 되어야 한다.
            int height = srcBitmap.getHeight();
            // Landscape case: an 800 square gives a source region from y 200 to 800 across the
            // full width, 800x600, which is 4:3. The height serves as the right edge because the
            // source is square.
            src = new Rect(0, height/4, srcBitmap.getHeight(), height);
        }

        // dstRect는 bitmap의 전체 사각형
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // drawBitmap scales the chosen region to cover the whole target, so the output stays
        // undistorted as long as the region has the target's ratio.
        canvas.drawBitmap(srcBitmap, src, dst, null);
    }

    /**
     * Tiles the drawable's bitmap from the top-left corner across the entire canvas, using a
     * shader that repeats in both directions at the bitmap's own size.
     */
    private void drawPreviewWithPattern(Canvas canvas, int resId) {
        // 그 외 패턴
        Drawable d = res.getDrawable(resId);
        // Pattern resources must be bitmap drawables; a drawable of any other type makes this cast
        // throw ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)d;
        if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
            LOG.warn("drawBackground():BitmapDrawable.getBitmap() == null!!");
            return;
        }

        BitmapShader shader = new BitmapShader(bitmapDrawable.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawPaint(paint);
    }

    /**
     * 선택된 아이템만 인디케이터가 보이도록 갱신한다.
     */
    private void updateIndicator() {
        // Only the rows currently attached as children are visited. Rows scrolled off screen get
        // their indicator from getView when they are rebound.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = listView.getChildAt(i);
            ViewHolder holder = (ViewHolder)v.getTag();
            
            holder.indicatorView.setVisibility(
                    selectedIndex == holder.index ? View.VISIBLE : View.GONE);
        }
    }

    //-----------------------------------------------------------
    // Button Event
    //-----------------------------------------------------------

    public void onClickAspectRatioBtn(View v) {
        // Ignored while the scroll restored by the previous press has not yet come to rest.
        if (reserveSetScrollPos) {
            return;
        }
        // The click event is sent only after the guard passes, so an ignored press is not counted.
        NStatHelper.sendEvent(AREA_CODE_BGS, "ratiobutton");
        
        int resId;

        // ONE_TO_ONE -> FOUR_TO_THREE -> THREE_TO_FOUR -> ONE_TO_ONE
        if (aspectRatio == AspectRatio.ONE_TO_ONE) {
            aspectRatio = AspectRatio.FOUR_TO_THREE;
            resId = R.drawable.camera_album_icon_ratio3;
            
        } else if (aspectRatio == AspectRatio.FOUR_TO_THREE) {
            aspectRatio = AspectRatio.THREE_TO_FOUR;
            resId = R.drawable.camera_album_icon_ratio2;
            
        } else {
            aspectRatio = AspectRatio.ONE_TO_ONE;
            resId = R.drawable.camera_album_icon_ratio1;
        }

        ((ImageButton)v).setImageResource(resId);

        // The bitmap is rebuilt for the new ratio first and repainted with the current selection.
        // The list rows are resized afterwards.
        initPreviewBitmap();

        // 스크롤의 현재 절대 위치를 저장
        lastPosition = listView.getFirstVisibleScrollPosition();

        // 어댑터 새로고침 (아이템의 크기를 비율에 맞게 변경)
        adapter.notifyDataSetChanged();

        // 새로고침 후 이전 스크롤 위치 복원
        listView.setScrollPosition(lastPosition);
        
        // The scroll listener clears this flag when the list reports scroll state 0.
        reserveSetScrollPos = true;
    }

    public void onClickCancelBtn(View v) {
        // 빨리 누르는 경우 nClick 이중 집계 방지. 
        if (!v.isClickable()) {
            return;
        }
        // The view is not re-enabled, because the screen finishes right after.
        v.setClickable(false);

        NStatHelper.sendEvent(AREA_CODE_BGS, "cancelbutton");
        
        finish();
    }

    public void onClickNextBtn(View v) {
        // 빨리 누르는 경우 nClick 이중 집계 방지.
        if (!v.isClickable()) {
            return;
        }
        // Stays disabled while saving runs; only onFailed makes it clickable again.
        v.setClickable(false);

        NStatHelper.sendEvent(AREA_CODE_BGS, "designbutton");

        final SimpleProgressDialog dialog = SimpleProgressDialog.show(this);
        // increase() is called once here, before the bitmap is handed to the decoration screen.
        // forceToRelease() is called only in onCompleted.
        final SafeBitmap safeBitmap = new SafeBitmap(bitmap, "DrawModeActivity.bitmap");
        safeBitmap.increase();
        
        // The camera parameters this screen was started with are forwarded inside an EditParam and
        // checked again once saving completes.
        final CameraParam cameraParam = (CameraParam)getIntent().getParcelableExtra("camera");
        ImageDecoActivity.startActivityForResult(this, safeBitmap, ImageDecoActivity.PhotoInputType.SKETCH, new ImageDecoActivity.OnSaveCompletedListener() {
            @Override
            public void onCompleted() {
                safeBitmap.forceToRelease();
                dialog.dismiss();
                
                // When another app asked for the capture, this screen stays open after a
                // successful save; otherwise it closes.
                if (cameraParam.isCaptureRequestedFromExternalApp() == false) {
                    finish();
                }
            }

            @Override
            public void onFailed() {
                // On failure the dialog closes and the next button becomes clickable again so the
                // user can retry. The wrapped bitmap keeps its raised count.
                dialog.dismiss();
                
                // 다시 버튼이 활성화 되도록 처리
                v.setClickable(true);
                CustomToastHelper.show(R.string.failed_to_save_photo_for_editing);
            }
        }, new EditParam(cameraParam, false), null, false);
    }

    //-----------------------------------------------------------
    // Adapter
    //-----------------------------------------------------------

    class BackgroundListAdapter extends BaseAdapter {

        /**
         * One row per backgroundResList entry. getItem and getItemId carry no data, so the
         * listeners work from the position or the ViewHolder index.
         */
        @Override
        public int getCount() {
            return backgroundResList.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A reused view without a holder tag is inflated again, so every returned view carries
            // a ViewHolder for updateIndicator and the long-press listener to read.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_background_item_layout, null);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.item_layout);
                holder.thumbContainer = convertView.findViewById(R.id.thumb_container);
                holder.thumbImage = (ImageView)convertView.findViewById(R.id.thumb_image);
                holder.indicatorView = convertView.findViewById(R.id.indicator);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Rows are rebound from selectedIndex on every call, which keeps the indicator right
            // for rows scrolled back into view.
            holder.indicatorView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            holder.thumbImage.setImageResource(backgroundResList[position][1]);
            holder.index = position;
            
            // 레이아웃 업데이트.
            updateLayout(holder, convertView);

            // Crop 계열 이미지 별도 처리.
            // 계산 편의를 위해 setLayoutParams()부터 실행.
            if (CROP_INDEX_ARRAY.contains(position)) {

                // In 4:3, a crop row's thumbnail is shifted vertically by height minus width,
                // using the sizes updateLayout just set. For example, a 100-wide, 75-tall box
                // gives a shift of -25, moving the image up 25 pixels so its top is cut off.
                if (aspectRatio == AspectRatio.FOUR_TO_THREE) {
                    int width = holder.thumbImage.getLayoutParams().width;
                    int height = holder.thumbImage.getLayoutParams().height;
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(0, height-width);
                    holder.thumbImage.setScaleType(ImageView.ScaleType.MATRIX);
                    holder.thumbImage.setImageMatrix(matrix);
                } else {
                    // The scale type is reset on every path because a reused view may still carry
                    // the MATRIX setting from a crop row.
                    holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

            } else {
                holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            
            // 아이템 간 패딩 조정
            HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);

            // The view is returned with its size, scale type and padding set for the current ratio
            // and position.
            return convertView;
        }

        /**
         * 현재 비율의 썸네일 정보에 맞게 ListItem 크기를 조절한다. 
         */
        private void updateLayout(ViewHolder holder, View convertView) {
            // Every size comes from the current aspectRatio, so after a ratio change
            // notifyDataSetChanged resizes each row as it is rebound. The row takes the background
            // width and fills the list's height.
            ImageView thumbImage = holder.thumbImage;
            ThumbResourceInfo info = aspectRatio.getFrameThumbInfo();

            // 아이템 뷰 크기 설정
            convertView.setLayoutParams(new FrameLayout.LayoutParams(info.thumbBgWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            // 프레임 너비에 맞게 아이템 너비를 수정 (아이템 레이아웃만 설정)
            holder.itemLayout.getLayoutParams().width = info.thumbBgWidth;

            // 썸네일 이미지 크기 설정
            ViewGroup.LayoutParams params = thumbImage.getLayoutParams();
            params.height = info.thumbImageHeight;
            params.width = info.thumbImageWidth;
            // The thumbnail's params are edited and then set back so the new size triggers a
            // relayout. The item layout width above is changed in place without that call.
            thumbImage.setLayoutParams(params);

            // 썸네일 배경 크기 설정
            View parent = (View)thumbImage.getParent();
            // The thumbnail's direct parent is the background box, sized to thumbBgWidth by
            // thumbBgHeight.
            params = parent.getLayoutParams();
            params.height = info.thumbBgHeight;
            params.width = info.thumbBgWidth;
            parent.setLayoutParams(params);
        }
    }

    //-----------------------------------------------------------
    // Save & Restore
    //-----------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ratio is stored by ordinal, so reordering the AspectRatio constants would change
        // what a saved state restores to.
        outState.putInt(PARAM_SELECTED, selectedIndex);
        outState.putInt(PARAM_ASPECT_RATIO, aspectRatio.ordinal());
        
        // Position and offset are read fresh from the list so that the restore can return to the
        // same first visible row and pixel offset.
        lastPosition = listView.getFirstVisibleScrollPosition();

        outState.putInt(PARAM_LAST_SCROLL_POS, lastPosition.position);
        outState.putInt(PARAM_LAST_SCROLL_OFFSET, lastPosition.offset);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored ratio is the one
        // initPreviewBitmap uses when it next builds the bitmap.
        selectedIndex = savedInstanceState.getInt(PARAM_SELECTED);
        int ordinal = savedInstanceState.getInt(PARAM_ASPECT_RATIO);
        aspectRatio = AspectRatio.values()[ordinal];
        
        // The list's own position object is fetched only so it can be overwritten with the saved
        // values and applied.
        lastPosition = listView.getFirstVisibleScrollPosition();
        
        lastPosition.position = savedInstanceState.getInt(PARAM_LAST_SCROLL_POS);
        lastPosition.offset = savedInstanceState.getInt(PARAM_LAST_SCROLL_OFFSET);

        listView.setScrollPosition(lastPosition);

        // updateIndicator only reaches rows that are already laid out as children.
        updateIndicator();

        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is handed to a new ActivityResultChainHelper built for this activity.
        ActivityResultChainHelper helper = new ActivityResultChainHelper(this);
        helper.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------------------------
    // Destroy
    //-----------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Releases the bitmap left from the last initPreviewBitmap; each earlier one was recycled
        // when it was replaced.
        BitmapHelper.releaseBitmapSafely(bitmap);
        super.onDestroy();
    }

    //-----------------------------------------------------------
    // Inner Class
    //-----------------------------------------------------------

    class ViewHolder {
        /**
         * Stored as each row's tag by getView. index is the adapter position the row was last
         * bound to, and updateIndicator and the long-press listener read it.
         */
        public View itemLayout;
        public View thumbContainer;
        public ImageView thumbImage;
        public View indicatorView;

        public int index;
    }
}
