package jp.quatenex.pick.android.model.domain.obs;

import java.io.Serializable;

/**
 * Marked deprecated; status holds "200" for an existing object or "notexist" otherwise.
 */
@Deprecated
public class ObsObjectInfo implements Serializable {

    private static final long serialVersionUID = 6557957805028273508L;
    private static final String STATUS_NOTEXISTS = "notexist";

    /**
     * 오브젝트 이름, e.g. 0/5/03/77ad89508f404532a251c1c783155f94
     */
    public String name;
    /**
     * 상태값. 오브젝트가 존재하면 200, 존재하지 않으면 notexist
     */
    public String status;
    /**
     * 유저아이디
     */
    public String userid;
    /**
     * 최종 수정시각. 오브젝트가 생성된 시간
     */
    public String ctime;
    /**
     * 오브젝트의 실제 용량. 단위ㄴ byte.
     */
    public String size;
    /**
     * 데이터 분산 CDN 정보
     */
    public String cdn;
    /**
     * 데이터 분산 CDN 만료시간. 단위는 초.
     */
    public String cdnExSec;
    /**
     * 데이터 분산 CDN offset 정보
     */
    public String offset;
    /**
     * 이미지의 경우 확장자
     */
    public String mime;

    public boolean isNotExists() {
        // Case-insensitive, so "NOTEXIST" also matches; a null status returns false rather than
        // throwing.
        return STATUS_NOTEXISTS.equalsIgnoreCase(status);
    }

}
