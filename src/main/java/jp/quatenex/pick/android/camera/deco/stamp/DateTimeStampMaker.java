/*
 * Renders a date-time stamp: make lists the background URL followed by the deduplicated font strip
 * URLs and passes them to an ImageDownloader inside an ImageBuilder built around
 * ImageBuildableFromListImpl. That listener runs makeDateTimeStampBitmap, which decodes the
 * background from the file cache and copies it into a mutable bitmap. For each DateTimeFont detail
 * it then crops the cell chosen by DateTimeFontFormat, scales it to the detail height and draws it
 * rotated about its position. Every failure path returns a SafeBitmap holding no bitmap rather
 * than null.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.ImageBuildableFromList;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

public class DateTimeStampMaker {
	public static final LogObject LOG = new LogObject("DateStampMaker");
	/**
	 * Applied after rotation, so it moves an analog hand this many pixels along its own axis, past
	 * the pivot.
	 */
	private static final int TIME_STAMP_ANALOG_CLOCK_OVERLAP_Y_DISTANCE = 15;
	
	/**
	 * Shared by background copies and cell drawing; filtering smooths the scaled and rotated
	 * cells.
	 */
	private Paint bitmapFilterPaint;

	public DateTimeStampMaker() {
		initBitmapFilterPaint();
	}

	private void initBitmapFilterPaint() {
		bitmapFilterPaint = new Paint();
		bitmapFilterPaint.setFilterBitmap(true);
		bitmapFilterPaint.setAntiAlias(true);
	}
	
	/**
	 * Separators are matched first because they are not valid constant names; other formats are
	 * upper-cased with an English locale and resolved by name ("hh24" gives HH24). Blank or
	 * unknown formats give null, which aborts the whole stamp.
	 */
	private DateTimeFontFormat getDateTimeFormat(String format) {
		if (StringUtils.isBlank(format)) {
			return null;
		}
		
		if (format.equals(".")) {
			return DateTimeFontFormat.DOT;
		} else if (format.equals("/")) {
			return DateTimeFontFormat.SLASH;
		} else if (format.equals("-")) {
			return DateTimeFontFormat.HYPHEN;
		}
		
		DateTimeFontFormat valueOf = null;
		try {
			valueOf = DateTimeFontFormat.valueOf(format.toUpperCase(Locale.ENGLISH));
		} catch (Exception e) {
			LOG.error(e);
		}
		return valueOf;
	}

	/**
	 * Keeps first-seen order and drops duplicates, since several details can share one strip; the
	 * contains check makes this quadratic in the list size.
	 */
	public static ArrayList<String> getFontUrlList(List<DateTimeFont> dateTimeFontList) {
		ArrayList<String> urlList = new ArrayList<String>();
		for (DateTimeFont dateTimeFont : dateTimeFontList) {
			if (!urlList.contains(dateTimeFont.getImageUrl())) {
				urlList.add(dateTimeFont.getImageUrl());
			}
		}
		return urlList;
	}
	/**
	 * Reads only from the file cache. A missing file or an undecodable one has its cache entry
	 * removed. Any exception or OutOfMemoryError is logged and yields null, and the stream is
	 * closed in every case.
	 */
	private Bitmap getBitmap(String url, DirectDownloadSupportFileCacher downloadedFileCacher, CancelledAware cancelFlag) {
		Bitmap resultBitmap = null;
		FileInputStream is = null;
		try {
			File file = new File(downloadedFileCacher.getFilePathFromUrl(url));
			if (!file.exists()) {
				downloadedFileCacher.remove(url);
				return null;
			}
			
			is = new FileInputStream(file);
			resultBitmap = BitmapFactory.decodeStream(new CancelableFlushedInputStream(is, cancelFlag), null, null);
			
			if (resultBitmap == null && downloadedFileCacher.existsAsFile(url)) {
				LOG.warn("=== invalid file cache found ===");
				downloadedFileCacher.remove(url);
			}
			
		} catch (OutOfMemoryError outOfMemory) {
			LOG.warn("Got oom exception:url = " + url, outOfMemory);
		} catch (FileNotFoundException e1) {
			LOG.debug("url = " + url, e1);
		} catch (Exception e) {
			LOG.warn("url = " + url, e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (OutOfMemoryError outOfMemory) {
				LOG.warn("Got oom exception:url = " + url, outOfMemory);
			} catch (FileNotFoundException e1) {
				LOG.debug("url = " + url, e1);
			} catch (Exception e) {
				LOG.warn("url = " + url, e);
			}
		}
		return resultBitmap;
	}
	
	

	public void make(ImageView imageView, Stamp stamp, DateTimeProperties dateTime){
	    
	    ImageBuildableFromList listener = new ImageBuildableFromListImpl(stamp, dateTime);
	    
	    List<String> urlList = new ArrayList<String>();
	    String url = stamp.getImageUrl();
	    urlList.add(url);
	    urlList.addAll(getFontUrlList(stamp.details));
	    
        ImageDownloader downloader = ResourceType.STAMP.getOrigImageDownloader(stamp.getDownloadType().locationType);
        // The key is "datestamp_" plus the stamp id and the current time down to the second, so
        // calls in different seconds produce different keys.
        String originalUrl = getImageUrl(stamp);
        downloader.download(originalUrl, imageView, new ImageBuilder(listener, urlList));
	}
	
	private String getImageUrl(Stamp stamp) {
		Date date = new Date();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        String formatTime = myFormat.format(date);
        String id = stamp.id + "_";
        return "datestamp_" + id + formatTime;
	}
	
	//CHECKSTYLE:OFF
	private SafeBitmap makeDateTimeStampBitmap(Stamp stamp, DateTimeProperties dateTime, DirectDownloadSupportFileCacher downloadedFileCacher, CancelledAware cancelFlag) {
		Date date = new Date();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        String formatTime = myFormat.format(date);
        // Unlike the key from getImageUrl, this name holds no stamp id.
        String resultUrl = "datestamp_" + formatTime;
		SafeBitmap result = new SafeBitmap(null, resultUrl);

		String bgUrl = stamp.getImageUrl();
		Bitmap stampBgBitmap = getBitmap(bgUrl, downloadedFileCacher, cancelFlag);
		if (stampBgBitmap == null) {
			return result;
		}

		// getMutableBitmap may recycle stampBgBitmap, so only stampBitmap is used from here on.
		Bitmap stampBitmap = getMutableBitmap(stampBgBitmap);
		if (stampBitmap == null) {
			return result;
		}
		Canvas canvas = new Canvas(stampBitmap);

		for (DateTimeFont detailProperty : stamp.details) {
			
			DateTimeFontFormat dateTimeFormat = getDateTimeFormat(detailProperty.format);
			// One unknown format or missing strip drops the whole stamp, recycling the canvas
			// bitmap and returning the empty result.
			if (dateTimeFormat == null) {
				stampBitmap.recycle();
				return result;
			}
			
			String url = detailProperty.getImageUrl();
			Bitmap textBitmap = getBitmap(url, downloadedFileCacher, cancelFlag);

			if (textBitmap == null) {
				stampBitmap.recycle();
				return result;
			}
			// detailProperty.index is the character position inside the field, e.g. 0..3 for YYYY.
			int bitmapIndex = dateTimeFormat.getBitmapIndex(detailProperty.index, dateTime);

			Bitmap numberBitmap = getCroppedTextBitmap(textBitmap, dateTimeFormat, bitmapIndex, detailProperty.height);
			
			float degree = detailProperty.angle;
			float centerX = detailProperty.xposition;
			float centerY = detailProperty.yposition;
			
			int yOffset = 0;
			// For hands, the time-derived angle replaces the detail angle, and the pivot moves to
			// the bottom edge of the hand image, which is drawn centred on the detail position, so
			// the hand turns about its end.
			if (dateTimeFormat.isAnalogClockType()) {
				degree = dateTimeFormat.getAnalogClockAngle(dateTime.hour, dateTime.min);
				centerY += numberBitmap.getHeight() / 2.0f;
				yOffset = TIME_STAMP_ANALOG_CLOCK_OVERLAP_Y_DISTANCE;
			}
			// Keeps the angle below 360 in magnitude, e.g. 465 becomes 105.
			degree = degree % 360;
			
			// save and restore keep each detail's rotation and offset from leaking into the next
			// detail.
			canvas.save();
			canvas.rotate(degree, centerX, centerY);
			
			canvas.translate(0, yOffset);
			canvas.drawBitmap(numberBitmap, detailProperty.xposition - numberBitmap.getWidth() / 2.0f, detailProperty.yposition - numberBitmap.getHeight() / 2.0f, bitmapFilterPaint);
			
			numberBitmap.recycle();
			canvas.restore();
		}
		
		result = new SafeBitmap(stampBitmap, resultUrl);
		return result;
	}
	//CHECKSTYLE:ON
	
	private Bitmap getMutableBitmap(Bitmap bitmap) {
		Bitmap resultBitmap = bitmap;
		if (!resultBitmap.isMutable()) {
			resultBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}
		
		if (resultBitmap == null) {
			return null;
		}
		Canvas canvas = new Canvas(resultBitmap);
		
		if (resultBitmap != bitmap) {
			canvas.drawBitmap(bitmap, 0, 0, bitmapFilterPaint);
			bitmap.recycle();
		}
		return resultBitmap;
	}
	
	/**
	 * Cell width is the integer quotient of the strip width by devideNum, so leftover columns at
	 * the right are never read. Example: a 650x50 strip with 13 cells gives 50 px cells; index 4
	 * reads x 200..250, and height 25 gives rate 0.5 and a 25x25 result. Because of float
	 * truncation, the result can end one pixel under height.
	 */
	private Bitmap getCroppedTextBitmap(Bitmap src, DateTimeFontFormat datetimeformat, int bitmapIndex, int height) {
		int width = src.getWidth();
		width = width / datetimeformat.devideNum;
		int startPosX = width * bitmapIndex;
		int baseHeight = src.getHeight();
		
		float rate = (float)height / baseHeight;
		int viewHeight = (int) (baseHeight * rate);
		int viewWidth = (int) (width * rate);
		Bitmap result = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		
		Rect src_rect = new Rect(startPosX, 0, startPosX + width, baseHeight);
		Rect dst_rect = new Rect(0, 0, viewWidth, viewHeight);

		Paint mpaint = new Paint();
		mpaint.setFilterBitmap(true);
		mpaint.setAntiAlias(true);
		
		canvas.drawBitmap(src, src_rect, dst_rect, mpaint);
		
		return result;
	}
	
	
	/**
	 * Keeps the stamp and time so rendering can happen later, when the downloader's builder asks
	 * for the bitmap.
	 */
	private class ImageBuildableFromListImpl implements ImageBuildableFromList {

		private Stamp stamp;
		private DateTimeProperties dateTime;

		public ImageBuildableFromListImpl(Stamp stamp, DateTimeProperties dateTime) {
			this.stamp = stamp;
			this.dateTime = dateTime;
		}

		private boolean canceled(CancelledAware cancelFlag) {
			// A null flag counts as never cancelled.
			return (cancelFlag != null) ? cancelFlag.cancelled() : false;
		}

		// CHECKSTYLE:OFF
		@Override
		public SafeBitmap getNotNullSafeBitmapFromCache(String url, CancelledAware cancelFlag, List<String> urlList, DirectDownloadSupportFileCacher downloadedFileCacher) {
			SafeBitmap result = new SafeBitmap(url);

			try {
				if (canceled(cancelFlag)) {
					return result;
				}

				result = makeDateTimeStampBitmap(stamp, dateTime, downloadedFileCacher, cancelFlag);

				// A cancel during rendering releases the finished bitmap but still returns the
				// SafeBitmap.
				if (canceled(cancelFlag)) {
					result.release();
				}

			} catch (Exception e) {
			} catch (OutOfMemoryError oome) {
				CustomToastHelper.show(R.string.exception_out_of_memory);
			}

			return result;
		}
		// CHECKSTYLE:ON
	}
}
