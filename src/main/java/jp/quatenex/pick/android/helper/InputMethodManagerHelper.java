/*
 * Shows or hides the soft keyboard for an EditText. A show request is posted on the EditText to
 * run 200 ms later, and any earlier pending show is removed first; a hide request runs at once.
 * The static showIme and hideIme fields hold the latest runnable so the next call can cancel it,
 * and the runnable clears its field once it has acted.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class InputMethodManagerHelper
{
	private final static int MILLIS_IME_SHOW_DELAYED = 200;
	private static ImeRunnable showIme = null;
	private static ImeRunnable hideIme = null;

	public static void visibleSoftInputMode(final Activity activity, final EditText editText) {
		if (activity == null || editText == null) {
			return;
		}

		try {
			editText.requestFocus();
			// This asks the window to show the keyboard when it has focus; any exception is
			// swallowed, so the call is best effort.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} catch (Exception ignore) { }
	}

	@Deprecated
	public static void showIME(final Activity activity, final EditText editText)
	{
		if (activity == null || editText == null) { return; }

		// Removes the still-pending show so that only the most recent request fires.
		if (showIme != null) {
			editText.removeCallbacks(showIme);
		}
		showIme = new ImeRunnable(activity, editText, true);
		editText.postDelayed(showIme, MILLIS_IME_SHOW_DELAYED);
	}

	public static void hideIME(final Activity activity,
			final EditText editText)
	{
		if (activity == null || editText == null) { return; }

		if (hideIme != null) {
			editText.removeCallbacks(hideIme);
		}
		hideIme = new ImeRunnable(activity, editText, false);
		// This runs at once on the calling thread, not posted like the show path.
		hideIme.run();
	}

	private static final class ImeRunnable implements Runnable
	{
		final Activity activity;
		final EditText editText;
		final boolean isShow;

		public ImeRunnable(final Activity activity, final EditText editText,
				final boolean isShow)
		{
			this.activity = activity;
			this.editText = editText;
			this.isShow = isShow;
		}

		@Override
		public void run()
		{
			if (activity == null) { return; }

			try {
				final InputMethodManager manager =
					(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Nothing happens unless the manager reports active, and in that case the static
				// field stays set.
				if (true == manager.isActive()) {
					if (isShow) {
						editText.requestFocus();
						manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
						showIme = null;
					} else {
						manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						hideIme = null;
					}
				}
			} catch (Exception ignore) { }
		}
	}
}
