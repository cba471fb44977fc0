package jp.quatenex.pick.android.constant;

/**
 * 게시하기/글쓰기 시 구분을 위한 상수
 */
public class UploadConstant {

    // 이미지 업로드 상태
    public static final int NOTEXIST = 0;
    /**
     * State values 1 to 4 and the notice and logout codes share one int range, so each value must
     * stay distinct.
     */
    public static final int STATE_WAIT = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_PROGRESS = 3;
    public static final int STATE_PROGRESS_FAIL = 4;
    public static final int NOTI_ADD = 5;
    public static final int NOTI_DELETE = 6;        // 업로드 진행중 노티바 메시지 삭제
    public static final int INTERNAL_LOGOUT = 7;

}
