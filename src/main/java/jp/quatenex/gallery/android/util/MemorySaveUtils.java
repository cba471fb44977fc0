/*
 * Answers device-capacity questions for the gallery. The memory checks read
 * GalleryConstFields.memSize, which must already be set before they are called. The heap check
 * also reads the app's manifest flags, and the density check reads the display metrics.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import jp.quatenex.gallery.android.GalleryConstFields;

public class MemorySaveUtils {
    
    
    /**
     * Returns true when the device memory size is TINY, SMALL or MEDIUM.
     */
    public static boolean isNeedMemorySave() {
        boolean needMemorySave = false;
        
        // A switch on a null enum throws NullPointerException, so memSize must be set first.
        switch (GalleryConstFields.memSize) {
        case TINY:
        case SMALL:
        case MEDIUM:
            needMemorySave = true;
            break;
        default:
            break;
        }
        
        return needMemorySave;
    }
    

    public static boolean isLargeHeap(Context context) {
        boolean isLargeHeap = false;
        
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, the method reports false rather than
            // throwing.
            return isLargeHeap;
        }
        
        boolean isRealLargeHeapMemory = GalleryConstFields.memSize == GalleryConstFields.MemorySize.LARGEHEAP_SMALL;
        
        // Both conditions must hold: the manifest must request largeHeap, and memSize must be
        // LARGEHEAP_SMALL. The flag alone returns false.
        if ((ai.flags & ApplicationInfo.FLAG_LARGE_HEAP) == ApplicationInfo.FLAG_LARGE_HEAP && isRealLargeHeapMemory) {
            isLargeHeap = true;
        }
        
        return isLargeHeap;
    }
    
    public static boolean isXXHDPI(Context context) {
        boolean isXXHDPI = false;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // The comparison uses >=, so densities above xxhdpi, such as 640 dpi, also count.
        if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            isXXHDPI = true;
        }
        
        return isXXHDPI;
    }
}
