/*
 * Shows the details of one media item, found by the "uri" extra, on a dimmed screen with a map:
 * its name, byte size, folder, resolution or playtime, and its taken and added dates. onCreate
 * applies the locale passed in the intent, inflates and binds the views, then runs a progress task
 * that fills the shared fields item, size, storage and resolution; on success setUI copies them
 * into the views. For image items with valid coordinates, setUI centers the map, drops an empty
 * pin and starts a second task that reverse-geocodes the position and pins the address. If the map
 * activity's own setup throws, the uri is forwarded to PhotoInfoActivity instead.
 */
package jp.quatenex.gallery.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.util.DateUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.PreferenceUtils;
import jp.quatenex.gallery.android.view.EventInterceptMapView;
import jp.quatenex.gallery.android.view.SpotMapOverlayLocation;

public class PhotoInfoMapActivity extends MapActivity {

	/**
	 * Zoom level set once when the map is centered on the photo.
	 */
	private final static int DEFAULT_ZOOM_LEVEL = 15;
	/**
	 * GeoPoint takes integer microdegrees, so a latitude of 35.5 becomes 35500000.
	 */
	private final static int CONVERSION_FACTOR = 1000000;
	
	private TextView imageName;
	private TextView imageSize;
	private TextView imageResolution;
	private TextView imageTakenDate;
	private TextView imageAddedDate;
	private TextView imageStorage;
	private TextView imageResolutionTitle;
	
	private TextView noLocationInfo;
	
	private TextView closeButton;
	private RelativeLayout locationLayout;
	private EventInterceptMapView mapView;
	
	private GeoPoint point;

	private ProgressAsyncTask loadPhotoInfoAsynkTask;
	private ProgressAsyncTask loadPhotoLocationInfoAsynkTask;
	
