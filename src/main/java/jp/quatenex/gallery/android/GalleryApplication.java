/*
 * Sets up app-wide static state when the process starts and tears it down on request. onCreate
 * passes itself to init before the superclass call. init keeps the context in a static field and
 * hands it to the helper utilities, the image downloader setup and the bean container.
 * onTerminated later fetches both file cachers from that container, saves them, and then kills the
 * process.
 */
package jp.quatenex.gallery.android;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.gallery.android.helper.ImageDownloaderInitializer;
import jp.quatenex.gallery.android.helper.ProcessHelper;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.DateUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.PreferenceUtils;

public class GalleryApplication extends Application {

	static Context context;
	static ImageDownloaderInitializer initializer = new ImageDownloaderInitializer();
	static ProcessHelper processHelper = new ProcessHelper();
	final static int TERMINATION_DELAY = 1000;
	static BeanContainer container = BeanContainerImpl.instance();

	@Override
	public void onCreate() {
		init(this);
		super.onCreate();
	}

	public static void init(Context _context) {
		context = _context;
		initUtility(_context);
	}

	private static void initUtility(Context _context) {
		// The steps run in order and any Throwable is caught without a report, so one failing step
		// leaves the later ones, including the bean registrations, undone.
		try {
			PlatformUtils.setContext(context);
			ProcessHelper.setContext(context);
			ToastHelper.setContext(context);
			ImageUtil.setContext(context);
			DateUtils.setContext(context);
			PreferenceUtils.setContext(context);
			initializer.populateImageDownloader(context);
			// Beans are registered only if absent, so repeated init calls keep the first Toast and
			// selection set.
			container.registerBeanIfNotRegistered(Toast.class, Toast.makeText(context,"", Toast.LENGTH_SHORT));
			container.registerBeanIfNotRegistered(GalleryConstFields.KEY_SELECTED_ITEMS, new MediaSet());
		} catch (Throwable e) {

		}
	}

	public static boolean isExternalAvailable() {
		// A read-only mount reports a different state string, so it counts as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static void onTerminated() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ImageFileCacherImpl imageFileCacher = container.getBean(GalleryConstFields.IMAGE_FILE_CACHER, ImageFileCacherImpl.class);
				imageFileCacher.save();
				imageFileCacher = container.getBean(GalleryConstFields.BIG_IMAGE_FILE_CACHER, ImageFileCacherImpl.class);
				imageFileCacher.save();
				// After both saves, the thread waits TERMINATION_DELAY, 1000 ms, before killing
				// the main process.
				SystemClock.sleep(TERMINATION_DELAY);
				processHelper.killProcessSafely(ProcessHelper.ProcessType.MAIN);
			}
		});
		t.start();
	}

	/**
	 * Returns null until init has run.
	 */
	public static Context getAppContext() {
		return context;
	}

}
