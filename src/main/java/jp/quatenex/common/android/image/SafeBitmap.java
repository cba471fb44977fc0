/*
 * Wraps a Bitmap with a reference count so that several holders can share it and it is recycled
 * only when the last of them releases it. A wrapper built around a live bitmap starts at count 1.
 * increase adds a holder, and release removes one, recycling and dropping the bitmap once the
 * count reaches 0 or below. In debug builds each wrapper that holds a live bitmap is also kept in
 * a static map until it is released or cleared, so getRemainedInMemoryStr can list bitmaps that
 * have not been released.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.commons.AppConfig;

public class SafeBitmap
{
    private Bitmap bitmap;

    /**
     * Number of holders; it starts at 1 for a live bitmap passed to the constructor and can reach
     * 0 or below through release.
     */
    private volatile int referenceCount = 0;

    public final String uri;

    /**
     * Filled only when AppConfig.isDebug() is true; only its keys are read, so the map serves as a
     * concurrent set.
     */
    static ConcurrentHashMap<SafeBitmap, Boolean> remainedInMemory = new ConcurrentHashMap<SafeBitmap, Boolean>();
    
    public SafeBitmap() 
    {
        this(null);
    }
    
    public SafeBitmap(String uri)
    {
        this(null,  uri);
    }

    public SafeBitmap(Bitmap bitmap, String uri)
    {
        this.bitmap = bitmap;
        this.uri = uri;
        // A null or already recycled bitmap leaves the count at 0 and the wrapper untracked, and a
        // later release on it still returns true.
        if (bitmap != null && !bitmap.isRecycled()) {
            increase();
            addRemainedInMemorySet(this);
            MemoryProfileHelper.debugNativeHeapMemoryInfo(String.format("* bitmap.created (%s) *", uri));
        }
    }

    /**
     * 비트맵을 복사한 새로운 SafeBitmap을 만든다.
     * @param uri
     */
    public SafeBitmap copy(String uri)
    {
        SafeBitmap newBitmap = null;
        Bitmap oldBitmap = getBitmap();
        if (oldBitmap == null) {
            ImageLogger.warn("copy empty bitmap");
            newBitmap = new SafeBitmap(uri);
        } else {
            Bitmap.Config config = oldBitmap.getConfig();
            // getConfig can return null for some bitmaps, so falling back to ARGB_8888 ensures
            // that copy always receives a config.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            // The copy is mutable and independent, and its new wrapper starts its own count at 1,
            // so releasing one wrapper leaves the other untouched.
            Bitmap bitmap = oldBitmap.copy(config, true);
            newBitmap = new SafeBitmap(bitmap, uri);
        }
        return newBitmap;
    }

    public int getWidth()
    {
        Bitmap bitmap = getBitmap();
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight()
    {
        Bitmap bitmap = getBitmap();
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{").append(toBitmapString()).append(", uri:'").append(uri).append("'")
                .append(", rc:").append(referenceCount).append("}");
        return sb.toString();
    }

    public synchronized String toBitmapString()
    {
        // The size is printed height first; for example, a bitmap 100 wide and 50 high shows as
        // "50x100".
        return bitmap == null ? "" : bitmap.isRecycled() ? "* recycled *" : "size : '" + bitmap.getHeight()
                + "x" + bitmap.getWidth() + "'";
    }

    public synchronized Bitmap getBitmap()
    {
        // A recycled bitmap is reported as null, so callers get null instead of an unusable
        // bitmap.
        if (bitmap != null && bitmap.isRecycled() == false) {
            return bitmap;
        }
        return null;
    }

    public synchronized void increase()
    {
        referenceCount++;
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("** increase bitmap (%s, %d) **", uri, referenceCount));
        }
    }

    /**
     * 비트맵을 해제하는 함수.
     * 
     * <ul>
     * <li>null 인 경우 무조건 true</li>
     * <li>reference count가 0보다 작아지는 경우 - 에러이나 일단 true</li>
     * </ul>
     */
    public synchronized boolean release()
    {
        if (bitmap == null) {
            return true;
        }
        referenceCount--;
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("** release bitmap (%s, %d) **", uri, referenceCount));
        }

        // Example: a wrapper with count 2 needs two calls; the first returns false at count 1, and
        // the second recycles at 0 and returns true.
        if (referenceCount <= 0) {
            if (bitmap != null && bitmap.isRecycled() == false) {
                bitmap.recycle();
                removeRemainedInMemorySet(this);
                if (ImageLogger.canDebug()) {
                    MemoryProfileHelper.debugNativeHeapMemoryInfo(String.format("* bitmap.recycled (%s) *", uri));
                }
            } else {
                removeRemainedInMemorySet(this);
            }
            bitmap = null;
            return true;
        }
        
        return false;
    }

    /**
     * bitmap 객체의 레퍼런스를 null 상태로 만든다. 그리고 카운트를 0으로 재설정함.
     */
    public synchronized void clear()
    {
        // Unlike release, this does not recycle the bitmap; it only drops this wrapper's reference
        // and count.
        bitmap = null;
        referenceCount = 0;
        removeRemainedInMemorySet(this);
    }

    /**
     * bitmap 객체를 완전히 해제한다. 
     * @see SafeBitmap#release()
     */
    public synchronized void forceToRelease()
    {
        boolean released = false;
        do {
            // The loop ends because each call lowers the count, and release returns true once the
            // count reaches 0 or the bitmap is null; for example, a count of 3 takes three calls.
            released = release();
        } while (released == false);
    }

    /**
     * 해제할 수 없으면 해제하지 않고 false, 해제할 수 있으면 해제하고 나서 true
     */
    public synchronized boolean releaseIfReleasable()
    {
        if (bitmap != null) {
            // With a count of 1 or less, release brings the count to 0 or below, so the bitmap is
            // recycled and true is returned.
            if (referenceCount > 1) {
                if (ImageLogger.canDebug()) {
                    ImageLogger.debug("* can not release : " + this);
                }
            } else {
                return release();
            }
            return false;
        }
        return true;
    }

    public static String getRemainedInMemoryStr()
    {
        // Tracking happens only in debug builds, so outside them this returns an empty string.
        if (AppConfig.isDebug() == false) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("bitmap (not released) size  = %d, ", remainedInMemory.size()));
        sb.append("contents = [");
        for (SafeBitmap safeBitmap : remainedInMemory.keySet()) {
            sb.append(safeBitmap + ", ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * This empties the tracking map only; no bitmap is released or recycled.
     */
    public static void clearSafeBitmapSet()
    {
        remainedInMemory.clear();
    }

    static void removeRemainedInMemorySet(SafeBitmap safeBitmap)
    {
        if (AppConfig.isDebug()) {
            if (ImageLogger.canDebug()) {
                ImageLogger.debug("removeRemainedInMemorySet : " + safeBitmap.toString());
            }
            remainedInMemory.remove(safeBitmap);
        }
    }

    static void addRemainedInMemorySet(SafeBitmap safeBitmap)
    {
        if (AppConfig.isDebug()) {
            if (ImageLogger.canDebug()) {
                ImageLogger.debug("addRemainedInMemorySet : " + safeBitmap.toString());
            }
            remainedInMemory.put(safeBitmap, true);
        }
    }

    /**
     * Returns null for a null wrapper; otherwise it returns the wrapper's bitmap as getBitmap
     * reports it.
     */
    public static Bitmap getBitmapSafely(SafeBitmap safeBitmap)
    {
        if (safeBitmap == null) {
            return null;
        }
        Bitmap bitmap = safeBitmap.getBitmap();
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

}
