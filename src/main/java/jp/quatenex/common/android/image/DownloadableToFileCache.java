package jp.quatenex.common.android.image;

import java.io.FileNotFoundException;

/**
 * 주어진 url 이미지를 로컬에 캐싱하는 기능만을 제공하는 객체 생성으로 만들었다.
 */
public interface DownloadableToFileCache {
	
	
	/**
	 * Performs a single download into the file cache.
	 */
	boolean execute() throws FileNotFoundException;

}
