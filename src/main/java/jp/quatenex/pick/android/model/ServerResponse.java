package jp.quatenex.pick.android.model;

import java.io.Serializable;

/**
 * 서버에서 공통으로 응답하는 JSON 객체
 */
public class ServerResponse<T> implements Serializable {

  private static final long serialVersionUID = 3223335595417458345L;

  public ErrorResult error;

  public T result;

  /**
   * 결과가 오류인 경우 확인하기 위한 메소드
   */
  public boolean isError() {
    // A response counts as an error whenever error is set, even if result is also filled.
    return error != null;
  }
}
