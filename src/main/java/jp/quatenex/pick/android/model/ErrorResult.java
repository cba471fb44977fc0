/*
 * Carries an error the server sends to the client: a numeric code, a message, extra text and
 * previous/next post ids. The check methods compare code against ErrorCode values, and equality
 * and hashing use only code.
 */
package jp.quatenex.pick.android.model;

import java.io.Serializable;

import jp.quatenex.pick.android.constant.ErrorCode;

/**
 * 서버 상에 오류가 발생하는 경우 클라이언트로 전달되는 오류 정보
 */
public class ErrorResult implements Serializable {

  private static final long serialVersionUID = -7511571733643227589L;

  /**
   * These key strings match the field names code, message and etc.
   */
  public  static final String KEY_CODE    = "code";

  public  static final String MESSAGE     = "message";

  public  static final String KEY_ETC     = "etc";

  public int    code;

  public String message;

  public String etc;

  public long   prevPostId;

  public long   nextPostId;

  /**
   * 인증 오류인지 확인
   */
  public boolean isUnauthorizedError() {
    return this.code == ErrorCode.CODE_UNAUTHORIZED.code;
  }

  /**
   * 정의된 오류 코드인지 확인
   */
  public boolean isDefinedErrorCode() {
    return ErrorCode.isDefined(this.code);
  }

  /**
   * 이전, 다음 해당 오류 코드를 지원하는지 확인한다.
   */
  public boolean isSupportPrevNextErrorCode() {
    // True only for the blind, deleted and access-denied post codes.
    return this.code == ErrorCode.CODE_BLIND_POST.code
        || this.code == ErrorCode.CODE_DELETED_POST.code
        || this.code == ErrorCode.CODE_ACCESS_DENIED_POST.code;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only code feeds the hash, matching equals. Two results with the same code but different
    // messages are therefore equal and collide in sets and maps.
    result = prime * result + code;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof ErrorResult))
      return false;
    ErrorResult other = (ErrorResult) obj;
    if (code != other.code)
      return false;
    return true;
  }
}
