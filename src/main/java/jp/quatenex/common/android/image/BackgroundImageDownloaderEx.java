package jp.quatenex.common.android.image;

/**
 * 
 * 다수의 Q를 관리할수 있는 형태로 구성된 백그라운드 이미지 다운로더
 */
public interface BackgroundImageDownloaderEx extends BackgroundImageDownloader {

	/**
	 * 예약리스트에 추가하고 다운로드 작업을 수행한다.
	 */
	void reserveDownload(String reserveFilePath, int cacherIdx, int queueIdx, boolean reserveFileCache, boolean reload);
	
	
	/**
	 * 주어진 큐에 예약된 리스트를 모두 삭제한다.
	 */
	void clearReservation(int queueIdx);

}
