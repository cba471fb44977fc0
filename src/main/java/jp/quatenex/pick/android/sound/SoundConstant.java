package jp.quatenex.pick.android.sound;

public class SoundConstant {
    /**
     * Also used as the fallback whenever a requested id is absent or its file is invalid.
     */
    public static final int ID_NONE = 0; // SoundID를 지정하지 않음, 에러 혹은 Raw데이터에서 정의되지 않은 경우
    public static final int ID_RANDOM = -1; // 배열 전체에서 랜덤값을 가져옴
    public static final int INDEX_DEFAULT = 1;
}
