/*
 * Static text utilities: a length limit with a remaining-count label and limit toast for EditText,
 * clipboard copy with an optional confirmation toast, and sharing plain text through a chooser
 * intent.
 */
package jp.quatenex.pick.android.helper;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.custom.ToastUx;

public class TextHelper {
	/**
	 * The LengthFilter hard-caps input at maxLength, and the watcher keeps countView showing the
	 * characters left. For example, maxLength 10 with 7 typed shows 3. The toast appears on each
	 * change while the text is at the limit, and only when toastLimit is non-empty.
	 */
	public static void limitEditText(final EditText editText, final int maxLength, final TextView countView, final String toastLimit) {
		if (countView != null) {
			countView.setText(String.valueOf(maxLength));
		}

		editText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(maxLength)
		});

		editText.addTextChangedListener(new DefaultTextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!StringUtils.isEmpty(toastLimit)) {
					String str = editText.getText().toString();

					if (str.length() >= maxLength) {
						ToastUx.show(Toast.LENGTH_SHORT, toastLimit, Gravity.CENTER, 0);
					}
				}

				if (countView != null) {
					countView.setText(String.valueOf(maxLength - s.length()));
				}
			}

		});
	}

	// クリップボードにコピー
	public static void copy(Context context, String clipText, int completedMsgId) {
		// Null or empty text is ignored so the clipboard is never cleared.
		if (clipText == null || clipText.length() == 0) {
			return;
		}
		
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			try {
				clipboard.setText(clipText);
				
				// A message id of 0 means no confirmation toast.
				if (completedMsgId != 0) {
					ToastUx.show(completedMsgId);
				}
			} catch (NullPointerException e) {
                e.printStackTrace();
			}
		}
	} 
	
	
	public static void share(Context context, String text) {
		if(text == null || text.length() == 0) {
			return;
		}
		
		Intent share = new Intent(Intent.ACTION_SEND);
		// NEW_TASK is required when context is not an Activity, such as an application context.
		share.setFlags(share.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(share);
	}
}
