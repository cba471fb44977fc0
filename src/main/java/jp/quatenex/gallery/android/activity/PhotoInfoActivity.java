/*
 * Dialog-like screen showing file details for one media item, named by the "uri" intent extra.
 * onCreate applies an optional display locale, inflates the layout, dims or blurs the window
 * behind, reads the extra and binds the views, then starts a ProgressAsyncTask. Its command fills
 * item, size, storage and resolution, and onSucceeded copies them into the views through setUI. A
 * failed or throwing load closes the screen. The EXIF DateTime is parsed into the item so the
 * taken date can be shown when it is valid.
 */
package jp.quatenex.gallery.android.activity;

import android.content.res.Configuration;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.util.DateUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.PreferenceUtils;

public class PhotoInfoActivity extends BaseGalleryActivity {

    /** VARIABLE DECLARATION START */
    private TextView imageName;
    private TextView imageAddedDate;
    private TextView imageTakenDate;
    private TextView imageStorage;
    private TextView imageSize;
    private TextView imageResolution;
    private TextView imageResolutionTitle;
    private TextView closeButton;

    private ProgressAsyncTask loadPhotoInfoAsynkTask;
    private MediaItem item;
    private String uri;
    private long size;
    private String resolution;
    private String storage;

    /** VARIABLE DECLARATION END */

