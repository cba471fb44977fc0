/*
 * Builds a date-stamp image: a background bitmap with glyphs cut from font strip images drawn on
 * top, one glyph per DateFont detail of the stamp. make gathers the background URL and the
 * distinct font URLs, picks a downloader by download type, and hands it an ImageBuilder whose
 * ImageBuildableFromListImpl calls makeDateStampBitmap. That method reads each image from the
 * downloader's file cache through getBitmap, makes the background mutable, then crops, scales,
 * optionally rotates and centres each glyph at its position. A missing image or an unknown format
 * yields a SafeBitmap holding no bitmap.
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

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.ImageBuildableFromList;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.resource.model.DateFont;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.Stamp;
import jp.quatenex.pick.camera.R;

public class DateStampMaker {

    public static final LogObject LOG = new LogObject("DateStampMaker");

    private ImageDownloader autoImageDownloader;
    private ImageDownloader manualImageDownloader;

    /**
     * One filtering, anti-aliased paint, used both to copy images into a mutable bitmap and to
     * draw glyphs onto the background.
     */
    private Paint bitmapFilterPaint;

    public DateStampMaker() {
        initBitmapFilterPaint();

        BeanContainer beanContainer = BeanContainerImpl.instance();

        // Looked up by bean name; make chooses between the two based on the stamp's download type.
        autoImageDownloader = beanContainer.getBean("stampOrigImageDownloader", ImageDownloader.class);
        manualImageDownloader = beanContainer.getBean("sectionBigImageDownloader", ImageDownloader.class);
    }

    private void initBitmapFilterPaint() {
        bitmapFilterPaint = new Paint();
        bitmapFilterPaint.setFilterBitmap(true);
        bitmapFilterPaint.setAntiAlias(true);

    }

    /**
     * Blank input gives null. The three separators map directly; any other token is upper-cased in
     * English locale and looked up by constant name, so "mmm" becomes MMM, which avoids
     * locale-specific case rules such as Turkish dotted i. An unknown token is logged and gives
     * null.
     */
    private DateFontFormat getDateFormat(String format) {
        if (StringUtils.isBlank(format)) {
            return null;
        }
        DateFontFormat dateFormat = null;
        if (format.equals(".")) {
            dateFormat = DateFontFormat.DOT;
        } else if (format.equals("/")) {
            dateFormat = DateFontFormat.SLASH;
        } else if (format.equals("-")) {
            dateFormat = DateFontFormat.HYPHEN;
        } else {
            try {
                dateFormat = DateFontFormat.valueOf(format.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                LOG.error(e);
            }
        }

        return dateFormat;
    }

    /**
     * Keeps first-seen order; a font image shared by several details is listed once.
     */
    public static ArrayList<String> getFontUrlList(List<DateFont> details) {
        ArrayList<String> ret = new ArrayList<String>();
        for (DateFont df : details) {
            // 同じ画像の重複ダウンロードを省く
            if (!ret.contains(df.getImageUrl())) {
                ret.add(df.getImageUrl());
            }
        }

        return ret;
    }

    private class ImageBuildableFromListImpl implements ImageBuildableFromList {

        private Stamp stamp;
        private int year;
        private int month;
        private int date;

        public ImageBuildableFromListImpl(Stamp stamp, int year, int month,
                int date) {
            this.stamp = stamp;
            this.year = year;
            this.month = month;
            this.date = date;
        }

        /**
         * Without a CancelledAware, work is never treated as cancelled.
         */
        private boolean canceled(CancelledAware cancelledAware) {
            return cancelledAware == null ? false : cancelledAware.cancelled();
        }

        @Override
        public SafeBitmap getNotNullSafeBitmapFromCache(String keyUrl, CancelledAware cancelledAware, List<String> urlList, DirectDownloadSupportFileCacher directDownloadSupportFileCacher) {

            SafeBitmap safeBitmap = new SafeBitmap(keyUrl);
            try {

                if (canceled(cancelledAware)) {
                    return safeBitmap;
                }

                safeBitmap = makeDateStampBitmap(stamp, year, month, date, directDownloadSupportFileCacher, cancelledAware);

                if (canceled(cancelledAware)) {
                    safeBitmap.release();
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                CustomToastHelper.show(R.string.exception_out_of_memory);
            }

            return safeBitmap;
        }
    }

    /**
     * Decodes an image from the file the cache maps the URL to, through a stream that can stop on
     * cancellation. A cache entry whose file cannot be decoded, or whose file is absent, is
     * removed. Every failure, including running out of memory, returns null.
     */
    private Bitmap getBitmap(String url, DirectDownloadSupportFileCacher directDownloadSupportFileCacher, CancelledAware cancelledAware) {
        Bitmap ret = null;

        boolean fileNotExist = false;
        FileInputStream is = null;
        try {
            File tmpImg = new File(
                    directDownloadSupportFileCacher
                            .getFilePathFromUrl(url));
            if (tmpImg.exists()) {
                is = new FileInputStream(tmpImg);
                ret = BitmapFactory.decodeStream(
                        new CancelableFlushedInputStream(is, cancelledAware), null, null);

                if (ret == null
                        && directDownloadSupportFileCacher
                                .existsAsFile(url)) {
                    LOG.warn("=== invalid file cache found ===");
                    directDownloadSupportFileCacher.remove(url);
                }
            } else {
                directDownloadSupportFileCacher.remove(url);
                fileNotExist = true;
            }
        } catch (OutOfMemoryError e) {
            LOG.warn("Got oom exception:url = " + url, e);

            ret = null;
        } catch (FileNotFoundException e) {
            LOG.debug("url = " + url, e);
            ret = null;
        } catch (Exception e) {
            LOG.warn("url = " + url, e);
            ret = null;
        } finally {
            if (is != null && !fileNotExist) {
                try {
                    is.close();
                } catch (Exception e) {
                    LOG.warn("url = " + url, e);
                }
            }
        }

        return ret;
    }

    public void make(ImageView target, Stamp stamp, int year, int month,
            int date) {
        ImageBuildableFromList buildableFromList = new ImageBuildableFromListImpl(
                stamp, year, month, date);
        // Background URL first, then the font strips, so the builder has every image this stamp
        // needs.
        List<String> urlList = new ArrayList<String>();
        urlList.add(stamp.getImageUrl());
        urlList.addAll(getFontUrlList(stamp.details));

        ImageDownloader downloader;
        if (stamp.downloadType == DownloadType.MANUAL) {
            downloader = manualImageDownloader;
        } else {
            downloader = autoImageDownloader;
        }

        // Key made from the stamp id and the current time to the second, so two calls in different
        // seconds get different keys.
        String keyUrl = getImageUrl(stamp);

        downloader.download(keyUrl, target,
                new ImageBuilder(buildableFromList, urlList));
    }

    private String getImageUrl(Stamp stamp) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        return "datestamp_" + stamp.id + "_" + sdf.format(date);
    }

    /**
     * Every failure returns the bitmap-less SafeBitmap made here, keyed by the current time to the
     * second.
     */
    private SafeBitmap makeDateStampBitmap(Stamp stamp, int year, int month,
            int date, DirectDownloadSupportFileCacher directDownloadSupportFileCacher, CancelledAware cancelledAware) {

        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        String keyUrl = "datestamp_" + sdf.format(dt);
        SafeBitmap safeBitmap = new SafeBitmap(null, keyUrl);

        // Background
        Bitmap bm = getBitmap(stamp.getImageUrl(), directDownloadSupportFileCacher, cancelledAware);

        if (bm == null) {
            return safeBitmap;
        }

        // May recycle the decoded bitmap and return a copy, so only the returned reference is used
        // from here on.
        bm = getMutableBitmap(bm);
        if (bm == null) {
            return safeBitmap;
        }

        // bm操作用
        Canvas canvas = new Canvas(bm);

        for (DateFont df : stamp.details) {
            DateFontFormat dateFormat = getDateFormat(df.format);
            // An unknown format or a missing font image stops the whole stamp: the background is
            // recycled and the empty SafeBitmap returned.
            if (dateFormat == null) {
                bm.recycle();
                return safeBitmap;
            }

            Bitmap fontBm = getBitmap(df.getImageUrl(), directDownloadSupportFileCacher, cancelledAware);
            if (fontBm == null) {
                bm.recycle();
                return safeBitmap;
            }

            int fontBmIdx = dateFormat.getBitmapIndex(df.index, year, month,
                    date);
            Bitmap croppedFontBm = getCroppedTextBitmap(fontBm, dateFormat,
                    fontBmIdx, df.height);

            // Save and restore confine the rotation to this glyph; the rotation pivots on the
            // glyph's own position.
            canvas.save();

            if (df.angle != 0) {
                canvas.rotate(df.angle, df.xposition, df.yposition);
            }

            // Draws the glyph centred on its position: a 25 by 50 glyph at (100, 80) has its
            // top-left corner at (100 - 12, 80 - 25) = (88, 55).
            canvas.drawBitmap(croppedFontBm, df.xposition - croppedFontBm.getWidth() / 2, df.yposition - croppedFontBm.getHeight() / 2, bitmapFilterPaint);
            croppedFontBm.recycle();
            canvas.restore();
        }

        return new SafeBitmap(bm, keyUrl);
    }

    /**
     * A mutable bitmap is returned as is; otherwise it is copied into a new ARGB_8888 bitmap of
     * the same size and the original is recycled. Null is returned if no copy could be created.
     */
    private Bitmap getMutableBitmap(Bitmap bm) {

        Bitmap mutableImg;
        if (bm.isMutable()) {
            mutableImg = bm;
        } else {
            mutableImg = Bitmap.createBitmap(bm.getWidth(),
                    bm.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (mutableImg == null) {
            return null;
        }

        Canvas canvas = new Canvas(mutableImg);
        if (mutableImg != bm) {
            canvas.drawBitmap(bm, 0, 0, bitmapFilterPaint);
            bm.recycle();
        }

        return mutableImg;
    }

    /**
     * 文字列画像をフォーマットとインデックスを元に切り出して、heightに従い拡大縮小して返す
     */
    private Bitmap getCroppedTextBitmap(Bitmap textBm,
            DateFontFormat dateFormat, int index, int height) {

        // Example: a 1300 by 200 strip with 13 columns gives width 100; index 7 starts at x = 700,
        // and a target height of 50 gives scale 0.25, so the 100 by 200 column is drawn into a 25
        // by 50 bitmap.
        int width = textBm.getWidth() / dateFormat.devideNum;
        int dispHeight = textBm.getHeight();
        int startPos = index * width;
        float scale = (float) height / dispHeight;
        int dispWidth = (int) (width * scale);
        dispHeight = (int) (textBm.getHeight() * scale);

        Bitmap cropImg = Bitmap.createBitmap(dispWidth, dispHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropImg);
        Rect src = new Rect(startPos, 0, startPos + width,
                textBm.getHeight());
        Rect dst = new Rect(0, 0, dispWidth, dispHeight);

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        canvas.drawBitmap(textBm, src, dst, p);

        return cropImg;
    }
}
