/*
 * Runs a test screen for the brush view. A photo is decoded, scaled to a square the width of the
 * screen and shown under a BrushView, and the brush view's zoom matrix is copied onto the photo.
 * Three modes set the brush type to paint or eraser and choose which of the style panel, color
 * list and thickness list is visible. Taps on the lists push the chosen thickness or color into
 * the brush view, and each toggle button sets or clears one brush effect. onCreate must find the
 * views before the lists and modes use them.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.adapter.ColorAdapter;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.camera.R;

public class TestBrushActivity extends Activity {
	private View styleView;
	private ImageView photoImage;
	private ColorAdapter brushColorAdapter;
	private ThicknessAdapter brushThicknessAdapter;
	/**
	 * Filled once in initListView. ThicknessAdapter reads this list directly for its row count and
	 * row text, so the list must be filled before the adapter is attached.
	 */
	private ArrayList<Integer> thicknessList = new ArrayList<Integer>();
	/**
	 * Handed to ColorAdapter. Each entry is an ARGB color int with full alpha.
	 */
	private ArrayList<Integer> colorList = new ArrayList<Integer>();
	
	private HorizontalListView brushThicknessListView;
	private HorizontalListView brushColorListView;
	private BrushView brushView;
	
	/**
	 * Opens this screen with an explicit intent that carries no extras.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context,TestBrushActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_brush_layout);
		// The order matters. initView finds photoImage and brushView, which adjustImageViewSize
		// uses, and initListView finds the style panel and list views that setBrushMode shows or
		// hides.
		initView();
		adjustImageViewSize();
		initListView();
		
		// The screen starts in brush mode: a paint brush, with the color and thickness lists shown
		// and the style panel hidden.
		setBrushMode();
	}
	
	private void initView() {
		photoImage = (ImageView) findViewById(R.id.test_brush_photo_img);
		
		brushView = (BrushView) findViewById(R.id.test_brush_view);
		brushView.setFullScreenMode(true);
		// Only zoom is handled. The brush view's matrix is applied to the photo, so the picture
		// scales and moves with the strokes. The maxScale flag, raw touches and stroke ends are
		// ignored.
		brushView.setOnBrushTouchListener(new BrushView.OnBrushTouchListener() {
			public void zoom(Matrix matrix, boolean maxScale) {
				photoImage.setImageMatrix(matrix);
			}
			public void onTouch(MotionEvent event) {}
			public void endStroke() {}
		});
	}
	
	private void adjustImageViewSize() {
		// setImage와 brushView 사이즈를 정사각형으로 변경
		Display display = getWindowManager().getDefaultDisplay();
		
		// The screen width in pixels sets both the size of the square frame and the size the
		// bitmap is scaled to below.
		int screenWidth = display.getWidth();
		// Compares the width with the image view's current height. Only when the screen is wider
		// does the frame layout get a screenWidth by screenWidth size; for example, 720 wide gives
		// a 720 x 720 frame.
		if(screenWidth > photoImage.getHeight()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
			findViewById(R.id.test_brush_frame_layout).setLayoutParams(params);
		}
		// The app icon is decoded as the test photo and scaled to the same square as the frame.
		SafeBitmap bitmap = CameraBitmapDecoder.decodeResource(getResources(),R.drawable.icon,"TestBrushActivity.photoImage",0);
		SafeBitmap scalebitmap = CameraBitmapDecoder.createScaledBitmap(bitmap,screenWidth,screenWidth,true,"TestBrushActivity.scaledPhotoImage");
		photoImage.setImageBitmap(scalebitmap.getBitmap());
		
		// The brush view is shown only after the photo bitmap has been set.
		brushView.setVisibility(View.VISIBLE);
	}
	
	private void initListView() {
		// Thickness values in pixels, shown on screen as rows such as "6px". Row position equals
		// list index, so the order here is the order on screen.
		thicknessList.add(6);
		thicknessList.add(12);
		thicknessList.add(18);
		thicknessList.add(28);
		thicknessList.add(36);
		thicknessList.add(46);
		thicknessList.add(56);
		thicknessList.add(66);
		
		// ColorAdapter builds the color row from this list, in this order.
		colorList.add(0xff000000);
		colorList.add(0xff0000FF);
		colorList.add(0xff00FFFF);
		colorList.add(0xff888888);
		colorList.add(0xff00FF00);
		colorList.add(0xffCCCCCC);
		colorList.add(0xffFF00FF);
		colorList.add(0xffFF0000);
		colorList.add(0xffFFFFFF);
		colorList.add(0xffFFFF00);
		
		styleView = findViewById(R.id.test_brush_style_list);
		brushThicknessListView = (HorizontalListView)findViewById(R.id.test_brush_thickness_list);
		brushColorListView = (HorizontalListView)findViewById(R.id.test_brush_color_list);
		
		brushThicknessAdapter = new ThicknessAdapter();
		brushColorAdapter = new ColorAdapter(colorList);

		brushThicknessListView.setAdapter(brushThicknessAdapter);
		brushColorListView.setAdapter(brushColorAdapter);
		
		// Both listeners read the chosen value from the tag on a child view of the tapped row, not
		// from the adapter position or getItem.
		brushThicknessListView.setOnItemClickListener(onBrushItemClickListener);
		brushColorListView.setOnItemClickListener(onBrushColorItemClickListener);
	}

	
	
	/**
	 * Style mode keeps the paint brush but shows only the style panel, hiding both lists.
	 */
	private void setStyleMode() {
		brushView.setBrushType(BrushView.BrushType.PAINT);
		setListVisivility(true,false,false);
	}
	
	private void setBrushMode() {
		brushView.setBrushType(BrushView.BrushType.PAINT);
		setListVisivility(false,true,true);
	}
	
	/**
	 * Eraser mode hides the color list and keeps only the thickness list visible.
	 */
	private void setEraserMode() {
		brushView.setBrushType(BrushView.BrushType.ERASER);
		setListVisivility(false,false,true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		brushView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		brushView.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onClickStyleBtn(View view) { setStyleMode(); }
	public void onClickBrushBtn(View view) { setBrushMode(); }
	public void onClickEraserBtn(View view) { setEraserMode(); }

	public void onClickUndoBtn(View view) { brushView.undo(); }
	public void onClickClearBtn(View view) { brushView.reset(); }
	
	/**
	 * Each effect handler casts the clicked view to ToggleButton, so it must be bound to a toggle;
	 * any other view throws ClassCastException. When the toggle is unchecked, the handler sends
	 * the same effect type with all four values zero. When it is checked, it sends fixed nonzero
	 * values.
	 */
	public void onClickDashBtn(View view) {		
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.DASH, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.DASH, 0xffC29E84, 0, 0xffFFFFFF, 0));	
		}
	}
	
	public void onClickDashLineBtn(View view) {		
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.DASHED_LINE, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.DASHED_LINE, 0xffFFFFFF, 0, 0, 0));
		}
	}
	
	/**
	 * Fill is passed as a plain on/off flag rather than as an effect info object.
	 */
	public void onClickFillBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		brushView.setPaintBrushFillEffect(isOn);
	
	}

	
	public void onClickShadowBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.SHADOW, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.SHADOW, 0xffffffff, 0, 0, 0));	
		}
	
	}
	
	public void onClickNeonBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.NEON, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.NEON, 0xffffffff, 0, 0xfff7ff73, 0));	
		}
	
	}
	
	public void onClickInnerBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.INNER, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.INNER, 0xffffffff, 0, 0xfffff266, 0));	
		}
	}
	
	public void onClickPatternBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.PATTERN, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.PATTERN, 0, 0, 0, R.drawable.pattern_a_01));	
		}
	}
	
	/**
	 * Uses the same PATTERN type as onClickPatternBtn. The two differ only in the third value and
	 * the pattern drawable, so unchecking either one sends the same zeroed PATTERN effect.
	 */
	public void onClickDotBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.PATTERN, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.PATTERN, 0, 0, 0xffffb8a5, R.drawable.pattern_b_01));	
		}
	}
	
	public void onClickSeeThroughBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.SEE_THROUGH, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.SEE_THROUGH, 0x99ffffff, 0, 0, 0));	
		}
	}
	
	public void onClickInOutBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.IN_OUT, 0, 0, 0, 0));
		} else {
			// IN_OUT is the only effect here that sets the second value as well as the first.
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.IN_OUT, 0xffffffff, 0xffe5dc45, 0xffffffff, 0));	
		}
	}
	
	public void onClickBorderBtn(View view) {
		boolean isOn = ((ToggleButton) view).isChecked();
		
		if(!isOn) {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.BORDER, 0, 0, 0, 0));
		} else {
			brushView.setOriginPaintBrushEffect(new BrushEffectInfo(BrushEffectType.BORDER, 0xffd3d3d3, 0, 0, 0));	
		}
	}	
	
	
    AdapterView.OnItemClickListener onBrushItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view,
    			int position, long id) {
    		// The row comes from ThicknessAdapter.getView, whose text view carries the thickness
    		// Integer as its tag. For example, tapping the "28px" row sets a thickness of 28.
    		TextView thickness = (TextView)view.findViewById(R.id.test_thickness_text);
    		final int brushThickness = (Integer)thickness.getTag();
    		brushView.setBrushThickness(brushThickness);
    	}
    };
    
    AdapterView.OnItemClickListener onBrushColorItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view,
    			int position, long id) {
    		// Relies on the color Integer being the tag of the row's image view; a null tag would
    		// throw when it is unboxed.
    		ImageView colorBtn = (ImageView)view.findViewById(R.id.test_thumb_text_color_image);
    		brushView.setPaintBrushColor((Integer)colorBtn.getTag());
    	}
    };
	
	/**
	 * Adapter over thicknessList with no item objects or ids: getItem returns null and getItemId
	 * returns 0. The tapped value therefore travels in the text view's tag instead.
	 */
	class ThicknessAdapter extends BaseAdapter {
		private static final int TEXT_GAP = 20;

		@Override
		public int getCount() {
			return thicknessList.size();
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
			// A new row is inflated and its text view is cached in a ViewHolder stored as the
			// row's tag. A recycled row gets its holder back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.camera_test_thickness_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.test_thickness_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int thickness = thicknessList.get(position);
			holder.text.setText(String.valueOf(thickness)+"px");
			// The tag is set on every bind, not only when the row is inflated, so a recycled row
			// reports the thickness of its new position.
			holder.text.setTag(thickness);
			
			// Every row gets TEXT_GAP on its left, and the last row also gets it on its right.
			// With 8 values, position 7 is padded by 20 on both sides, so the strip ends with a
			// gap.
			if (position == getCount() - 1) {
				convertView.setPadding(TEXT_GAP, 0, TEXT_GAP, 0);
			} else {
				convertView.setPadding(TEXT_GAP, 0, 0, 0);
			}
			
			return convertView;
		}

		class ViewHolder {
			public TextView text;
		}
	}
	
	/**
	 * Each flag maps to VISIBLE or GONE, and GONE also frees the view's space. The arguments are,
	 * in order, the style panel, the color list and the thickness list.
	 */
	private void setListVisivility(boolean style, boolean brushColor, boolean brushThickness) {
		styleView.setVisibility(style?View.VISIBLE:View.GONE);
		brushColorListView.setVisibility(brushColor?View.VISIBLE:View.GONE);
		brushThicknessListView.setVisibility(brushThickness?View.VISIBLE:View.GONE);
	}
}
