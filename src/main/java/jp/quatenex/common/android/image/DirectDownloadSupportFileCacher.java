package jp.quatenex.common.android.image;

/**
 * Defines interface of final image cacher which should be the last with an ability of downloading itself
 */
public interface DirectDownloadSupportFileCacher {

	/**
	 * 이미지 url에 대응하는 캐시 파일 경로를 돌려준다.
	 * @param imageUrl
	 * @return
	 */
	String getFilePathFromUrl(String imageUrl);
	
	
	String getCacheDir();
	
	boolean checkCacheDir();
	
	/**
	 * Checks whether the image for this URL is already stored as a file in the cache.
	 */
	boolean existsAsFile(String imageUrl);
	
	/**
	 * 전달된 이미지를 삭제해버린다. 파일이 없을 수도 있음 -_- 
	 * @param imageUrl
	 */
	void remove(String imageUrl);

	/**
	 * Called before queuing so the URL is registered with the cacher ahead of the download.
	 */
	void reserveCachedFileMap(String imageUrl);
	
	void addCachedFileSet(String imageUrl);
}
