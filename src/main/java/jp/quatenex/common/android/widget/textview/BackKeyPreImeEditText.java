package jp.quatenex.common.android.widget.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The subclass of EditText which has onBackKey() event.<br>
 * Related both KEYCODE_BACK and onKeyPreIme(int keyCode, KeyEvent event).<br>
 */
public class BackKeyPreImeEditText extends EditText {

	/**
	 * Null means the back key goes on to normal handling with no callback.
	 */
	OnBackKeyListener onBackKeyListener;

	/**
	 * Interface definition for a callback to be invoked when {@code KEYCODE_BACK} is pressed.
	 */
	public interface OnBackKeyListener {
		/**
		 * Called when the {@code KEYCODE_BACK} key is pressed.
		 */
		void onPressedBackKey();
	}

	/**
	 * Register a callback to be invoked when {@code KEYCODE_BACK} is pressed.
	 * 
	 * @param onBackKeyListener
	 *            a callback to be invoked when {@code KEYCODE_BACK} key event occured.
	 */
	public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
		this.onBackKeyListener = onBackKeyListener;
	}

	/**
	 * Constructor with a default style.<br>
	 * see {@link EditText#EditText(Context, AttributeSet, int)}
	 */
	public BackKeyPreImeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Constructor for inflate from xml.<br>
	 * see {@link EditText#EditText(Context, AttributeSet)}
	 */
	public BackKeyPreImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor for programmatic usage.<br>
	 * see {@link EditText#EditText(Context)}
	 */
	public BackKeyPreImeEditText(Context context) {
		super(context);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_DOWN is reported, so one press calls the listener once and not again on key
		// up.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (onBackKeyListener != null) {
				onBackKeyListener.onPressedBackKey();
			}
		}
		// The event is never consumed here, so the IME and activity still get the back key after
		// the callback.
		return super.onKeyPreIme(keyCode, event);
	}
}
