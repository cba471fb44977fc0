/*
 * Shows or hides the soft keyboard for an EditText through the InputMethodManager, and does
 * nothing when the manager reports no active view.
 */
package jp.quatenex.pick.android.common.helper;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class IMEStatusChangeHelper
{

	public static void hideIME(Activity owner, EditText editText)
	{
		InputMethodManager mgr = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr.isActive()) {
			// Hiding goes by the field's window token, so the field must be attached to a window.
			mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showIME(Activity owner, EditText editText)
	{
		InputMethodManager mgr = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr.isActive()) {
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
			mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}

}
