/*
 * Stores an ARGB_8888 bitmap as a file that holds an 8-byte header and then the raw pixel bytes,
 * and reads such a file back into a bitmap. The header is the width and then the height, each
 * written as a big-endian int. saveBitmap builds the header with RawImageHeader.copyToBuffer and
 * writes it and the pixels to a temporary file, which is then renamed to the target path.
 * loadBitmap reads the header with getRawImageHeaderFromInputStream and passes the same open
 * stream, now positioned just after the header, to decodeStream, which fills a new bitmap.
 * loadBitmapSafely wraps loadBitmap and turns any exception or out-of-memory error into null.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.quatenex.android.common.exception.AssertException;

/**
 * 비트맵을 헤더(width, height)와 ARGB_8888 픽셀 데이터로 이루어진 raw 이미지 파일로 저장하고 읽는 클래스.
 */
public class RawImageUtils
{

    /**
     * The header is two ints, so HEADER_SIZE is 8; for example, a 100x50 image is written as the
     * ints 100 and 50.
     */
    static class RawImageHeader
    {
        static final int HEADER_SIZE = 8;

        public int width;

        public int height;

        public RawImageHeader(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static RawImageHeader getRawImageHeaderFromInputStream(FileInputStream fis) throws IOException {
            ByteBuffer bf = ByteBuffer.allocate(HEADER_SIZE);
            RawImageHeader res = null;
            // If one read returns fewer than 8 bytes, including -1 at end of file, the result is
            // null rather than a header, so loadBitmap returns null for a truncated file.
            if (fis.read(bf.array()) != HEADER_SIZE) {
                res = null;
            } else {
                // ByteBuffer reads big-endian by default, which matches the order in which
                // copyToBuffer writes with putInt.
                int width = bf.getInt();
                int height = bf.getInt();
                res = new RawImageHeader(width, height);
                ImageLogger.debug("getRawImageHeaderFromInputStream : " + res);
            }
            return res;
        }

        public ByteBuffer copyToBuffer() {
            ImageLogger.debug("copyToBuffer : " + this);
            ByteBuffer bf = ByteBuffer.allocate(HEADER_SIZE);
            bf.putInt(width);
            bf.putInt(height);
            // The returned buffer's position is at its end, but callers use array(), which holds
            // all 8 bytes whatever the position.
            return bf;
        }

        @Override
        public String toString() {
            return width + "x " + height;
        }
    }

    public static boolean saveBitmap(final String filePath, Bitmap bitmap)
    {
        // The buffer size below assumes 4 bytes per pixel, which holds only for ARGB_8888.
        AssertException.assertTrue(Bitmap.Config.ARGB_8888.equals(bitmap.getConfig()));

        StopWatch watch = new StopWatch();
        // Writing to a ".tmp" sibling and renaming it afterwards keeps a reader of filePath from
        // seeing a partly written file.
        File file = new File(filePath + ".tmp");

        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                // For a 100x50 bitmap this is 100*50*4 = 20000 bytes, so with the header the file
                // ends up 20008 bytes long.
                ByteBuffer bf = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                bitmap.copyPixelsToBuffer(bf);
                fos.write(new RawImageHeader(bitmap.getWidth(), bitmap.getHeight()).copyToBuffer().array());
                fos.write(bf.array());
                fos.flush();
            } catch (Exception e) {
                ImageLogger.warn("failed to save file cache", e);
                // Returning here still runs the finally block, so the stream is closed and the
                // temporary file is left without being renamed.
                return false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        File destFile = new File(filePath);
        file.renameTo(destFile);

        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], RawImageUtil.saveBitmap(%s)",
                    watch.stop().getElapsedTimeMillis(), filePath));
        }
        return true;
    }

    static Bitmap decodeStream(FileInputStream fis, int width, int height) {
        Bitmap bitmap;
        // The channel shares its position with the stream, so reading starts just after the header
        // that loadBitmap has already consumed.
        FileChannel fc = fis.getChannel();
        ByteBuffer buf;
        try {
            // The buffer is sized to the whole file, header included, so it is at least as large
            // as the pixel data that follows the header.
            buf = ByteBuffer.allocate((int) fc.size());
            fc.read(buf);
        } catch (Exception e) {
            ImageLogger.error(e);
            return null;
        } finally {
            try {
                // Closing the channel also closes the stream it came from.
                fc.close();
            } catch (IOException e) {
                ImageLogger.error(e);
            }
        }
        // rewind sets the position back to 0 so that copyPixelsFromBuffer reads the pixels from
        // the start of the buffer.
        buf.rewind();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        return bitmap;
    }

    public static Bitmap loadBitmapSafely(final String filePath)
    {
        try {
            // Catching OutOfMemoryError means a failed allocation of a large pixel buffer or
            // bitmap ends as null instead of propagating to the caller.
            return loadBitmap(filePath);
        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
        } catch (Exception e) {
            ImageLogger.warn(e);
        }
        return null;
    }

    /**
     * Returns null for a short header or for a read failure inside decodeStream; failing to open
     * or close the file throws.
     */
    public static Bitmap loadBitmap(final String filePath) throws Exception
    {
        StopWatch watch = new StopWatch();
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            final RawImageHeader header = RawImageHeader.getRawImageHeaderFromInputStream(fis);
            if (header == null) {
                return null;
            }
            bitmap = decodeStream(fis, header.width, header.height);
            if (ImageLogger.canInfo()) {
                ImageLogger.info(String.format("[%d ms], RawImageUtil.loadBitmap", watch.stop()
                        .getElapsedTimeMillis()));
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return bitmap;
    }

}
