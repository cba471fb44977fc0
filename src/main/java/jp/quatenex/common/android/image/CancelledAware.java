package jp.quatenex.common.android.image;

/**
 * 
 * 네트워크 접속이 종료될 경우의 판단 기준으로써,
 * 백그라운드 다운로드 작업을 호출하였을 때 부여된 것이므로,
 * 따로 취소하는 인터페이스 작업은 없다.
 */
public interface CancelledAware {
	/**
	 * Polled by streams and tasks; returning true means stop the work in progress.
	 */
	boolean cancelled();
}
