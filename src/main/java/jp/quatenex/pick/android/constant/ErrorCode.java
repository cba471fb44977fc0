package jp.quatenex.pick.android.constant;

import android.util.SparseArray;

import java.util.EnumSet;

import jp.quatenex.pick.R;

/**
 * Server error codes with how to show them: alertType is an ErrorShowType value; a title or
 * message id of 0 means no such text.
 */
public enum ErrorCode {

    /**
     * Fallback returned by valueOf for any code not in the table.
     */
    CODE_UNKNOWN (0, ErrorShowType.TOAST, 0, 0),//오류임
    
    CODE_UNAUTHORIZED (401, ErrorShowType.TOAST, 0, R.string.exception_unauthorized),//인증오류
    CODE_ALREADY_PICKED_POST (10201, ErrorShowType.TOAST, 0, R.string.already_picked_post),//이미 pick한 글입니다.
    CODE_ALREADY_UNPICKED_POST (10203, ErrorShowType.TOAST, 0, 0),//pick되지 않은 글입니다.(unpick에서 반환받는 에러)
    CODE_PICK_ABUSE (10204, ErrorShowType.TOAST, 0, R.string.abuse_picked),//부적절한 Pick입니다.
    CODE_DELETE_ABUSE (10205, ErrorShowType.DIALOG, 0, R.string.blind_end_delete_abuse),//부적절한 글 삭제입니다.
    CODE_USER_DELETED (10400, ErrorShowType.TOAST, 0, R.string.exception_member),//존재하지 않는 사용자입니다.
    CODE_DUPLICATE_POST (10105, ErrorShowType.TOAST, 0, 0),//중복된 글입니다.
    CODE_UPLOAD_ERROR (10503, ErrorShowType.TOAST, 0, R.string.upload_error),//파일업로드 에러
    CODE_DELETED_POST (10600, ErrorShowType.TOAST, 0, R.string.post_not_exist),//존재하지 않는 글입니다.
    CODE_ACCESS_DENIED_POST (10601, ErrorShowType.DIALOG, 0, R.string.post_end_not_authorized_post),//접근권한이 없는 글입니다.
    CODE_DELETED_COMMENT (10701, ErrorShowType.TOAST, 0, R.string.feedback_already_deleted),//존재하지 않는 댓글입니다.
    CODE_USER_BLOCK_PICK(10801, ErrorShowType.DIALOG, R.string.setting_pick_block, R.string.user_block_pick),//차단한 사용자의 글을 pick할 수 없습니다.
    CODE_USER_BLOCK_FEEDBACK(10802, ErrorShowType.DIALOG, R.string.feedback_title, R.string.user_block_feedback),//차단한 사용자의 글에 feedback를 보낼 수 없습니다.
    CODE_USER_BLOCK_FOLLOW(10803, ErrorShowType.DIALOG, R.string.setting_pick_block, R.string.user_block_follow),//차단한 사용자를 Follow할 수 없습니다.
    CODE_USER_BLOCK_POINTED(10804, ErrorShowType.DIALOG, R.string.post, R.string.user_block_pointed),//차단한 사용자의 글을 pointed 할 수 없습니다.;
    CODE_USER_BLOCK_ALREADY(10805, ErrorShowType.DIALOG, R.string.setting_pick_block, R.string.setting_block_already_block),//이미 수신한 사용자를 차단하였습니다.
    CODE_USER_NOT_EXIST(10807, ErrorShowType.TOAST, 0, R.string.setting_block_not_found),//존재하지 않는 사용자를 차단하였습니다.
    CODE_USER_BLOCK_REMOVED(10808, ErrorShowType.TOAST, 0, 0),//으로 수신을 차단한 사용자를 Follow할 수 없습니다.(UnBlock에서 반환받는 에러)
    CODE_DM_BLOCKED(10300, ErrorShowType.TOAST, 0, R.string.dm_blocked),//차단된 사용자이므로 sendDirectMessage를 할 수 없습니다.
    CODE_FAVORITE_ALREADY(10901, ErrorShowType.TOAST, 0, 0),//이미 Favorite 국가입니다.
    CODE_FAVORITE_SELF(10902, ErrorShowType.TOAST, 0, R.string.favorite_self),//나와 같은 국가를 Favorite로 추가할 수 없습니다.
    CODE_FAVORITE_NOT_EXIST_COUNTRY(10903, ErrorShowType.TOAST, 0, R.string.favorite_not_exist_country),//존재하지 않는 국가입니다.
    CODE_FAVORITE_REMOVED(10904, ErrorShowType.TOAST, 0, 0),//(UnFavorite에서 반환받는 에러)
    CODE_BLIND_POST(11102, ErrorShowType.DIALOG, R.string.post_close_title, R.string.blind_penalty),//블라인드 된 게시물입니다.
    CODE_BLIND_COMMENT(11103, ErrorShowType.DIALOG, R.string.post_close_title, R.string.blind_penalty),//블라인드 된 댓글입니다.
    CODE_SOCIAL_AUTHENTICATION(12000, ErrorShowType.TOAST, 0, 0),//The social authentication information is incorrect.
    CODE_SOCIAL_QUATA_EXCEEDED(12001, ErrorShowType.TOAST, 0, 0),//The social quata has been exceeded.
    CODE_SOCIAL_NOT_EXIST(12002, ErrorShowType.TOAST, 0, 0),//Failed to share the social service.
    CODE_SOCIAL_TEMP_RETRY(12003, ErrorShowType.TOAST, 0, 0),//Failed to share the social service.
    CODE_SOCIAL_UNKNOWN(12004, ErrorShowType.TOAST, 0, 0),//Failed to share the social service.
    CODE_SOCIAL_NOPERMISSION_XMPP_LOGIN(12005, ErrorShowType.DIALOG, 0, R.string.share_need_xmpp_authorization),//twitter 인증중 xmpp password가 아닌 token password를 사용하면 에러 발생.
    CODE_LINE_INVALID(13001, ErrorShowType.TOAST, 0, 0),//잘못된 LINE Link ID.
    CODE_PRIVACYGROUP_DUPLICATE(14000, ErrorShowType.DIALOG, 0, R.string.setting_public_list_name_duplicated),
    CODE_NOT_EXIST_TAG(30002, ErrorShowType.TOAST, 0, R.string.not_exist_tag),//존재하지 않는 tag
    ;
    /**
     * Code-to-constant index built once; codes must be unique, or a later entry hides an earlier
     * one in lookups.
     */
    private static final SparseArray<ErrorCode> LOOKUP = new SparseArray<ErrorCode>();

    static {
        for (ErrorCode s : EnumSet.allOf(ErrorCode.class)) {
            // append suits increasing keys; codes here are not in order, so SparseArray sorts them
            // as it goes.
            LOOKUP.append(s.code, s);
        }
    }

    private ErrorCode(int code, int alertType, int titleResId, int messageResId) {
        this.code = code;
        this.alertType = alertType;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    public int code;
    public int alertType;
    public int titleResId;
    public int messageResId;

    public int getAlertType() {
        return alertType;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /**
     * Never returns null: unknown codes map to CODE_UNKNOWN. Use isDefined to tell a real 0 from
     * an unknown code.
     */
    public static ErrorCode valueOf(int code) {


        ErrorCode errorCode = LOOKUP.get(code);
        if (errorCode == null) {
            errorCode = ErrorCode.CODE_UNKNOWN; // unknown 코드를 반환한다.
        }

        return errorCode;
    }

    public static boolean isDefined(int code) {
        ErrorCode errorCode = LOOKUP.get(code);
        return errorCode != null;
    }
}
