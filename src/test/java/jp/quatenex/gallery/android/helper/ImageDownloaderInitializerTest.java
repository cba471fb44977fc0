/*
 * Checks that the image downloader and the memory and file cachers registered in the bean
 * container work together. The private load() hands a URL to the downloader with a fresh ImageView
 * and waits until the view shows a bitmap. A photo from the device's media store ends up in both
 * caches. A background prefetch fills only the file cache. An image served by a local HTTP server
 * is fetched once, and after the memory cache is cleared it comes from the file cache without a
 * second request.
 */
package jp.quatenex.gallery.android.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloader;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.TestMediaStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderInitializerTest {

	/**
	 * Taken from the bean container in setUp; the tests check cache entries by the same URL they
	 * hand to the downloader.
	 */
	private ImageDownloader downloader;
	private ImageMemoryCacherImpl memory;
	private ImageFileCacherImpl disk;

	@Before
	public void setUp() {
		// The device is prepared and the media store provider is installed before any bean is
		// looked up, so populateItemFromCursor has a store to query.
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		downloader = BeanContainerImpl.instance().getBean("galleryImageDownloader", ImageDownloader.class);
		memory = BeanContainerImpl.instance().getBean("galleryImageMemoryCacher", ImageMemoryCacherImpl.class);
		disk = BeanContainerImpl.instance().getBean("galleryImageFileCacher", ImageFileCacherImpl.class);
	}

	/**
	 * Loads a URL the way a screen would, by giving the downloader a new ImageView and reading the
	 * result back from that view. Returns null if the view's drawable is not a BitmapDrawable once
	 * waiting ends.
	 */
	private Bitmap load(String url) throws Exception {
		final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		downloader.download(url, view);
		// The download finishes asynchronously, so the loopers are idled until the view holds a
		// bitmap.
		GalleryTestSupport.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void loadsAMediaStorePhotoThroughTheMemoryAndDiskCaches() throws Exception {
		// The taken date is in milliseconds and the added date in seconds; here both are the same
		// instant, 1700000000 seconds.
		Uri uri = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(),
				new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "a.jpg", 1700000000000L, 1700000000L, Color.RED);
		// Reads the row back through the store, so the URL is the one the gallery itself would
		// build for the item.
		MediaItem item = ImageFacade.populateItemFromCursor(uri.toString());
		String url = item.getDownloadUrl();

		Bitmap bitmap = load(url);
		assertNotNull(bitmap);
		// A foreground load leaves the bitmap in the memory cache and a copy in the file cache,
		// both keyed by the same URL.
		assertNotNull(memory.getSafeBitmapFromCache(url));
		assertTrue(disk.existsAsFile(url));
	}

	@Test
	public void prefetchesReservedItemsIntoTheDiskCacheInTheBackground() throws Exception {
		Uri uri = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(),
				new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "b.jpg", 1700000000000L, 1700000000L, Color.GREEN);
		final String url = ImageFacade.populateItemFromCursor(uri.toString()).getDownloadUrl();
		BackgroundImageDownloader background = BeanContainerImpl.instance().getBean("galleryBackgroundDownloader", BackgroundImageDownloader.class);
		// Only reserves the URL; the file is written later on the background downloader's own
		// schedule, hence the wait below.
		background.reserveDownload(url, 0);
		GalleryTestSupport.idleUntil(() -> disk.existsAsFile(url));
		assertTrue(disk.existsAsFile(url));
		// A prefetch stores the file only and does not decode the image into memory.
		assertNull(memory.getSafeBitmapFromCache(url));
	}

	@Test
	public void loadsAnHttpImageOnceAndThenFromTheDiskCache() throws Exception {
		// A 20x10 solid-blue PNG is encoded once and sent as the body of every response, so the
		// loaded width of 20 shows the bytes came from this server.
		Bitmap png = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		new Canvas(png).drawColor(Color.BLUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		final byte[] body = bytes.toByteArray();
		// Counts the requests that reach the server; a count that stays at 1 shows that later
		// loads never touched the network.
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			// Sends the exact body length as Content-Length, so the client can read the complete
			// PNG.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
		try {
			Bitmap first = load(url);
			assertNotNull(first);
			assertEquals(20, first.getWidth());
			// Exactly one request for the first load.
			assertEquals(1, requests.get());
			assertTrue(disk.existsAsFile(url));
		} finally {
			// The server is stopped before the second load, so that load can only succeed from a
			// cache.
			server.stop(0);
		}
		// from the disk cache once the memory cache lets it go
		memory.clearCache(true);
		Bitmap again = load(url);
		assertNotNull(again);
		// Still one request: with the memory cache cleared, the second bitmap came from the file
		// cache.
		assertEquals(1, requests.get());
	}
}
