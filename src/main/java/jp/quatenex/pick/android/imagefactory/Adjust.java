/*
 * Holds the image library's tuning values as static constants: thread counts, queue and chunk
 * sizes, idle intervals, managed and cached bitmap counts, file cache sizes, deletion limits,
 * timeouts and cache folder names. Many values branch on DeviceUtils.isHoneycombOrHigher() or
 * isGingerbreadOrHigher(). These checks run once when the class loads, so each chosen branch stays
 * fixed for the process. Only the two AtomicBoolean flags can change afterwards.
 */
package jp.quatenex.pick.android.imagefactory;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.util.DeviceUtils;

public class Adjust {
    @SuppressWarnings("unused")
    public static final String TAG = "Configuration";
    @SuppressWarnings("unused")
    public static final boolean DEBUG = AppConfig.isDebug();

    // Runtime manageable values
    public static volatile AtomicBoolean DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD = new AtomicBoolean(false);
    public static volatile AtomicBoolean ENABLE_IDLE_TASK = new AtomicBoolean(true);

    // Internal values
    public static final boolean BITMAP_LIFECYCLE_EARLY = false;

    // Adjustable values
    public static final int FOREGROUND_DOWNLOAD_THREAD_COUNT = DeviceUtils.isHoneycombOrHigher() ? 6 : 4;
    public static final int FOREGROUND_DOWNLOAD_QUEUE_SIZE = 60;
    public static final int BITMAP_LOAD_THREAD_COUNT = 1;
    public static final int BITMAP_LOAD_QUEUE_SIZE = 60;

    public static final int BACKGROUND_DOWNLOAD_THREAD_COUNT = 1;
    public static final int BACKGROUND_DOWNLOAD_QUEUE_SIZE = 120;

    public static final int BITMAP_ACKNOWLEDGE_WINDUP_COUNT = DeviceUtils.isHoneycombOrHigher() ? 2 : 1;
    public static final int BITMAP_ACKNOWLEDGE_INTERVAL = DeviceUtils.isHoneycombOrHigher() ? 100 : 200;

    public static final boolean USE_HTTP_URL_CONNECTION = DeviceUtils.isGingerbreadOrHigher();

    /**
     * Below Honeycomb all four chunk sizes here are 0. Otherwise they are 120, 120, 60 and 120,
     * since the max of BITMAP_LOAD_QUEUE_SIZE 60 and BACKGROUND_DOWNLOAD_QUEUE_SIZE 120 is 120.
     */
    public static final int JOB_CHUNK_SIZE = DeviceUtils.isHoneycombOrHigher() ? 120 : 0;
    public static final int SUB_ENQUEUE_CHUNK_SIZE = DeviceUtils.isHoneycombOrHigher() ? Math.max(BITMAP_LOAD_QUEUE_SIZE, BACKGROUND_DOWNLOAD_QUEUE_SIZE) : 0;
    public static final int BITMAPLOADRESULT_CHUNK_SIZE = DeviceUtils.isHoneycombOrHigher() ? BITMAP_LOAD_QUEUE_SIZE : 0;
    public static final int DOWNLOAD_CHUNK_SIZE = DeviceUtils.isHoneycombOrHigher() ? Math.max(BITMAP_LOAD_QUEUE_SIZE, BACKGROUND_DOWNLOAD_QUEUE_SIZE) : 0;

    public static final int CHUNK_FACTOR_DIVIDER = 3;

    public static final long CHECK_ADAPTERVIEW_DELAY = 0;
    public static final int MANAGED_ADAPTERVIEW_CHILD_COUNT = 60;

    public static final long TASK_IDLE_CALLBACK_INTERVAL = 1000;

    /**
     * The products are 300000 here and 780000 on the next line.
     */
    public static final long SAVE_OBJECT_IDLE_INTERVAL = 1000 * 60 * 5;
    public static final long FILE_CLEANING_IDLE_INTERVAL = 1000 * 60 * 13;

    public static final int MANAGED_BITMAP_COUNT_SMALL = DeviceUtils.isHoneycombOrHigher() ? 55 : 45;
    public static final int MANAGED_BITMAP_COUNT_BIG = DeviceUtils.isHoneycombOrHigher() ? 5 : 4;

    public static final int MEM_CACHE_BITMAP_COUNT_SMALL = DeviceUtils.isHoneycombOrHigher() ? 12 : 6;
    public static final int MEM_CACHE_BITMAP_COUNT_BIG = DeviceUtils.isHoneycombOrHigher() ? 3 : 1;

    /**
     * Sizes are written as 1024 * 1024 * n, giving 1, 2, 3 and 10 MiB, from 1048576 up to
     * 10485760.
     */
    public static final long FILE_CACHE_SIZE_INTERNAL_SMALL = 1024 * 1024 * 1;
    public static final long FILE_CACHE_SIZE_INTERNAL_BIG = 1024 * 1024 * 2;
    public static final long FILE_CACHE_SIZE_EXTERNAL_SMALL = 1024 * 1024 * 3;
    public static final long FILE_CACHE_SIZE_EXTERNAL_BIG = 1024 * 1024 * 10;

    public static final int TRY_WAIT_PER_DELETE_TIME = 100;
    public static final int TRY_WAIT_PER_DELETE_COUNT = 10;
    public static final int MAX_DELETE_COUNT_PER_RUN = 600;

    public static final int MAX_SIZE_DECODE_BITMAP = 1280;

    /**
     * All four timeouts equal 20000, so the small and big values are currently the same.
     */
    public static final int CONNECTION_TIMEOUT_SMALL = 1000 * 20;
    public static final int READ_TIMEOUT_SMALL = 1000 * 20;
    public static final int CONNECTION_TIMEOUT_BIG = 1000 * 20;
    public static final int READ_TIMEOUT_BIG = 1000 * 20;

    public static final int REDIRECT_URL_TRY_COUNT = 3;

    public static final String CACHE_FOLDER = ".cache";
    public static final String SMALL_FOLDER = ".small";
    public static final String BIG_FOLDER = ".big";

    /**
     * Lists the colon, both slashes, the double quote, ? and *, the angle brackets, the pipe, the
     * backtick and several control characters including NUL.
     */
    public static final char[] INVALID_FOLDER_CHAR = {':', '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"'};
}