    /** LIFE CYCLE START */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so strings inflated from the layout resolve in the requested
        // locale.
        initLocale();
        setContentView(R.layout.gallery_screen_photo_info);
        // From API level 15 upward the window behind is dimmed; older releases get the blur flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // dim the window behind
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // With FLAG_DIM_BEHIND, dimAmount 0.7 sets the dimming strength.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.7f;
            getWindow().setAttributes(params);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        // initData must run first because the task reads uri, and initUI must run before the load
        // because setUI writes into the views it looks up.
        initData();
        initUI();
        loadPhotoInfo();
    }

    private void initLocale() {
        // Applies only when the extra is a Locale; otherwise the current configuration and
        // DateUtils are left alone.
        Serializable ob = getIntent().getSerializableExtra("displayLanguage");
        if (ob instanceof Locale) {
            Locale locale = (Locale) ob;
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            DateUtils.initLocale(locale);
        }
    }

    /**
     * Sets mDateTakenInMsFromExif from the EXIF DateTime tag, or to -1 when the file cannot be
     * read, the tag is absent or the text does not parse.
     */
    private static void adjustDatetimeOfMediaItem(MediaItem item) {
        try {
            ExifInterface exif = new ExifInterface(item.mFilePath);
            String exifDateTime = exif.getAttribute("DateTime");

            if (exifDateTime == null) {
                item.mDateTakenInMsFromExif = -1;
                return;
            }

            // With a ParsePosition, parse returns null for unparseable text instead of throwing,
            // and the null check below maps that to -1.
            ParsePosition pos = new ParsePosition(0);
            try {
                // EXIF stores date and time as colon-separated fields; the value is read in the
                // device's default time zone.
                SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date datetime = sFormatter.parse(exifDateTime, pos);
                if (datetime == null) {
                    item.mDateTakenInMsFromExif = -1;
                } else {
                    item.mDateTakenInMsFromExif = datetime.getTime();
                }
            } catch (IllegalArgumentException e) {
                ImageLogger.error(e.getMessage());
                item.mDateTakenInMsFromExif = -1;
            }
        } catch (IOException ex) {
            ImageLogger.error(ex.getMessage());
            item.mDateTakenInMsFromExif = -1;
        }
    }

    private void loadPhotoInfo() {

        loadPhotoInfoAsynkTask = new ProgressAsyncTask(this, new loadPhotoInfoAsyncTask(), true);
        loadPhotoInfoAsynkTask.execute();
    }

    private void initUI() {

        imageName = (TextView) findViewById(R.id.image_name);
        imageSize = (TextView) findViewById(R.id.image_size);
        imageResolutionTitle = (TextView) findViewById(R.id.image_resolution_title);
        imageResolution = (TextView) findViewById(R.id.image_resolution);
        imageTakenDate = (TextView) findViewById(R.id.image_taken_date);
        imageAddedDate = (TextView) findViewById(R.id.image_added_date);
        imageStorage = (TextView) findViewById(R.id.image_storage);
        closeButton = (TextView) findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The third row is labelled resolution for images and play time otherwise, matching what
        // the load task puts into resolution.
        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            imageResolutionTitle.setText(R.string.gallery_resolution);
        } else {
            imageResolutionTitle.setText(R.string.gallery_video_playtime);
        }
    }

    private void setUI() {

        imageName.setText(item.mCaption);
        // Groups thousands, so a size of 1234567 is shown as "1,234,567 Bytes".
        DecimalFormat df = new DecimalFormat("#,##0");
        imageSize.setText(df.format(size) + " Bytes");
        imageResolution.setText(resolution);
        // Dates the item reports as invalid show the not-available text instead.
        if (item.isDateTakenFromExifValid()) {
            imageTakenDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
                    item.mDateTakenInMsFromExif)));
        } else {
            imageTakenDate.setText(R.string.gallery_not_available);
        }
        if (item.isDateAddedValid()) {
            imageAddedDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
                    item.mDateAddedInSec * 1000)));
        } else {
            imageAddedDate.setText(R.string.gallery_not_available);
        }
        imageStorage.setText(storage);
    }

    /** LIFE CYCLE END */

    /** PRIVATE METHODS START */
    private void initData() {

        // Read later by the load task to look up the item.
        uri = getIntent().getStringExtra("uri");
    }

    /** PRIVATE METHODS END */

    /** NESTED CLASS START */
    private class loadPhotoInfoAsyncTask extends DefaultExtAsyncCommand {
        @Override
        public boolean executeExceptionSafely() {
            // Looks up the item from the URI and adjusts its EXIF date; size, storage and
            // resolution are set only when the file exists, and otherwise keep their previous
            // values (0 and null on the first load).
            item = ImageFacade.populateItemFromCursor(uri);
            adjustDatetimeOfMediaItem(item);
            File imageFile = new File(item.mFilePath);
            if (imageFile.exists()) {
                size = imageFile.length();
                // storage becomes the name of the directory holding the file:
                // "/sdcard/DCIM/Camera/a.jpg" is cut to "/sdcard/DCIM/Camera" and then to
                // "Camera".
                String temp = item.mFilePath.substring(0, item.mFilePath.lastIndexOf("/"));
                if (temp.lastIndexOf("/") > -1) {
                    temp = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
                }
                storage = temp;
                if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
                    // Shown as width*height, for example 640*480, from the first two entries of
                    // ImageUtil.getImageSize.
                    int[] s = ImageUtil.getImageSize(imageFile);
                    resolution = s[0] + "*" + s[1];
                } else {
                    // The duration is split as milliseconds into zero-padded HH:MM:SS, with hours
                    // wrapping at 24: a value of 3723000 gives 01:02:03.
                    int second = (item.mDurationInSec / 1000) % 60;
                    int minute = (item.mDurationInSec / (60 * 1000)) % 60;
                    int hour = (item.mDurationInSec / (60 * 60 * 1000)) % 24;
                    resolution = ((hour < 10) ? ("0" + hour) : hour) + ":" + ((minute < 10) ? ("0" + minute) : minute)
                            + ":" + ((second < 10) ? ("0" + second) : second);
                }
            }
            return item != null;
        }

        @Override
        public void onSucceeded() {
            setUI();
        }

        @Override
        public void onFailed() {
            // A load the command reports as failed, or one that threw, closes the screen instead
            // of showing partial data.
            finish();
        }

        @Override
        public void onException(Exception e, String errorMessage) {
            finish();
        }
    }

    /** NESTED CLASS END */
}
