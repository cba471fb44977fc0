/*
 * Caches bitmaps as raw ARGB_8888 pixel bytes with no header, so the dimensions given to setSize
 * are the only record of shape and must match on both write and read. The overrides turn off lazy
 * loading, the save thread, eviction, save and load, and the constructor clears the cleanup flag
 * inherited from the parent.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.quatenex.android.common.exception.AssertException;

public class RawImageFileCacherImpl extends ImageFileCacherImpl {

	/**
	 * volatile so a size set on one thread is visible to the thread doing the file I/O.
	 */
	volatile int width;
	volatile int height;
	
	static final int BUFSIZE = 1024*16;

	@Override
	void doLazyLoading() { } // UnsupportedOperation
	
	public RawImageFileCacherImpl() {
		super();
		setCleanUpFlag(false);
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	void startSaveThread() {
		
	}

	@Override
	protected void compress(Bitmap bitmap, FileOutputStream fos) throws IOException {
		AssertException.assertNotNull(bitmap);
		AssertException.assertTrue(bitmap.getWidth() == width);
		AssertException.assertTrue(bitmap.getHeight() == height);
		AssertException.assertTrue(Bitmap.Config.ARGB_8888.equals(bitmap.getConfig()));
		// Four bytes per pixel, e.g. a 100x50 bitmap writes 20,000 bytes.
		ByteBuffer bf = ByteBuffer.allocate(width * height * 4);
		bitmap.copyPixelsToBuffer(bf);
		fos.write(bf.array());
	}
	
	@Override
	void removeEldestEntry() {
		
	}

	@Override
	protected Bitmap decodeStream(FileInputStream s, CancelledAware owner) {
		StopWatch sw = new StopWatch();
		FileChannel fc = s.getChannel();
		ByteBuffer buf = null;
		try {
			int cacheFileLength = (int)fc.size();
			buf = ByteBuffer.allocate(cacheFileLength);
			fc.read(buf);			
		} catch (Exception e) {
			ImageLogger.error(e);
			// A failed read yields null; the channel is still closed in the finally block.
			return null;
		} finally {
			try {
				fc.close();
			} catch (IOException e) {
				ImageLogger.error(e);
			}
		}
		((Buffer) buf).rewind();
		// The pixel copy relies on the rewind above; without it the buffer position would sit at
		// the end of the data just read.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buf);
		if (ImageLogger.canInfo()) {
			ImageLogger.info(String.format("[%d ms], RawImageFileCacherImpl.decodeStream (%dx%d, %s)", sw.stop().getElapsedTimeMillis(), width, height, ImageUtils.getBitmapToString(bitmap)));
		}
		
		return bitmap;
	}

	@Override
	public void save() {
		// no operation 
	}

	@Override
	public void load() {
		// no operation 
	}
}
