/*
 * String keys for camera image beans, names of image cache directories, and slot indexes for file
 * cachers, all kept as static constants.
 */
package jp.quatenex.pick.android;

public class CameraBeanConst {

    // Bean names
    public static final String IMAGE_DOWNLOADER_LISTENER = "cameraImageDownloaderListener";
    
    public static final String STAMP_ORIG_IMAGE_DOWNLOADER_LISTENER = "stampOrigImageDownloaderListener";
    
    /**
     * Memory cachers come in big and small variants, each under its own key.
     */
    public static final String BIG_IMAGE_MEMORY_CACHER        = "bigImageMemoryCacher";
    public static final String SMALL_IMAGE_MEMORY_CACHER      = "smallImageMemoryCacher";
    public static final String GENERIC_RESOURCE_IMAGE_FILE_CACHER = "genericResourceImageFileCacher";
    /**
     * File cachers are split into generic-resource and no-resource kinds, matching the directory
     * names below.
     */
    public static final String NO_RESOURCE_IMAGE_FILE_CACHER  = "noResourceImageFileCacher";

    public static final String NO_RESOURCE_SMALL_IMAGE_DOWNLOADER  = "noResourceSmallImageDownloader";
    public static final String NO_RESOURCE_BIG_IMAGE_DOWNLOADER  = "noResourceBigImageDownloader";

    // Image Cache Dir
    public static final String STAMP_DIR = "stamp";
    public static final String GENERIC_RESOURCE_DIR = "resource";
    public static final String NO_RESOURCE_DIR = "no_resource";

    // Image File Cacher Size Index
    public static final int STAMP_IMAGE_FILE_CACHER_IDX = 0;
    /**
     * Both indexes are below FILE_CACHER_SIZE_FOR_BG_DOWNLOAD, 3, so each fits an array of that
     * length.
     */
    public static final int NO_RESOURCE_IMAGE_FILE_CACHER_IDX = 2;

    public static final int FILE_CACHER_SIZE_FOR_BG_DOWNLOAD = 3;
    
}
