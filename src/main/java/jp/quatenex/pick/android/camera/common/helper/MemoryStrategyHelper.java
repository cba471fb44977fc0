/*
 * Decides whether a stamp bitmap should be downsampled: only when the memory strategy is not
 * LARGE_MEMORY, and, in the sized overloads, when its area reaches 640 by 480; AUTO downloads are
 * never sampled.
 */
package jp.quatenex.pick.android.camera.common.helper;

import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;

public class MemoryStrategyHelper {
    static final int AREA_THRESHOLD_AT_LOW_MEMORY = 640 * 480;
    public static final int SAMPLE_VALUE = 2;
    public static final float SCALE_FACTOR_WHEN_SAMPLING = 2.0f;


    public static boolean needToSampleStamp() {
        return !MemoryStrategy.strategy.equals(MemoryStrategy.LARGE_MEMORY);
    }

    public static boolean needToSampleStamp(int width, int height) {
        // 640 x 480 = 307200 equals the threshold and is sampled; 639 x 480 is not.
        return needToSampleStamp() && (width * height) >= (AREA_THRESHOLD_AT_LOW_MEMORY ) ;
    }

    public static boolean needToSampleStamp(DownloadType downloadType, int width, int height) {

        if (DownloadType.AUTO.equals(downloadType)) {
            return false;
        } else {
            return needToSampleStamp(width, height);
        }


    }
}
