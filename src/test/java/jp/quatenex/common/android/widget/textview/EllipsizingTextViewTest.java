/*
 * Lays out an EllipsizingTextView 200 px wide with at most two lines and "more" as the read-more
 * text. Native graphics are used so the text measurement is real. A long text has to be cut and
 * end with an ellipsis, a space and "more", while a short one is kept whole. The listener writes
 * its verdict into a field that each laidOut call overwrites.
 */
package jp.quatenex.common.android.widget.textview;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EllipsizingTextViewTest {

	/**
	 * Null until the listener first fires; asserting on it while it is null would throw on
	 * unboxing.
	 */
	private Boolean result;

	private EllipsizingTextView laidOut(CharSequence text) {
		EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setMaxLines(2);
		view.setReadMoreText("more");
		view.setEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
			@Override
			public void ellipsizeCalculated(EllipsizingTextView textView, boolean isEllipsized) {
				result = isEllipsized;
			}
		});
		view.setTextEllipse(text, true);
		// The width is exactly 200 and the height unspecified, so the height follows the lines;
		// layout then uses the measured height.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 200, view.getMeasuredHeight());
		return view;
	}

	@Test
	public void cutsTextLongerThanTheMaxLinesAndEndsItWithTheReadMoreText() {
		StringBuilder text = new StringBuilder();
		// "word0 " through "word59 ": 10 × 6 + 50 × 7 = 410 characters, far more than two lines at
		// 200 px.
		for (int i = 0; i < 60; i++) {
			text.append("word").append(i).append(' ');
		}
		EllipsizingTextView view = laidOut(text);
		assertTrue(result);
		String cut = view.getEllipsizedText().toString();
		assertTrue(cut, cut.endsWith("\u2026 more"));
		assertTrue(cut.length() < text.length());
		// The displayed text is the cut text itself.
		assertEquals(cut, view.getText().toString());
		assertTrue(view.getLineCount() <= 2);

		// result now holds this call's verdict, replacing the one from the long text.
		view = laidOut("short");
		assertFalse(result);
		assertEquals("short", view.getEllipsizedText().toString());
	}
}
