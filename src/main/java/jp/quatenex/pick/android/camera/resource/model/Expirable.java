package jp.quatenex.pick.android.camera.resource.model;

public interface Expirable {

	/**
	 * Number of extra days between the first warning and real expiry.
	 */
	public static final int EXPIRE_WARN_AVAILABLE_DAY = 7; // 만료 1주일전부터 알림
	/**
	 * 이 함수는 현재 시간을 기준으로 진짜로 만료되었는지 확인하는 함수이므로
	 * 이 함수가 true를 return 하면 만료 처리되었다는 의미이다.
	 */
	public boolean isReallyExpired();
	
	/**
	 * 위에 만료 알림 설정에 의해 사용자에게 만료전임을 알리는 함수
	 */
	public boolean needToShowExpireWarnning();
	
	/**
	 * true 가 return되면 클라이언트 내에 만료 처리를 진행해야 한다
	 * 만료 처리는 DB 상의 데이터 삭제 처리 및 관련 파일 삭제에 대한 부분은 반드시 처리되어야 하바
	 * view 등에서의 업데이트는 자신의 코드가 호출 되고 있는 곳에서 판별하여 처리되야 한다.
	 */
	public boolean needToExpire();
}
