package jp.quatenex.pick.android.imagefactory;

import android.app.Activity;
import android.widget.ImageView;

import jp.quatenex.pick.android.imagefactory.OnFactoryListener.SimpleOnImageLoadListener;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener.SimpleOnTaskRunListener;
import jp.quatenex.pick.android.imagefactory.annotation.CallAtInvisible;
import jp.quatenex.pick.android.imagefactory.annotation.RunOnUiThread;
import jp.quatenex.pick.android.imagefactory.provider.ImageLoader.OPERATION;
import jp.quatenex.pick.android.imagefactory.provider.ImageProvider;
import jp.quatenex.pick.android.imagefactory.provider.ImageProvider.DOWNLOADER;
import jp.quatenex.pick.android.imagefactory.provider.TaskManager;

public class ImageFactory {
    /**
     * Taken once when the class loads; every method below forwards to this single provider.
     */
    private static ImageProvider imageProvider = ImageProvider.getInstance();

    /**
     * 라이브러리의 플랫폼과 영속적인 레이어들을 초기화합니다.
     */
    @RunOnUiThread
    public static void initialize(String userAgent) {
        // Must run on the UI thread before any load call, and again after finish() before the
        // factory is reused.
        imageProvider.initializeInMainThread(userAgent);
    }

    /**
     * 모든 플랫폼과 레이어들을 파괴합니다. <br>
     * 초기화된 레이어들과 추가되어있던 정보들이 모두 사라집니다. <br>
     * 다시 사용하려면 initialize()를 다시 호출해야합니다.
     */
    public static void finish() {
        imageProvider.finish();
    }

