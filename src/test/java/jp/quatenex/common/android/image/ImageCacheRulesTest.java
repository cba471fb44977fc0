/*
 * Checks three rules of the image caches. The in-memory cache holds two bitmaps, evicts the least
 * recently used one, and skips any bitmap a view still holds. The disk cache keys a URL by its
 * path and query alone, and a local descriptor by the hash of the whole string.
 * ImageDownloaderHelper maps the numbered search-thumbnail hosts onto one key only while its
 * static flag is on, and tearDown turns that flag on after each test.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheRulesTest {

	@After
	public void tearDown() {
		ImageDownloaderHelper.setNeedToReplaceUrl(true);
	}

	/** Caches a new bitmap, and lets go of it as its view would, so only the cache holds it. */
	private static void add(ImageMemoryCacherImpl cache, String uri) {
		// A 4×4 ARGB bitmap under the given uri; its pixels play no part in any check.
		SafeBitmap bitmap = new SafeBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), uri);
		cache.addSafeBitmapToCache(uri, bitmap);
		// Once this release runs the cache is the only holder, so the entry counts as releasable
		// for eviction.
		bitmap.release();
	}

	@Test
	public void memoryCacheEvictsTheLeastRecentlyUsedBitmapThatNobodyHolds() {
		// Capacity 2, as traced below: a and b are added, a is used, so the order is b then a;
		// adding c evicts b.
		ImageMemoryCacherImpl cache = new ImageMemoryCacherImpl(2);
		add(cache, "a");
		add(cache, "b");
		// a is used (and let go), so b is now the eldest
		cache.getSafeBitmapFromCache("a").release();
		add(cache, "c");
		assertNull(cache.getSafeBitmapFromCache("b"));

		// c is held by a view: the eldest releasable one (a) goes instead
		SafeBitmap held = cache.getSafeBitmapFromCache("c");
		cache.getSafeBitmapFromCache("a").release();
		// The order is now c (held) then a; adding d skips c and evicts a.
		add(cache, "d");
		assertNull(cache.getSafeBitmapFromCache("a"));
		assertNotNull(cache.getSafeBitmapFromCache("c"));
		// The held entry still has its bitmap, so keeping c in the cache also left its bitmap
		// intact.
		assertNotNull(held.getBitmap());
	}

	@Test
	public void diskCacheKeysAreThePathAndQueryOfTheUrlOrTheWholeLocalDescriptor() {
		PlatformUtils.setContext(RuntimeEnvironment.getApplication());
		ImageFileCacherImpl cacher = new ImageFileCacherImpl();
		// The same path and query under another scheme and host give one path, while a different
		// query value gives another.
		assertEquals(cacher.getFilePathFromUrl("http://a.example/img/1.jpg?type=s"),
				cacher.getFilePathFromUrl("https://b.example/img/1.jpg?type=s"));
		assertNotEquals(cacher.getFilePathFromUrl("http://a.example/img/1.jpg?type=s"),
				cacher.getFilePathFromUrl("http://a.example/img/1.jpg?type=l"));
		String local = "content://media/external/images/media/7~/.0~/.0~/.7~/.0.0~/./sdcard/a.jpg";
		// For a local descriptor the key is "cached" followed by String.hashCode of the whole
		// string, after passing through getHashCodeFromUrl and then getFileNameFromUrlHash.
		assertEquals("cached" + local.hashCode(), cacher.getFileNameFromUrlHash(cacher.getHashCodeFromUrl(local)));
	}

	@Test
	public void theSearchThumbnailHostsShareOneCacheKey() {
		// this app's start turns the folding off
		assertEquals("http://tc2.search.app.example/a.jpg", ImageDownloaderHelper.getKeyUrlFromUrl("http://tc2.search.app.example/a.jpg"));
		// Turns the mapping on for the checks below; the finally block puts it back to off, the
		// state the first assertion expected.
		ImageDownloaderHelper.setNeedToReplaceUrl(true);
		try {
			// Both tc2 and tc0 map to tc, and a host outside that family passes through unchanged.
			assertEquals("http://tc.search.app.example/a.jpg", ImageDownloaderHelper.getKeyUrlFromUrl("http://tc2.search.app.example/a.jpg"));
			assertEquals("http://tc.search.app.example/a.jpg", ImageDownloaderHelper.getKeyUrlFromUrl("http://tc0.search.app.example/a.jpg"));
			assertEquals("http://img.app.example/a.jpg", ImageDownloaderHelper.getKeyUrlFromUrl("http://img.app.example/a.jpg"));
		} finally {
			ImageDownloaderHelper.setNeedToReplaceUrl(false);
		}
	}
}
