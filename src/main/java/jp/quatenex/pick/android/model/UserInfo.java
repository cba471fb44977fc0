/*
 * Pairs a user's hash with a nickname. Both fields are final and set only by the constructor.
 */
package jp.quatenex.pick.android.model;

import java.io.Serializable;

/**
 * 회원 정보 클래스
 */
public class UserInfo implements Serializable {

  private static final long serialVersionUID = -7375317525798311996L;

  public final String userHash;

  public final String userNick;

  public UserInfo(String userHash, String userNick) {
    this.userHash = userHash;
    this.userNick = userNick;
  }
}
