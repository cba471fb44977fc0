/*
 * Test screen for placing text stamps. A tap on the frame layout adds a single-line EditText
 * centered in it and shows the soft keyboard. Pressing Enter or Done hides the keyboard and
 * removes the field, and if its text is not empty it adds a full-size TextStampView drawn with the
 * chosen color and typeface. The color list and font buttons only update currentTextColor and
 * fontTypeface and the field's look; both values are read again whenever a field or stamp is
 * created. One EditText instance is reused for every tap.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.common.widget.TextStampView;
import jp.quatenex.pick.android.camera.deco.adapter.ColorAdapter;
import jp.quatenex.pick.android.common.helper.IMEStatusChangeHelper;
import jp.quatenex.pick.camera.R;

public class TestTextDecoActivity extends Activity
{

	/**
	 * No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
	 */
	public static void startActivity(Context context)
	{
		Intent intent = new Intent(context, TestTextDecoActivity.class);
		context.startActivity(intent);
	}

	private FrameLayout frameLayout;
	private EditText editText;
	/**
	 * Holds only the most recently added stamp; earlier stamps stay in frameLayout but are no
	 * longer referenced here.
	 */
	private TextStampView textImageView;

	private HorizontalListView listView;
	private ColorAdapter adapter;
	private Button[] fontViewArray;
	/**
	 * Null until a font button is tapped, and null again after tapping a button whose font failed
	 * to load; the field and each new stamp both get this value.
	 */
	private Typeface fontTypeface;

	/**
	 * Starts as gray, the entry marked default in colorList, so the first field matches the list's
	 * default.
	 */
	private int currentTextColor = Color.GRAY;
	private ArrayList<Integer> colorList = new ArrayList<Integer>();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_text_stamp_layout);
		// Both steps look up views, so they must run after setContentView.
		initView();
		initListView();
	}

	private void initView()
	{
		// main layout
		frameLayout = (FrameLayout) findViewById(R.id.text_stamp_frame_layout);
		frameLayout.setOnTouchListener(onTouchListenerForMainLayout);

		// edit text
		editText = new EditText(this);
		editText.setMinWidth(MIN_EDIT_TEXT_WIDTH);
		editText.setMinHeight(MIN_EDIT_TEXT_HEIGHT);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setSingleLine(true);
		editText.setOnEditorActionListener(onEditorActionListener);
		// The hint is colored too, so an empty field shows MESSAGE in the chosen color.
		setEditTextColor(currentTextColor);

		// font 
		fontViewArray = new Button[] {
				(Button) findViewById(R.id.font_1),
				(Button) findViewById(R.id.font_2),
				(Button) findViewById(R.id.font_3),
				(Button) findViewById(R.id.font_4),
				(Button) findViewById(R.id.font_5),
				(Button) findViewById(R.id.font_6) };

		// Each button's label is taken as a file name, so a button labelled X loads
		// /system/fonts/X.ttf. The Typeface is kept in the tag for the click listener; if loading
		// throws, the button keeps its own typeface and gets no tag.
		for (Button view : fontViewArray) {
			String fontName = view.getText().toString();
			try {
				Typeface typeface = Typeface.createFromFile(BASE_FONT_PATH + fontName + BASE_TTF_FORMAT);
				view.setTag(typeface);
				view.setTypeface(typeface);
			} catch (Exception e) {
			}
			view.setOnClickListener(onClickListenerForFont);
		}

	}

	private static final String BASE_FONT_PATH = "/system/fonts/";
	private static final String BASE_TTF_FORMAT = ".ttf";

	View.OnClickListener onClickListenerForFont = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Reads the typeface stored by initView; a button whose font failed to load gives null
			// here.
			fontTypeface = (Typeface) v.getTag();
			editText.setTypeface(fontTypeface);
		}
	};

	private void initListView()
	{
		// Items reach the adapter in this order.
		colorList.add(Color.BLACK);
		colorList.add(Color.BLUE);
		colorList.add(Color.CYAN);
		colorList.add(Color.DKGRAY);
		colorList.add(Color.GRAY); // default
		colorList.add(Color.GREEN);
		colorList.add(Color.LTGRAY);
		colorList.add(Color.MAGENTA);
		colorList.add(Color.RED);
		colorList.add(Color.WHITE);
		colorList.add(Color.YELLOW);

		listView = (HorizontalListView) findViewById(R.id.text_color_list);
		adapter = new ColorAdapter(colorList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private static final int MIN_EDIT_TEXT_WIDTH = 150;
	private static final int MIN_EDIT_TEXT_HEIGHT = 50;

	View.OnTouchListener onTouchListenerForMainLayout = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning true for every event keeps this layout receiving the gesture, so ACTION_UP
			// arrives; only ACTION_UP acts, so one tap adds one field.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					addEditText((int) event.getX(), (int) event.getY());
					break;
			}
			return true;
		}
	};

	private void convertImageView(String convertStr)
	{
		// Empty or null text adds nothing, so closing an empty field leaves no stamp.
		if (TextUtils.isEmpty(convertStr) == false) {
			textImageView = new TextStampView(this, convertStr);
			textImageView.setColor(currentTextColor);
			textImageView.setTypeface(fontTypeface);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			frameLayout.addView(textImageView, params);
		}
	}

	private void addEditText(int x, int y)
	{
		// The same EditText is re-added on each tap, and a view cannot be added while it still has
		// a parent, so it is removed first; removeView on a view not in the layout does nothing.
		removeEditText();
		resetEditText();
		// Reapplied so the field shows any color picked while no field was open.
		setEditTextColor(currentTextColor);
		// Gravity.CENTER puts the field at the layout's center; x and y play no part in placing
		// it.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		frameLayout.addView(editText, params);
		editText.setTypeface(fontTypeface);
		// Focus comes first so the keyboard shown next is bound to this field.
		editText.requestFocus();
		IMEStatusChangeHelper.showIME(this, editText);
	}

	private void removeEditText()
	{
		frameLayout.removeView(editText);
	}

	private void resetEditText()
	{
		editText.setText("");
		editText.setHint("MESSAGE");
	}

	private void setEditTextColor(int color)
	{
		editText.setTextColor(color);
		editText.setHintTextColor(color);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ImageView imageView = (ImageView) view.findViewById(R.id.thumb_text_color_image);
			// Expects the item's image view to carry its color as an Integer tag; the color
			// applies to the open field now and to the next stamp.
			currentTextColor = (Integer) imageView.getTag();
			setEditTextColor(currentTextColor);
		}
	};

	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean done = false;
			// An Enter key counts only on its ACTION_DOWN, so the ACTION_UP that follows returns
			// false; event is null for plain IME actions.
			if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					done = true;
				}
			}

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				done = true;
			}

			if (done) {
				IMEStatusChangeHelper.hideIME(TestTextDecoActivity.this, editText);

				// The text is read after the field leaves the layout, since the view object still
				// holds it; returning true consumes the action.
				removeEditText();
				String convertStr = editText.getText().toString();
				convertImageView(convertStr);
			}

			return done;
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
