package jp.quatenex.common.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports the back key pressed while the soft keyboard is up (the key the IME
 * would otherwise take to close itself).
 */
public class LinearLayoutForIme extends LinearLayout {

	public static interface BackPressedInImeListener {
		public void onBackPressed();
	}

	private BackPressedInImeListener backPressedInImeListener;

	public LinearLayoutForIme(Context context) {
		super(context);
	}

	public LinearLayoutForIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackPressedInImeListener(BackPressedInImeListener backPressedInImeListener) {
		this.backPressedInImeListener = backPressedInImeListener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& backPressedInImeListener != null) {
			backPressedInImeListener.onBackPressed();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
