/*
 * A labelled text field: a container inflated from a layout that holds a label, an edit field and
 * a clear button, set up from XML attributes in the constructor. When the edit field gains focus,
 * the clear button appears and the background changes. Tapping anywhere in the container focuses
 * the field and raises the soft keyboard. The label is either shown as its own view or copied into
 * the field's hint, and the label colour also colours the hint.
 */
package jp.quatenex.android.common.login.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.android.common.login.R;

/**
 * EditTextを表示 EditTextに伴うラベル、文言編集はこのクラスを利用すること.
 */
public class ClearableEditText extends LinearLayout implements View.OnClickListener {

	/** The label view. */
	private TextView labelView;

	/** The edit view. */
	private EditText editView;

	/** The clear btn. */
	private Button clearBtn;

	/** 
	 * enableStaticLabel がfalseの場合、ラベル(labelView)を非表示にしEditText自身のhint属性で代替します。*/
	private boolean enableStaticLabel = true;

	/** DEFAULT ラベルテキスト色が設定されていない場合に利用. */
	private static final int DEFAULT_LABEL_TEXT_COLOR = Color.parseColor("#607a94");

	/** DEFAULT 編集テキスト色が設定されていない場合に利用. */
	private static final int DEFAULT_EDIT_TEXT_COLOR = Color.parseColor("#666666");

	/**
	 * 拡張型コンストラクタ.
	 *
	 * @param context コンテキスト
	 * @param attrs 属性情報。custom xmlと利用できます
	 */
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the layout into this container itself, so the three views looked up below exist
		// only after this call, and init() depends on them.
		inflate(context, R.layout.login_clearable_edittext, this);
		labelView = (TextView) findViewById(R.id.label);
		editView = (EditText) findViewById(R.id.edit);
		clearBtn = (Button) findViewById(R.id.clear_btn);
		init();
		// Clicks on the container outside the edit field come to onClick, so the whole row acts as
		// one input.
		setOnClickListener(this);

		// Attribute indexes read below: 0 label, 1 initial text, 2 input type name, 3 edit text
		// colour, 4 static-label flag, 5 label colour. With null attrs, as from the one-argument
		// constructor, each lookup falls back to its default.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
		CharSequence str;

		if ((str = arr.getString(0)) != null) {
			labelView.setText(str.toString());
		}
		if ((str = arr.getString(1)) != null) {
			editView.setText(str.toString());
		}
		// Only these four names change the input type; any other value keeps the type set in the
		// layout.
		if ((str = arr.getString(2)) != null) {
			if (str.equals("number")) {
				editView.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (str.equals("textEmailAddress")) {
				editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (str.equals("textPassword")) {
				editView.setInputType(
									InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				// The transformation method shows the typed characters masked as dots.
				PasswordTransformationMethod passwdtm = new PasswordTransformationMethod();
				editView.setTransformationMethod(passwdtm);

			} else if (str.equals("textPersonName")) {
				editView.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			}
		}

		// Colours and label text are set before setEnableStaticLabel, so when the static label is
		// off the hint copies the final label text and uses the label colour.
		boolean isAbleStaticLabel = arr.getBoolean(4, true);
		int labelColor = arr.getColor(5, DEFAULT_LABEL_TEXT_COLOR);
		setLabelTextColor(labelColor);
		int editTextColor = arr.getColor(3, DEFAULT_EDIT_TEXT_COLOR);
		setEditTextColor(editTextColor);
		setEnableStaticLabel(isAbleStaticLabel);

		// Returns the TypedArray for reuse; it must not be read after this call.
		arr.recycle();
	}

	/**
	 * Instantiates a new clearable edit text.
	 *
	 * @param context コンテキスト
	 */
	public ClearableEditText(Context context) {
		this(context, null);
	}

	/**
	 * クリック時EditTextがフォーカスし、IMEを起動させる
	 * @param clicked クリックした部品View
	 */
	@Override
	public void onClick(View clicked) {
		// Moving focus fires the focus listener set in init, which shows the clear button and the
		// input background; the keyboard is then requested explicitly.
		editView.requestFocus();
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(editView, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 初期化.
	 */
	private void init() {
		// Starts with the unfocused look; onFocus switches between this background and the input
		// background.
		setBackgroundResource(R.drawable.login_form_single);
		setGravity(Gravity.CENTER);

		editView.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				onFocus(hasFocus);
			}
		});

		clearBtn.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Clears on the press rather than the release, and returns false so the event is
				// not consumed and the button still handles it.
				if (action == MotionEvent.ACTION_DOWN) {
					setText("");
				}
				return false;
			}
		});
	}

	/**
	 * フォーカス状態に応じてクリアボタンと背景を切り替える
	 * @param hasFocus フォーカスされている
	 */
	private void onFocus(boolean hasFocus) {
		int clearBtnVisibility;
		int backgroundResId;

		if (hasFocus) { // focus の時.
			clearBtnVisibility = View.VISIBLE;
			backgroundResId = R.drawable.login_form_single_input;
		} else { // focus が無くなった時
			clearBtnVisibility = View.GONE;
			backgroundResId = R.drawable.login_form_single;
		}
		clearBtn.setVisibility(clearBtnVisibility);
		setBackgroundResource(backgroundResId);
		invalidate();
	}

	/**
	 * ラベル編集.
	 *
	 * @param labelText ラベルテキスト.
	 */
	public void setLabel(String labelText) {
		labelView.setText(labelText);
		// Reapplies the current mode so that, when the static label is off, the hint picks up the
		// new label text.
		setEnableStaticLabel(enableStaticLabel);
	}

	/**
	 * 編集テキスト色を設定.
	 *
	 * @param color 設定するテキスト色. RGB.
	 */
	public void setEditTextColor(int color) {
		editView.setTextColor(color);
	}

	/**
	 * ラベルテキスト色を設定.
	 *
	 * @param color テキスト色. RGB.
	 */
	public void setLabelTextColor(int color) {
		labelView.setTextColor(color);
		// The hint shares the label colour, so the label looks the same whether it is shown as a
		// view or as the hint.
		editView.setHintTextColor(color);
	}

	/**
	 * true の場合、このIDテキストフォームはデフォルトのラベルを表示する.
	 *
	 * @param enable が True.
	 */
	public void setEnableStaticLabel(boolean enable) {
		enableStaticLabel = enable;
		int visibility;
		CharSequence hint;

		if (enable) {
			visibility = View.VISIBLE;
			hint = null;
		} else {
			visibility = View.GONE;
			// Copies the label text as it is now; later label changes reach the hint only through
			// setLabel.
			hint = labelView.getText();
		}
		labelView.setVisibility(visibility);
		editView.setHint(hint);
	}

	/**
	 * フォーカスする.
	 *
	 * @param focus フォーカスしない場合は false
	 */
	public void setFocus(boolean focus) {
		// Only changes the clear button and the background; it does not move input focus to the
		// field.
		onFocus(focus);
	}

	/**
	 * 編集テキストを設定する.
	 *
	 * @param editText 設定するテキスト.
	 */
	public void setText(String editText) {
		editView.setText(editText);
	}

	/**
	 * 編集テキストを取得する.
	 *
	 * @return 編集テキストの文字列
	 */
	public String getText() {
		return editView.getText().toString();
	}

	/**
	 * Gets the edits the control.
	 *
	 * @return the edits the control
	 */
	public final EditText getEditControl() {
		return editView;
	}
}
