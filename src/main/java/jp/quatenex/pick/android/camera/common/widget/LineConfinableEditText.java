/*
 * EditText that enforces a line limit at draw time. When the text has changed and now needs more
 * lines than maxLines, it removes the character before the cursor, sets the trimmed text, and
 * skips drawing for that pass. Each later draw repeats the check while the text still changes and
 * is too long. Setting completedWriting bypasses the check. It also tells a listener when the back
 * key is released before the input method handles it.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import jp.quatenex.android.commons.lang.LogObject;

public class LineConfinableEditText extends EditText {
	public static final LogObject LOG = new LogObject("LineConfinableEditText");
	
	public interface OnEditTextBackKeyListener{
		public void onPressedBackKey();
	}
	
	/**
	 * Last text that was drawn normally; the check runs only when the current text differs from
	 * it.
	 */
	String prevText = new String();
	/**
	 * 0 means no limit. It is set only through the setMaxLines override.
	 */
	private int maxLines = 0;
	OnEditTextBackKeyListener onBackKeyListener;
	/**
	 * When true, onDraw records and draws the text without checking the line count.
	 */
	private boolean completedWriting = false;
	
	public void setCompletedWriting(boolean completedWriting) {
		this.completedWriting = completedWriting;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		String str			= getText().toString();
		
		if(completedWriting){
			prevText = str;
			super.onDraw(canvas);
		}
		else if( maxLines > 0 && maxLines < getLineCount() && str.compareTo(prevText) != 0 ) {
			// too many lines: drop the character just before the cursor
			int startIdx	= getSelectionStart();
			// A cursor at 0, or -1 when there is no selection, is treated as the end of the text.
			if (startIdx <= 0) startIdx = str.length();
			int n = startIdx;
			
			
			// Removes the single character before the cursor: text "abc" with the cursor at 2
			// becomes "ac" and the cursor moves to 1. With the cursor at 0 the last character is removed.
			if (startIdx <= 0) n = 0;
			else {
				n = startIdx - 1;
			}
			String replaceStr = str.subSequence(0, n).toString();
			if (startIdx != str.length()) {
				replaceStr += str.subSequence(startIdx, str.length()).toString();
			}
			
			// setText leads to another draw pass, and that pass trims one more character if the
			// text is still too long.
			setText(replaceStr);
			setSelection((startIdx > 0)? (startIdx-1) : 0);
		}
		else {
			prevText = str;
			// Exceptions from the normal draw are logged, not propagated.
			try {
			
			super.onDraw(canvas);
			}
			catch(Exception e) {

				LOG.warn(e);
			}
		}
	}
	
	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines	= maxlines;
	}
	
	public LineConfinableEditText(Context context) {
		super(context);
	}
	
	public LineConfinableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextBackKeyListener(OnEditTextBackKeyListener listener) {
		onBackKeyListener = listener;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		// The superclass result is returned unchanged. The listener fires only when the back key
		// is released, never on the press.
		boolean ret = super.onKeyPreIme(keyCode, event);
		if (event.getAction() == KeyEvent.ACTION_UP && 
		    keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (onBackKeyListener != null) {
				onBackKeyListener.onPressedBackKey();
			}
			
		}
				
		return ret;
	}
}
