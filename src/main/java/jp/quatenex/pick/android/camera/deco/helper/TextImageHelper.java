/*
 * Turns a list of text lines into an ARGB bitmap with an optional outline and stroke, sized from
 * the source image's pixel count, and works out the scale at which that bitmap should be shown for
 * editing. getTextDrawingInfo is the shared sizing step: it measures the lines with trailing blank
 * lines removed, picks a render scale with computeScale, adds padding, then fits the result to the
 * screen. getExpectedBitmapSize and makeTextBitmap both call it with the same inputs, so a
 * predicted size matches the bitmap drawn later. makeTextBitmap draws each line as outline, stroke
 * and fill, wraps the bitmap in a SafeBitmap named after the current time and adds it to the
 * MyTextStampHelper memory cache. The owner activity supplies resources and the display, and it is
 * the context that saveToCache passes to one of two stamp helpers.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Display;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.camera.R;

public class TextImageHelper {

	public static final LogObject LOG = new LogObject("TextImageHelper");
	/**
	 * These bound the render scale in computeScale, so text is drawn at 1.3 to 4 times the
	 * requested text size.
	 */
	private static final float MAX_SCALE = 4f;
	private static final float MIN_SCALE = 1.3f;

	/**
	 * The stroke paint and the outline paint both use this miter limit.
	 */
	private static final float STROKE_MITER = 2.5f;

	/**
	 * This activity supplies dimension resources and the default display, and it is the context
	 * given to the save helpers.
	 */
	private Activity owner;

	public TextImageHelper(Activity activity) {
		this.owner = activity;
	}

	/**
	 * Runs the same sizing as makeTextBitmap without drawing and returns the padded bitmap size in
	 * pixels.
	 */
	public Size getExpectedBitmapSize(TextInfo textInfo, Rect screenRect, int originImgPixelSize) {
		Paint tempPaint = getPaint(textInfo.textFontPath, textInfo.textSize, textInfo.textColor);
		ArrayList<String> inputTextList = textInfo.textList;
		TextDisplayInfo tdi = getTextDrawingInfo(inputTextList, tempPaint, screenRect, originImgPixelSize);
		return tdi.scaledBitmapSize;
	}

	/**
	 * Example: lines measuring 200x100 px, a scale of 2 and a padding dimension of 10 px give
	 * padding 20 and a 440x240 bitmap. On a 1080 px wide screen with a 60 px handle dimension and
	 * no screenRect, both bounds are 1020; 400 and 200 fit under them, so displayScale is 2/2 = 1.
	 */
	private TextDisplayInfo getTextDrawingInfo(ArrayList<String> inputTextList, Paint basicPaint, Rect screenRect, int originImgPixelSize) {
		// (scale限定) テキストだけのbitmapのサイズ (widthとheightの最大値) を計算する。
		Size inputticmapMaxSize = getBitmapSize(basicPaint, inputTextList);
		// (scale) bitmapの面積が元画像のピクセル数の半分程度になるようにscaleを設定する。
		float fixedScale = computeScale(inputticmapMaxSize, originImgPixelSize);
		// Text is drawn at this enlarged size, so glyph measurements grow by the same factor used
		// for the bitmap width and height below.
		float scaledTextSize = basicPaint.getTextSize() * fixedScale;
		// 文字の淵の分のpaddingをつける。
		int bitmapPadding = (int) ((float) owner.getResources().getDimensionPixelSize(R.dimen.text_bitmap_padding) * fixedScale);
		// Each product is truncated to int before the padding for both sides is added.
		int scaledBitmapWidth = ((int) ((float) inputticmapMaxSize.width * fixedScale)) + (bitmapPadding * 2);
		int scaledBitmapHeight = ((int) ((float) inputticmapMaxSize.height * fixedScale)) + (bitmapPadding * 2);

		// img sizeによる影響がここまで。

		// 以降はscaledされたbitmapを元に計算する。
		// scale値: bitmapを画面に表示するときにこれくらいscaleを変えたらいいよっていう大きさ。bitmapの中身を書き換えずに、bitmapを表示するときの大きさを調節するパラメータ
		// 以降は、あとからedit (回転/scale)できるscaleについてのコード。
		Display display = owner.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int stampHandlerHalfSize = owner.getResources().getDimensionPixelSize(R.dimen.stamp_handle_size);
		// Both display bounds start from the screen width, so the fitting area is square until
		// screenRect is applied.
		int minDisplayWidth = screenWidth - stampHandlerHalfSize;
		int minDisplayHeight = screenWidth - stampHandlerHalfSize;
		// The screenRect fields act as insets: left plus right shrink the width bound, and top
		// plus bottom shrink the height bound.
		if (screenRect != null) {
			minDisplayWidth = minDisplayWidth - (screenRect.left + screenRect.right);
			minDisplayHeight = minDisplayHeight - (screenRect.top + screenRect.bottom);
		}
		// Small text whose unscaled size, doubled, still fits both bounds is shown at twice its
		// unscaled measured size; dividing by fixedScale cancels the render enlargement.
		float displayScale;
		// 1pxずつが小さすぎるときには拡大して表示する。大きすぎるときは邪魔なので縮小して表示する。
		if ((inputticmapMaxSize.width * 2 < minDisplayWidth) && (inputticmapMaxSize.height * 2 < minDisplayHeight)) {
			displayScale = 2f / fixedScale;
		} else {
			// Otherwise the padded bitmap is fitted inside the bounds with its aspect ratio kept;
			// for example, a 1240x240 bitmap in 1020x1020 gives min(0.82, 4.25) = 0.82.
			float scaleW = (float) minDisplayWidth / scaledBitmapWidth;
			float scaleH = (float) minDisplayHeight / scaledBitmapHeight;
			displayScale = Math.min(scaleW, scaleH);
		}

		return new TextDisplayInfo(scaledBitmapWidth, scaledBitmapHeight, displayScale, scaledTextSize, bitmapPadding);
	}

	/**
	 * Each call creates a new bitmap; the returned displayScale is the factor for showing it and
	 * is not applied to its pixels.
	 */
	public DisplayScaleBitmap makeTextBitmap(TextInfo textInfo, Rect screenRect, int originImgPixelSize) {
		Paint tempPaint = getPaint(textInfo.textFontPath, textInfo.textSize, textInfo.textColor);
		ArrayList<String> inputTextList = textInfo.textList;
		TextDisplayInfo tdi = getTextDrawingInfo(inputTextList, tempPaint, screenRect, originImgPixelSize);

		tempPaint.setTextSize(tdi.scaledTextSize);
		Paint strokePaint = getStrokePaint(textInfo, tdi.scaledTextSize);
		Paint outlinePaint = getOutlinePaint(textInfo, tdi.scaledTextSize);

		// 実際にbitmapの中身を書き換えするのが以下のコード。
		Size scaledBitmapSize = tdi.scaledBitmapSize;
		Bitmap origTextBitmap = Bitmap.createBitmap(scaledBitmapSize.width, scaledBitmapSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(origTextBitmap);

		// bitmapに文字を書き込む。
		drawText(canvas, inputTextList, tempPaint, strokePaint, outlinePaint, tdi.padding);

		// 画像はこちら。
		Date today = new Date();
		// Locale.ENGLISH keeps the timestamp in ASCII digits whatever the device locale is; the
		// name resolves only to the second.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		SafeBitmap mSafeBitamp = new SafeBitmap(origTextBitmap, "mystamp_" + simpleDate.format(today));
		MyTextStampHelper.addSafeBitmapToMemoryCache(mSafeBitamp);

		return new DisplayScaleBitmap(mSafeBitamp, tdi.displayScale);
	}

	/**
	 * Returns only the Bitmap and drops the display scale; makeTextBitmap has still registered the
	 * bitmap in the memory cache.
	 */
	public Bitmap makeTextBitmapForTextThread(TextInfo textInfo, Rect screenRect, int originImgPixelSize) {
		DisplayScaleBitmap dsb = makeTextBitmap(textInfo, screenRect, originImgPixelSize);
		SafeBitmap sb = dsb.safeBitamp;
		return sb.getBitmap();
	}

	/**
	 * Trailing blank lines are removed first, so the drawn lines match the list that getBitmapSize
	 * measured; every line is drawn left-aligned at x = padding.
	 */
	private void drawText(Canvas canvas, ArrayList<String> inputTextList, Paint tempPaint, Paint strokePaint, Paint outlinePaint, int bitmapPadding) {
		ArrayList<String> tmpTextList = removeEmptyString(inputTextList);
		int inputTextListSize = tmpTextList.size();

		// tempTopMargin keeps the previous line's descent, so each baseline sits one ascent below
		// the previous line's bottom.
		float tempTopMargin = 0f;
		float topMargin = 0.0f;
		for (int i = 0; i < inputTextListSize; i++) {
			Paint.FontMetrics fontMetrics = tempPaint.getFontMetrics();
			if (i == 0) {
				// Example: padding 20, ascent -40 and descent 10 give baselines 60, 110 and 160;
				// each step of 50 equals the ascent plus descent that getBitmapSize adds per line.
				topMargin = (float) bitmapPadding + Math.abs(fontMetrics.ascent);
				tempTopMargin = Math.abs(fontMetrics.descent);
			} else {
				topMargin += (Math.abs(fontMetrics.ascent) + tempTopMargin);
				tempTopMargin = Math.abs(fontMetrics.descent);
			}

			// 縁取り
			if (outlinePaint != null) {
				// The outline is drawn first, then the stroke, then the fill. With SRC mode each
				// later paint replaces the pixels under it instead of blending with them, so the
				// fill ends up on top.
				outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				canvas.drawText(tmpTextList.get(i), (float) bitmapPadding, topMargin, outlinePaint);
			}

			// 線の太さ
			if (strokePaint != null) {
				strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				canvas.drawText(tmpTextList.get(i), (float) bitmapPadding, topMargin, strokePaint);
			}

			// paint
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			canvas.drawText(tmpTextList.get(i), (float) bitmapPadding, topMargin, tempPaint);
		}
	}

	/**
	 * Removes only trailing blank lines, and works on a copy; blank lines between text lines stay.
	 * Example: "a", "", "b", "", "" gives emptyCount 2 and keeps "a", "", "b". A list with only
	 * blank lines becomes empty.
	 */
	public static ArrayList<String> removeEmptyString(ArrayList<String> inputTextList) {
        int emptyCount = 0;
        // 先に末尾の空白行の数を調べる
        int size = inputTextList.size();
		// The counter resets at each non-blank line, so after the loop it equals the number of
		// blank lines at the end.
		for (int i = 0; i < size; i++) {
			String line = inputTextList.get(i);
            if (isBlank(line)) {
                emptyCount++;
            } else {
                emptyCount = 0;
            }
        }
		ArrayList<String> tmpTextList = new ArrayList<String>(inputTextList);
        // 末尾の空白行を除いた有効な部分のみ取り出す。
        int listSize = tmpTextList.size();
        int cnt = 0;
		// Removing through the iterator avoids ConcurrentModificationException; cnt counts
		// original positions, so every index at or beyond size minus emptyCount is dropped.
		for (Iterator<String> i = tmpTextList.iterator(); i.hasNext(); ) {
            i.next();
            if (listSize - emptyCount <= cnt) {
                i.remove();
            }
            cnt++;
        }
        return tmpTextList;
    }

	private static final char IDEOGRAPHIC_SPACE = '\u3000'; //全角スペース
	/**
	 * Full-width spaces become ASCII spaces before the check, so they count like ordinary spaces;
	 * text must not be null because replace is called on it.
	 */
	public static boolean isBlank(String text) {
		boolean isBlank = StringUtils.isBlank(text.replace(IDEOGRAPHIC_SPACE, ' '));
		return isBlank;
	}

	/**
	 * Packs the bitmap URI, display scale, size, text settings and tab type under fixed extra
	 * keys, which the receiver must read by the same names.
	 */
	public Intent getNewIntent(String tmpDecoBitmapUri, float displayScale, int bitmapWidth, int bitmapHeight, TextInfo textInfo,
			TextTabType type) {
		Intent newIntent = new Intent();
		newIntent.putExtra("bitmapUri", tmpDecoBitmapUri);
		newIntent.putExtra("stampScale", displayScale);
		newIntent.putExtra("bitmapWidth", bitmapWidth);
		newIntent.putExtra("bitmapHeight", bitmapHeight);
		newIntent.putExtra("textInfo", textInfo);
		newIntent.putExtra("textTabType", type);
		return newIntent;
	}

	/**
	 * fromTextInputActivity selects the helper. MyTextStampHelper.save uses textHistory, while
	 * MyStampHelper.saveWithProgress uses displayScale with HistoryType.MYSTAMP_TEXT; both receive
	 * the listener.
	 */
	public void saveToCache(SafeBitmap safeBitmap, TextHistory textHistory, float displayScale, boolean fromTextInputActivity, MyStampHelper.OnMyStampSaveCompletedListener onMyStampSaveCompletedListener) {
		if (fromTextInputActivity) {
			MyTextStampHelper.save(owner, safeBitmap, textHistory, true, onMyStampSaveCompletedListener);
		} else {
			MyStampHelper.saveWithProgress(owner, safeBitmap, 	HistoryType.MYSTAMP_TEXT, displayScale, false, onMyStampSaveCompletedListener);
		}
	}

	/*
	 * bitmapの面積が元画像のピクセル数の半分になるscaleを求め、MIN_SCALE～MAX_SCALEの範囲に収める。
	 */
	private float computeScale(Size maxSize, int originImgPxelSize) {
		int originalBitmapArea = maxSize.width * maxSize.height;
		// Example: a 200x100 text area and a 1,000,000 px image give sqrt(1,000,000 / 2 / 20,000)
		// = 5, which is clamped to 4; a 100,000 px image gives about 1.58, which is kept. A zero
		// text area with a positive pixel count makes the quotient infinite, and the result is
		// MAX_SCALE.
		float adjustedScale = (float) Math.sqrt((float) originImgPxelSize / 2f / (float) originalBitmapArea);

		float extendedScale = Math.min(MAX_SCALE, Math.max(MIN_SCALE, adjustedScale));
		return extendedScale;
	}

	/**
	 * Width is the widest line. Height adds the truncated ascent and descent once per kept line,
	 * blank interior lines included.
	 */
	private Size getBitmapSize(Paint paint, ArrayList<String> inputTextList) {
		ArrayList<String> tmpTextList = removeEmptyString(inputTextList);
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		int inputTextListSize = tmpTextList.size();

		for (int i = 0; i < inputTextListSize; i++) {
			String line = tmpTextList.get(i);

			// 行の幅を測定してbitmapWidthより広ければ採用。
			int lineWidth = TextFontHelper.getFontWidth(paint, line);
			if (lineWidth > bitmapWidth) {
				bitmapWidth = lineWidth;
			}
			// 行の高さはfont (line) 依存
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			bitmapHeight = bitmapHeight + (int) Math.abs(fontMetrics.ascent);
			bitmapHeight = bitmapHeight + (int) Math.abs(fontMetrics.descent);
		}
		Size maxSize = new Size(bitmapWidth, bitmapHeight);
		return maxSize;
	}

	/**
	 * If Typeface.createFromFile throws, the error is logged and the paint keeps its default
	 * typeface, so rendering still goes ahead.
	 */
	private Paint getPaint(String fontFilePath, float inputTextSize, int inputColor) {
		Paint textPaint = new Paint();
		textPaint.setTextSize(inputTextSize);
		textPaint.setColor(inputColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		try {
			textPaint.setTypeface(Typeface.createFromFile(fontFilePath));
		} catch (Exception ex) {
			LOG.error("typeface can not be made! : fontFilePath = " + fontFilePath);
		}
		return textPaint;
	}

	private Paint getStrokePaint(TextInfo textInfo, float scaledTextSize) {
		Paint strokePaint = null;
		// A width of zero or less means no stroke, and drawText skips a null paint.
		if (textInfo.textStrokeWidth <= 0) {
			return strokePaint;
		}

		strokePaint = getPaint(textInfo.textFontPath, textInfo.textSize, textInfo.textColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(textInfo.textStrokeWidth);
		strokePaint.setTextSize(scaledTextSize);
		// 鋭く見えるようにmiter値を調整する。
 		strokePaint.setStrokeMiter(STROKE_MITER);

		return strokePaint;
	}

	private Paint getOutlinePaint(TextInfo textInfo, float scaledTextSize) {
		Paint outlinePaint = null;
		// There is no outline when its width is zero or less, or when its color is 0, which as an
		// ARGB int is fully transparent.
		if (textInfo.textOutlineWidth <= 0 || textInfo.textOutlineColor == 0) {
			return outlinePaint;
		}
		outlinePaint = getPaint(textInfo.textFontPath, textInfo.textSize, textInfo.textColor);
		outlinePaint.setColor(textInfo.textOutlineColor);
		outlinePaint.setStyle(Paint.Style.STROKE);
		// The outline width includes the stroke width, so the outline reaches beyond the stroke
		// drawn over it; both widths are used as given and are not multiplied by the render scale
		// like the text size.
		outlinePaint.setStrokeWidth(textInfo.textOutlineWidth + textInfo.textStrokeWidth);
		outlinePaint.setTextSize(scaledTextSize);
		// 鋭く見えるようにmiter値を調整する。
		outlinePaint.setStrokeMiter(STROKE_MITER);

		return outlinePaint;
	}

	/**
	 * Holds the result of getTextDrawingInfo; padding is carried along so drawText offsets lines
	 * by the same amount used to size the bitmap.
	 */
	private class TextDisplayInfo {

		public Size scaledBitmapSize = new Size();
		public float displayScale = 1.0f;
		public float scaledTextSize = 0f;
		public int padding = 0;

		public TextDisplayInfo(int scaledBitmapWidth, int scaledBitmapHeight, float displayScale, float scaledTextSize, int padding) {
			this.scaledBitmapSize.set(scaledBitmapWidth, scaledBitmapHeight);
			this.displayScale = displayScale;
			this.scaledTextSize = scaledTextSize;
			this.padding = padding;
		}
	}

	/**
	 * Pairs the cached SafeBitmap with the scale at which it should be shown.
	 */
	public class DisplayScaleBitmap {
		public SafeBitmap safeBitamp;
		public float displayScale = 1.0f;

		public DisplayScaleBitmap(SafeBitmap safeBitmap, float displayScale) {
			this.safeBitamp = safeBitmap;
			this.displayScale = displayScale;
		}
	}
}