	/**
	 * These four fields are written by the photo info task and read by setUI, so setUI must only
	 * run after that task succeeds.
	 */
	private MediaItem item;
	private String uri;
	private long size;
	private String storage;
	private String resolution;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Any throwable from the map activity setup drops to the plain info screen; initData
			// runs first there so uri is set before it is forwarded.
			super.onCreate(savedInstanceState);
		} catch (Throwable e) {
			initData();
			lauchInfoActivity();
			return;
		}
		// The locale is applied before setContentView so the inflated layout picks up strings in
		// that language.
		initLocale();
		setContentView(R.layout.gallery_screen_photo_info_map);
		// On API 15 and up the window attributes are replaced by a fresh set that dims what is
		// behind at 0.7; older versions only add dithering.
		if (Build.VERSION.SDK_INT >= 15) {
			WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
			Params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			Params.dimAmount = 0.7f;
			getWindow().setAttributes(Params);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER);
		}
		// Order matters: uri must be read before the task uses it, and the views must be bound
		// before setUI writes to them.
		initData();
		initUI();
		loadPhotoInfo();
	}

	private void lauchInfoActivity() {
		Intent intent = new Intent(this, PhotoInfoActivity.class);
		intent.putExtra("uri", uri);
		// Passes the app's current locale on so the fallback screen keeps the same language.
		intent.putExtra("displayLanguage", GalleryApplication.getAppContext()
				.getResources().getConfiguration().locale);
		startActivity(intent);
		finish();
	}
	
	private void initLocale() {
		Serializable s = getIntent().getSerializableExtra("displayLanguage");
		// Anything other than a Locale extra leaves the device configuration and DateUtils
		// untouched.
		if (s instanceof Locale) {
			Locale appLocale = (Locale) s;
			Configuration config = new Configuration();
			config.locale = appLocale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			DateUtils.initLocale(appLocale);
		}
	}
	
	private void loadPhotoInfo() {
		loadPhotoInfoAsynkTask = new ProgressAsyncTask(this,
				new loadPhotoInfoAsyncTask(), true);
		loadPhotoInfoAsynkTask.execute();
	}

	/**
	 * Gathers the item and its file data into the activity fields; success renders them, while
	 * failure or an exception closes the screen.
	 */
	private class loadPhotoInfoAsyncTask extends DefaultExtAsyncCommand {

		@Override
		public boolean executeExceptionSafely() {
			item = ImageFacade.populateItemFromCursor(uri);
			adjustDatetimeOfMediaItem(item);
			File file = new File(item.mFilePath);
			if (file.exists()) {
				size = file.length();
				// Keeps only the parent folder name, so "/mnt/sdcard/DCIM/Camera/a.jpg" gives
				// "/mnt/sdcard/DCIM/Camera" and then "Camera".
				String tempPath = item.mFilePath.substring(0,
						item.mFilePath.lastIndexOf("/"));
				if (tempPath.lastIndexOf("/") > -1)
					tempPath = tempPath.substring(tempPath.lastIndexOf("/") + 1,
							tempPath.length());
				storage = tempPath;
				// Image mode stores width*height, such as "1920*1080"; other modes store a
				// playtime in its place.
				if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
					int[] imgSize = ImageUtil.getImageSize(file);
					resolution = imgSize[0] + "*" + imgSize[1];
				} else {
					// The value is split as milliseconds: 3725000 gives 5 seconds, 2 minutes and 1
					// hour, shown as "01:02:05"; hours wrap at 24.
					int second = item.mDurationInSec / 1000 % 60;
					int minute = item.mDurationInSec / (60 * 1000) % 60;
					int hour = item.mDurationInSec / (60 * 60 * 1000) % 24;
					resolution = (hour < 10 ? "0" + hour : hour)
							+ ":"
							+ (minute < 10 ? "0" + minute : minute)
							+ ":"
							+ (second < 10 ? "0" + second : second);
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
			finish();
		}

		@Override
		public void onException(Exception e, String errorMessage) {
			finish();
		}

	}

	// Reads the EXIF DateTime string and stores it as the item's taken time, or -1 if unavailable.
	private static void adjustDatetimeOfMediaItem(MediaItem item) {
		try {
			ExifInterface exif = new ExifInterface(item.mFilePath);
			String value = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (value == null) {
				item.mDateTakenInMsFromExif = -1L;
			} else {
				// EXIF DateTime uses colons in the date part, so it needs this pattern; the time
				// is read in the default time zone.
				SimpleDateFormat sFormatter = new SimpleDateFormat(
						"yyyy:MM:dd HH:mm:ss");
				ParsePosition pos = new ParsePosition(0);
				try {
					// This parse overload returns null instead of throwing on text it cannot read,
					// hence the null check.
					Date datetime = sFormatter.parse(value, pos);
					if (datetime == null) {
						item.mDateTakenInMsFromExif = -1L;
					} else {
						item.mDateTakenInMsFromExif = datetime.getTime();
					}
				} catch (IllegalArgumentException ex) {
					ImageLogger.error(ex.getMessage());
					item.mDateTakenInMsFromExif = -1L;
				}
			}
		} catch (IOException e) {
			ImageLogger.error(e.getMessage());
			item.mDateTakenInMsFromExif = -1L;
		}
	}
	
	/**
	 * Binds every view once; outside image mode the row title becomes playtime and the whole
	 * location block is hidden.
	 */
	private void initUI() {
		imageName = (TextView) findViewById(R.id.image_name);
		imageSize = (TextView) findViewById(R.id.image_size);
		imageResolutionTitle = (TextView) findViewById(R.id.image_resolution_title);
		imageResolution = (TextView) findViewById(R.id.image_resolution);
		imageTakenDate = (TextView) findViewById(R.id.image_taken_date);
		imageAddedDate = (TextView) findViewById(R.id.image_added_date);
		imageStorage = (TextView) findViewById(R.id.image_storage);
		noLocationInfo = (TextView) findViewById(R.id.no_location_info);
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		mapView = (EventInterceptMapView) findViewById(R.id.locationviewer_mapview);
		closeButton = (TextView) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
			imageResolutionTitle.setText(R.string.gallery_resolution);
		} else {
			imageResolutionTitle.setText(R.string.gallery_video_playtime);
			locationLayout.setVisibility(View.GONE);
		}
	}

	private void setUI() {
		imageName.setText(item.mCaption);
		DecimalFormat df = new DecimalFormat("#,##0");
		// The byte count gets grouping separators, so 1234567 shows as "1,234,567 Bytes".
		imageSize.setText(df.format(size) + " Bytes");
		imageResolution.setText(resolution);
		if (item.isDateTakenFromExifValid()) {
			imageTakenDate.setText(new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(new Date(
					item.mDateTakenInMsFromExif)));
		} else {
			imageTakenDate.setText(R.string.gallery_not_available);
		}
		if (item.isDateAddedValid()) {
			imageAddedDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(item.mDateAddedInSec * 1000)));
		} else {
			imageAddedDate.setText(R.string.gallery_not_available);
		}
		imageStorage.setText(storage);
		// The map is shown only for image items with valid coordinates; every other case gets the
		// no-location view.
		if (item.getMediaType() == MediaType.IMAGE && item.isLatLongValid()) {
			int latitude = (int) (item.mLatitude * CONVERSION_FACTOR);
			int longitude = (int) (item.mLongitude * CONVERSION_FACTOR);
			point = new GeoPoint(latitude, longitude);
			mapView.setVisibility(View.VISIBLE);
			mapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
			mapView.getController().setCenter(point);
			// A double tap zooms in one level; returning false does not consume the event.
			mapView.setGestureListener(null, new GestureDetector.OnDoubleTapListener() {
				
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}
				
				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					mapView.getController().zoomIn();
					return false;
				}
			});
			// An address-less pin appears at once and is replaced when the geocoding task
			// finishes.
			pinToMap("");
			noLocationInfo.setVisibility(View.GONE);
			loadPhotoLocationInfo();
		} else {
			setNoLocationInfoView();
		}
	}

	private void setNoLocationInfoView() {
		mapView.setVisibility(View.GONE);
		noLocationInfo.setVisibility(View.VISIBLE);
		// The background changes because the map is gone and only the text remains.
		locationLayout.setBackgroundResource(R.drawable.infotable_bg04);
	}

	private void loadPhotoLocationInfo() {
		loadPhotoLocationInfoAsynkTask = new ProgressAsyncTask(this,
				new loadPhotoLocationInfoAsyncTask(), true);
		loadPhotoLocationInfoAsynkTask.execute();
	}

	private class loadPhotoLocationInfoAsyncTask extends
			DefaultExtAsyncCommand {

		/**
		 * Stays null when the geocoder throws IOException, which makes the task report failure.
		 */
		private List<Address> addresses = null;

		@Override
		public boolean executeExceptionSafely() {
			Geocoder geocoder = new Geocoder(PhotoInfoMapActivity.this,
					Locale.getDefault());
			try {
				// Asks for at most one address for the photo's coordinates.
				addresses = geocoder.getFromLocation(item.mLatitude,
						item.mLongitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addresses != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onSucceeded() {

			if (addresses.size() > 0 && addresses.get(0) != null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < addresses.get(0)
						.getMaxAddressLineIndex() + 1; i++) {
					if (!sb.toString().equals("")) {
						sb.append(" ");
					}
					sb.append(addresses.get(0).getAddressLine(i));
				}
				pinToMap(sb.toString());
			} else {
				pinToMap("");
			}
		}

		@Override
		public void onFailed() {

		}

	}

	/**
	 * Replaces every overlay with one marker at point and taps index 0 so its label opens; point
	 * must already be set by setUI.
	 */
	private void pinToMap(String addr) {
		List<Overlay> mapOverlays = mapView.getOverlays();

		SpotMapOverlayLocation itemizedoverlay = new SpotMapOverlayLocation(
				mapView, point, R.drawable.gallery_mapinfo_view_goal, addr, "");

		mapOverlays.clear();

		mapOverlays.add(itemizedoverlay);
		itemizedoverlay.onTap(0);
	}

	private void initData() {
		Intent intent = getIntent();
		// Null if the caller sent no "uri" extra.
		uri = intent.getStringExtra("uri");
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}
	
}
