package jp.quatenex.common.android.image;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * Expected call order is setThreadSize, start, then reserve calls. stop ends the threads, and
 * after stop, start must be called again.
 */
public interface BackgroundImageDownloader {

	/**
	 * TaskList의 Thread 개수를 다시 설정한다. (start 호출 전에 설정해야 -_-);
	 * @param size
	 */
	void setThreadSize(int size);
		
	/**
	 * 예약리스트에 추가하고 다운로드 작업을 수행한다.
	 */
	void reserveDownload(String reserveFilePath);
	
	
	/**
	 * cacherIdx selects the file cacher in the implementation's cacher array and must be within
	 * its bounds.
	 */
	void reserveDownload(String reserveFilePath, int cacherIdx);
	
		void reserveDownload(String reserveFilePath, int cacherIdx, AdditionalOption optionx);
	
	/**
	 * 지금까지 예약하고 수행한 리스트를 모두 삭제한다.
	 */
	void clearReservation();
	

	/**
	 * Thread 작업을 시작한다.
	 */
	void start();

	/**
	 * 지금까지 예약된 작업이 모두 완료될때까지 기다린다.
	 */
	void waitUntilCompleted();
	
	/**
	 * 지금 하던놈들 끝나면 그냥 쉰다.
	 */
	void hold();
		
	/**
	 * 기존의 예약건들을 모두 지우고, 모든 Thread를 종료시킨다.
	 */
	void stop();
	
	/**
	 * Stop이 호출되어 모든 Thread가 종료될때까지 기다린다.
	 */
	void waitUntilTerminated();
	
	/**
	 * 지금 쉬고 있을 경우 주어진 예약을 다시 시작한다. hold 대신 stop을 불렀을 경우 start 부터 시작 -_- 
	 */
	void resume();

	void setOnDownloadExceptionListener(OnDownloadExceptionListener listener);
}
