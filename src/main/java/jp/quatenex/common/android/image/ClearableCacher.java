package jp.quatenex.common.android.image;

/**
 * 캐쉬 객체 내에 데이터를 clear 한다.
 */
public interface ClearableCacher {
	/**
	 * The flag chooses whether cached files on disk are deleted too.
	 */
	void clearCache(boolean deleteFileCache);
}
