/*
 * Collects a short text-stamp input, hands it to a font/style screen or a history screen, and
 * passes that screen's result back to the caller. Callers use the static launchers, which put the
 * tab type, grid height, image pixel size, edit-text margin, optional TextInfo, a TextResultType
 * and the beauty flag into the intent. On the first onResume the screen may jump straight to the
 * font or history screen; the initOnce flag, kept across recreation, stops that from happening
 * again. On OK the text is split into display lines by measured glyph widths, capped at
 * MAX_EDIT_TEXT_LINE lines and sent on as a TextInfo. onActivityResult forwards an OK result
 * tagged with the child's TextResultType, or keeps the tab type from a cancelled font pick.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.widget.LineConfinableEditText;
import jp.quatenex.pick.android.camera.common.widget.LineConfinableEditText.OnEditTextBackKeyListener;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController.ColorPickerType;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.bo.EmptyOnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.IMEStatusChangeHelper;
import jp.quatenex.pick.android.common.util.EmojiUtils;
import jp.quatenex.pick.android.common.widget.StatusChangeDialog;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextInputActivity extends BaseActivity implements NStatModeAware {

	/**
	 * onActivityResult maps these request codes to TEXT_FONT and TEXT_HISTORY when it tags the
	 * result it forwards.
	 */
	public static final int		REQ_CODE_SELECT_FONT		= 10000;
	public static final int		REQ_CODE_SELECT_HISTORY = 10001;

	/**
	 * Applied in dip units in initViews, so editText.getTextSize() later returns the
	 * density-scaled pixel value that is passed on.
	 */
	public static final float		TEXT_SIZE					= 24f;
	/**
	 * Caps both the lines the edit field shows and the number of lines removeOverElements keeps in
	 * the produced TextInfo.
	 */
	private static final int		MAX_EDIT_TEXT_LINE			= 5;

	/**
	 * Milliseconds the emoji warning dialog stays up before it dismisses itself.
	 */
	private static final int	ERROR_DIALOG_DELAY					= 1500;

	private LineConfinableEditText	editText;
	private Button					nextButton;
	private TextTabType				lastSelectedTextTab;
	private StatusChangeDialog statusChangeDialog;
	
	/**
	 * Becomes true after the first onResume pass. It is saved and restored, so returning from a
	 * child screen or recreating the activity does not reopen the font or history screen and does
	 * not reload fonts.
	 */
	private boolean					initOnce = false;
	private boolean					isBeautyMode = false;
	
	private static final String PARAM_INIT_ONCE = "paramInitOnce";
	
	public static final String PARAM_TEXT_RESULT_TYPE = "paramTextResultType";

	public static final String AREA_CODE_TTI = "cmr_tti";

	/**
	 * Passed in as the action to take on first resume, and returned in the result extras to say
	 * which child screen produced the result.
	 */
	public enum TextResultType {
		NONE,
		TEXT_HISTORY,
		TEXT_FONT;
	}
	
	/**
	 * Plain entry point with no TextInfo and resultType NONE, so onResume opens no child screen.
	 * It also marks the TEXT new mark for refresh through the process policy.
	 */
	public static void startActivityForResult(Activity from, int requestCode, TextTabType lastSelectedTextTab, int gridHeight, int originalImgPixelSize, Rect editTextMargin, boolean isBeautyMode) {
		ProcessPolicyStrategy processPolicy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		processPolicy.setNeedToRefreshNewMark(NewMarkType.TEXT);
		startActivityForResult(from, requestCode, lastSelectedTextTab, gridHeight, originalImgPixelSize, editTextMargin, TextResultType.NONE, null, isBeautyMode);
	}
	
	/**
	 * With TEXT_FONT and a non-null TextInfo, onResume opens the font screen with that info, while
	 * initViews restores the same lines into the edit field.
	 */
	public static void startFontActivityForResult(Activity from, int requestCode, TextTabType lastSelectedTextTab, int gridHeight, int originalImgPixelSize, Rect editTextMargin, TextResultType resultType, TextInfo textInfo, boolean isBeautyMode) {
		startActivityForResult(from, requestCode, lastSelectedTextTab, gridHeight, originalImgPixelSize, editTextMargin, resultType, textInfo, isBeautyMode);
	}
	
	public static void startHistoryActivityForResult(Activity from, int requestCode, TextTabType lastSelectedTextTab, int gridHeight, int originalImgPixelSize, Rect editTextMargin, TextResultType resultType, boolean isBeautyMode) {
		startActivityForResult(from, requestCode, lastSelectedTextTab, gridHeight, originalImgPixelSize, editTextMargin, resultType, null, isBeautyMode);
	}
	
	/**
	 * The target class comes from the current process policy's text activity strategy rather than
	 * being fixed here. The extra keys written here are read back by onCreate, initViews,
	 * startTextFontActivity and startTextStampHistoryActivity.
	 */
	private static void startActivityForResult(Activity from, int requestCode, TextTabType lastSelectedTextTab, int gridHeight, int originalImgPixelSize, Rect editTextMargin, TextResultType resultType, TextInfo textInfo, boolean isBeautyMode) {
		ProcessPolicyStrategy processPolicy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		Intent intent = new Intent(from, processPolicy.getTextActivityStrategy().getTextInputActivityClass());
		intent.putExtra("textTabType", lastSelectedTextTab);
		intent.putExtra("gridHeight", gridHeight);
		intent.putExtra("originalImgPixelSize", originalImgPixelSize);
		intent.putExtra("editTextMargin", editTextMargin);
		intent.putExtra("textInfo", textInfo);
		intent.putExtra(PARAM_TEXT_RESULT_TYPE, resultType);
		intent.putExtra("isBeautyMode", isBeautyMode);
		from.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restored before views are built. onRestoreInstanceState sets the flag again later, still
		// before onResume reads it.
		if (savedInstanceState != null) {
			initOnce = savedInstanceState.getBoolean(PARAM_INIT_ONCE, false);
		}
		
		setContentView(R.layout.camera_text_input_layout);
		
		// This intent value can be replaced by the saved one in onRestoreInstanceState and by the
		// tab returned from a cancelled font pick.
		lastSelectedTextTab = (TextTabType) getIntent().getSerializableExtra("textTabType");
		isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (initOnce == false) {
			TextResultType resultType = (TextResultType) getIntent().getSerializableExtra(PARAM_TEXT_RESULT_TYPE);
			if (resultType == TextResultType.TEXT_FONT) {
				TextInfo textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");

				if (textInfo != null) {
					startTextFontActivity(textInfo);
				}
			} else if (resultType == TextResultType.TEXT_HISTORY) {
				startTextStampHistoryActivity();
			}

			// for TextStamp 이기에 Font 정보를 싱크화
			HandyAsyncTaskEx asyncTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					BeanContainer container = BeanContainerImpl.instance();
					FontOverviewBo fontOverviewBo = container.getBean(FontOverviewBo.class);
					fontOverviewBo.load(new EmptyOnLoadListener());
					return true;
				}
				
				@Override
				public void onResult(boolean success, Exception e) {};
			});
			
			asyncTask.execute();
			// Set after launching, so coming back to this screen from the child screen does not
			// launch it again.
			initOnce = true;
		}
	}
	
	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TTI, "backbutton");

		// The current tab type is returned even on cancel, so the caller can keep a tab the user
		// picked in a font screen they backed out of.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("textTabType", lastSelectedTextTab);
		
		this.setResult(RESULT_CANCELED, resultIntent);
		super.onBackPressed();
	}
	
	public void onClickHistoryBtn(View view) {
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TTI, "history");
		startTextStampHistoryActivity();
	}
	
	private void startTextStampHistoryActivity() {
		// Missing extras default to 0 and null. The text size is passed in pixels as measured from
		// the edit field.
		int originalImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		Rect editTextMargin = (Rect)getIntent().getParcelableExtra("editTextMargin");
		TextStampHistoryActivity.startActivityForResult(this, REQ_CODE_SELECT_HISTORY, editText.getTextSize(), originalImgPixelSize, editTextMargin);
	}
	
	private void initViews() {
		nextButton = (Button) findViewById(R.id.text_ok_btn);
		
		editText = (LineConfinableEditText) findViewById(R.id.text_input_edit_text);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
		editText.setMaxLines(MAX_EDIT_TEXT_LINE);
		
		// The field fills its parent while typing. onClickTextStampOkBtn shrinks it to
		// wrap_content before measuring.
		setEditTextSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		editText.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank or null input disables OK and shows the disabled colour.
				if (s == null || TextImageHelper.isBlank(s.toString())) {
					nextButton.setEnabled(false);
					nextButton.setTextColor(getResources().getColor(R.color.ok_btn_disabled_color));
				} else {
					String text = s.toString();
					if (EmojiUtils.hasEmoji(text)) {
						// setText inside this call fires the watcher again with the emoji-free
						// text, and that second pass sets the button state.
						setTextWithoutEmojisWithErrorDialog(text);
					} else {
						nextButton.setEnabled(true);
						nextButton.setTextColor(Color.WHITE);
					}
				}
			}
		});
		
		editText.setOnEditTextBackKeyListener(new OnEditTextBackKeyListener() {
			@Override
			public void onPressedBackKey() {
				// A back key from the edit field hides the IME and leaves the screen in one press,
				// with the same cancel result as the back button.
				IMEStatusChangeHelper.hideIME(TextInputActivity.this, editText);
				onBackPressed();
			}
		});
		
		TextInfo textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");

		// 전달받은 텍스트 정보가 있으면 입력창에 텍스트를 복구해준다
		if (textInfo != null) {
			ArrayList<String> textList = textInfo.textList;
			StringBuilder textBuilder = new StringBuilder();
			
			// Joins the stored lines with newlines between them and none after the last, e.g.
			// ["ab","cd"] gives "ab\ncd", with the cursor placed at the end.
			int size = textList.size();
			for (int i = 0; i < size; ++i) {
				String text = textList.get(i);
				if (i != size - 1) {
					text += "\n";
				}
				
				textBuilder.append(text);
			}
			
			editText.setText(textBuilder.toString());
			editText.setSelection(textBuilder.length());
		}
	}
	
	private void setEditTextSize(int width, int height) {
		ViewGroup.LayoutParams params = editText.getLayoutParams();
		params.width = width;
		params.height = height;
		editText.setLayoutParams(params);
	}
	
	private void setTextWithoutEmojisWithErrorDialog(String text) {
		// setText resets the cursor, so it is moved back to the end of the cleaned text.
		text = EmojiUtils.deleteEmoticons(text);
		editText.setText(text);
		editText.setSelection(editText.getText().length());

		showStatusChangeDialog(R.string.unable_to_use_emoticon, 
				R.drawable.camera_alert_icon_exclam);
		// Right after show this starts the dialog's timer, so the message closes after the delay.
		dismissStatusChangeDialog();
	}
	
	private void showStatusChangeDialog(int resId, int drawableResourceId) {

			// Cancelling the one still showing keeps at most one warning dialog on screen.
			if(statusChangeDialog != null && statusChangeDialog.isShowing()){
				// 이미 messageDialog가 남아있는 경우 이전의 다이얼로그를 cancel 시킴.
				statusChangeDialog.cancel();
			}
			
			// If building or showing fails, the failure is only logged, and the field keeps
			// whatever dialog it referred to before.
			try {
				StatusChangeDialog.Builder builder = new StatusChangeDialog.Builder(this);
				statusChangeDialog = builder
				.setMessage(resId)
				.setIcon(drawableResourceId)
				.setProgressBar(false)
				.setDelayMillsBeforeDismiss(ERROR_DIALOG_DELAY)
				.show();
				statusChangeDialog.setCancelable(true);
			} catch (Exception e) {
				LOG.warn(e);
			}
			
	}
	
	public void dismissStatusChangeDialog() {
		// Does nothing when no dialog is showing. A failure to dismiss is only logged.
		if (statusChangeDialog != null && statusChangeDialog.isShowing()) {
			try {
				statusChangeDialog.dismiss(-1);
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}
	
	
	public void onClickTextStampOkBtn(View view) {
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TTI, "ok");
		
		// The layout change and IME hide are requested here. The measuring below is posted so it
		// runs later on the main thread, after this click handler returns.
		setEditTextSize(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		IMEStatusChangeHelper.hideIME(this, editText);
		
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				String inputStr = editText.getText().toString();

				// Blank input ends the click silently, with no screen opened.
				if (inputStr == null || TextImageHelper.isBlank(inputStr)) {
					return;
				}

				int editTextWidth = editText.getWidth();
				int paddingLeft = editText.getPaddingLeft();
				int paddingRight = editText.getPaddingRight();
				ArrayList<String> textList = reMakeText(inputStr, editText.getPaint(), editTextWidth, paddingLeft, paddingRight);
				float textSize = editText.getTextSize();
				
				// Black and FILL_PALETTE are the starting colour settings handed to the font
				// screen together with the split lines.
				TextInfo textInfo = new TextInfo(textList, null, textSize, Color.BLACK, ColorPickerType.FILL_PALETTE);
				
				startTextFontActivity(textInfo);
			}
		});
	}
	
	private void startTextFontActivity(TextInfo textInfo) {
		// Missing extras default to 0 and null, as in startTextStampHistoryActivity.
		int gridHeight = getIntent().getIntExtra("gridHeight", 0);
		int originalImgPxelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		Rect editTextMargin = (Rect)getIntent().getParcelableExtra("editTextMargin");
		
		TextTabActivity.startActivityForResult(this, REQ_CODE_SELECT_FONT, isBeautyMode, lastSelectedTextTab, gridHeight, originalImgPxelSize, textInfo, editTextMargin, true);
	}
	
	/**
	 * Walks per-character widths. A newline that is not the last character closes the current line
	 * and is dropped. Otherwise, once the running width exceeds editTextWidth minus padding, the
	 * line closes before character i and i starts the next line. The last character closes the
	 * final line. Example: available width 100 and four characters of width 40 each: 40, 80, then
	 * 120 > 100 gives "ab"; the width restarts at 40, reaches 80, and the end adds "cd", giving
	 * ["ab","cd"].
	 */
	private ArrayList<String> reMakeText(String inputStr, Paint paint, int editTextWidth, int paddingLeft, int paddingRight) {
		int padding = paddingLeft + paddingRight;
		ArrayList<String> textList = null;
	
		// One width entry per char of the string, so the indexes match substring positions.
		float[] widths = new float[inputStr.length()];
		
		paint.getTextWidths(inputStr.toString(), widths);
		
		int widthsLength = widths.length;
		textList = new ArrayList<String>();
		int startIndex = 0;
		float lineWidth = 0;
		
		for (int i = 0; i < widthsLength; ++i) {
			lineWidth += widths[i];
			
			// A newline in the last position is not treated as a break, so it stays inside the
			// final line and is handled after the loop.
			if (i != widths.length - 1 && inputStr.substring(i, i + 1).equalsIgnoreCase("\n")) {
				String text = inputStr.substring(startIndex, i);
				textList.add(text);
				startIndex = i + 1;
				lineWidth = 0;
			} else {
				if (lineWidth > editTextWidth - padding) {
					String text = inputStr.substring(startIndex, i);
					textList.add(text);
					
					startIndex = i;
					lineWidth = widths[i];
				}
			}
			
			if (i == widthsLength - 1) {
				textList.add(inputStr.substring(startIndex, i + 1));
			}
		}
		
		// 글자가 줄 개수 이하로 입력되었을 때 처리하기 위함
		int listSize = textList.size();
		// A trailing newline ends up in the last line: "ab\n" yields ["ab\n"], which becomes
		// ["ab",""]. This is done only when there are fewer than MAX_EDIT_TEXT_LINE lines.
		if (0 < listSize && listSize < MAX_EDIT_TEXT_LINE) {
			String lastLine = textList.get(listSize - 1);
			if (lastLine.contains("\n")) {
				textList.remove(listSize - 1);
				textList.add(lastLine.replace("\n", ""));
				textList.add("");
			}
		}
		
		// Lines past the limit are cut first, then the result goes through
		// TextImageHelper.removeEmptyString.
		textList = TextImageHelper.removeEmptyString(removeOverElements(textList));
		
		return textList;
	}
	
	/**
	 * 최대 Text Line 갯수 이상 있는 element remove
	 */
	private ArrayList<String> removeOverElements(ArrayList<String> list) {
		// Works on a copy and keeps only the first MAX_EDIT_TEXT_LINE entries, e.g. seven lines
		// become the first five.
		ArrayList<String> textList = new ArrayList<String>(list);
		Iterator<String> iter = textList.iterator();
		
		int n = 0;
		while (iter.hasNext()) {
			iter.next();
			if (n >= MAX_EDIT_TEXT_LINE) {
				iter.remove();
			}
			n++;
		}
		
		return textList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On success the child's extras are copied and tagged with the matching TextResultType
		// (NONE for an unknown request code), and this screen finishes. The caller gets the
		// child's data directly.
		if (resultCode == RESULT_OK) {
			Intent resultIntent = new Intent(data);
			TextResultType resultType = TextResultType.NONE;
			
			if (requestCode == REQ_CODE_SELECT_FONT) {
				resultType = TextResultType.TEXT_FONT;
			} else if (requestCode == REQ_CODE_SELECT_HISTORY) {
				resultType = TextResultType.TEXT_HISTORY;
			}
			
			resultIntent.putExtra(PARAM_TEXT_RESULT_TYPE, resultType);
			
			setResult(RESULT_OK, resultIntent);
			finish();
		} else if (resultCode == RESULT_CANCELED) {
			// 폰트 선택 취소 시 전달받은 TextTab Type 저장
			if (data != null && requestCode == REQ_CODE_SELECT_FONT) {
				lastSelectedTextTab = (TextTabType) data.getSerializableExtra("textTabType");
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The tab type is saved too, so a restore replaces the value read from the intent in
		// onCreate.
		outState.putSerializable(PARAM_INIT_ONCE, initOnce);
		outState.putSerializable("textTabType", lastSelectedTextTab);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		initOnce = savedInstanceState.getBoolean(PARAM_INIT_ONCE, false);
		lastSelectedTextTab = (TextTabType) savedInstanceState.getSerializable("textTabType");
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// Every event sent under AREA_CODE_TTI uses the BEAUTY mode when the screen was launched
		// in beauty mode.
		return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}

}
