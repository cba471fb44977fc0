package jp.quatenex.pick.android.common.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, so that callers override only the callbacks they need.
 */
public class DefaultTextWatcher implements TextWatcher {

	/**
	 * All three stay empty, so a subclass may override any one without calling super.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