    /**
     * 작은 사이즈의 메모리 캐시를 사용하는 레이어로 Bitmap을 로드시킵니다.
     */
    @RunOnUiThread
    public static void loadImageSmall(int operGroupId, String url, ImageView iv, SimpleOnImageLoadListener onImageLoadListener) {
        // The Small and Big variants differ only in the DOWNLOADER layer, so an image must be
        // released through the same layer it was loaded with.
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_SMALL, OPERATION.BITMAPLOAD, operGroupId, url, iv, onImageLoadListener);
    }

    /**
     * 큰 사이즈의 메모리 캐시를 사용하는 레이어로 Bitmap을 로드시킵니다.
     */
    @RunOnUiThread
    public static void loadImageBig(int operGroupId, String url, ImageView iv, SimpleOnImageLoadListener onImageLoadListener) {
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_BIG, OPERATION.BITMAPLOAD, operGroupId, url, iv, onImageLoadListener);
    }

    @RunOnUiThread
    public static void loadResourceSmall(int resId, ImageView iv) {
        // Loads a local resource id through the small layer rather than downloading a url.
        imageProvider.loadResource(DOWNLOADER.EXTERNAL_SMALL, resId, iv);
    }

    @RunOnUiThread
    public static void loadResourceBig(int resId, ImageView iv) {
        imageProvider.loadResource(DOWNLOADER.EXTERNAL_BIG, resId, iv);
    }

    /**
     * 작은 사이즈의 메모리 캐시를 사용하는 레이어로 다운로드만 진행합니다.
     * 
     * @param url
     *            다운받을 url
     */
    public static void downloadSmall(int operGroupId, String url, SimpleOnImageLoadListener onImageLoadListener) {
        // Passes a null ImageView because only the download is requested; the listener callbacks
        // receive that null.
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_SMALL, OPERATION.DOWNLOAD, operGroupId, url, null, onImageLoadListener);
    }

    /**
     * 큰 사이즈의 메모리 캐시를 사용하는 레이어로 다운로드만 진행합니다.
     * 
     * @param url
     *            다운받을 url
     */
    public static void downloadBig(int operGroupId, String url, SimpleOnImageLoadListener onImageLoadListener) {
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_BIG, OPERATION.DOWNLOAD, operGroupId, url, null, onImageLoadListener);
    }

    /**
     * 해당 그룹의 포그라운드 다운로드 작업을 제거합니다.
     */
    public static void discardDownload(int operGroupId) {
        // Only foreground downloads of this group are dropped; BG_DOWNLOAD work for the group
        // stays until discardBackgroundDownload() is called.
        imageProvider.discardForegroundDownload(operGroupId);
    }

    /**
     * 작은 사이즈의 메모리 캐시를 사용하는 레이어로 백그라운드 다운로드만 진행합니다.
     * 
     * @param url
     *            백그라운드로 다운받을 url
     */
    public static void backgourndDownloadSmall(int operGroupId, String url, SimpleOnImageLoadListener onImageLoadListener) {
        // Queued as BG_DOWNLOAD, which goes to the background download queue and is not cleared by
        // discardDownload().
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_SMALL, OPERATION.BG_DOWNLOAD, operGroupId, url, null, onImageLoadListener);
    }

    /**
     * 큰 사이즈의 메모리 캐시를 사용하는 레이어로 백그라운드 다운로드만 진행합니다.
     * 
     * @param url
     *            백그라운드로 다운받을 url
     */
    public static void backgroundDownloadBig(int operGroupId, String url, SimpleOnImageLoadListener onImageLoadListener) {
        imageProvider.loadImage(DOWNLOADER.EXTERNAL_BIG, OPERATION.BG_DOWNLOAD, operGroupId, url, null, onImageLoadListener);
    }

    /**
     * 해당 그룹의 백그라운드 다운로드 작업을 제거합니다.
     */
    public static void discardBackgroundDownload(int operGroupId) {
        imageProvider.discardBackgroundDownload(operGroupId);
    }

    /**
     * loadImageSmall()를 통해 로드된 ImageView의 이미지 관련 리소스들을 해제합니다.
     */
    public static void releaseSmall(ImageView iv) {
        // Pair this with loadImageSmall() or loadResourceSmall(), because release goes through the
        // EXTERNAL_SMALL layer.
        imageProvider.release(DOWNLOADER.EXTERNAL_SMALL, iv);
    }

    /**
     * loadImageBig()를 통해 로드된 ImageView의 이미지 관련 리소스들을 해제합니다.
     */
    public static void releaseBig(ImageView iv) {
        imageProvider.release(DOWNLOADER.EXTERNAL_BIG, iv);
    }

    /**
     * 작업 그룹중 groupCode에 해당하는 작업들을 일괄 해제합니다.
     */
    @CallAtInvisible
    @RunOnUiThread
    public static void release(int groupCode) {
        // Releases every operation that was started with this operGroupId.
        imageProvider.release(groupCode);
    }

    /**
     * 해당 Activity에 대한 작업들을 해제합니다.
     */
    @CallAtInvisible
    @RunOnUiThread
    public static void release(Activity activity) {
        imageProvider.release(activity);
    }

    /**
     * 해당 ImageView에 이미지가 할당되어있는지 반환합니다.
     */
    public static boolean hasAttachedBitmap(ImageView iv) {
        return ImageProvider.hasAttachedBitmap(iv);
    }

    /**
     * TaskManager에 작업 실행 리스너를 등록합니다.
     */
    public static void addOnVisibleTaskListener(SimpleOnTaskRunListener newListener) {
        // Registers the listener on TaskManager itself, so it stays there until
        // removeOnVisibleTaskListener() is called.
        TaskManager.addOnTaskListener(newListener);
    }

    public static void removeOnVisibleTaskListener(SimpleOnTaskRunListener rmListener) {
        TaskManager.removeOnTaskListener(rmListener);
    }

    public static String getDownloadedPathSmall(String url) {
        // Returns the cached file path from the small layer's file cache for this url.
        return imageProvider.getDownloadedPath(DOWNLOADER.EXTERNAL_SMALL, url);
    }

    public static String getDownloadedPathBig(String url) {
        return imageProvider.getDownloadedPath(DOWNLOADER.EXTERNAL_BIG, url);
    }

    public static long squeezeFileCacheSpaceSmall(final DOWNLOADER downloaderType, long desireSize) {
        // Always squeezes the EXTERNAL_SMALL layer, whatever downloaderType is passed in.
        return imageProvider.squeezeCacheSpace(DOWNLOADER.EXTERNAL_SMALL, desireSize);
    }

    public static long squeezeFileCacheSpaceBig(final DOWNLOADER downloaderType, long desireSize) {
        // Always squeezes the EXTERNAL_BIG layer, whatever downloaderType is passed in.
        return imageProvider.squeezeCacheSpace(DOWNLOADER.EXTERNAL_BIG, desireSize);
    }

    public static String getCacheDirSmall() {
        return imageProvider.getCacheDir(DOWNLOADER.EXTERNAL_SMALL);
    }

    public static String getCacheDirBig() {
        return imageProvider.getCacheDir(DOWNLOADER.EXTERNAL_BIG);
    }
}
