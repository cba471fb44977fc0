package jp.quatenex.pick.android.model.domain.favorite;

import java.io.Serializable;

/**
 * 즐겨찾기 추가/삭제 요청 (FavoriteAPI): 종류 코드(C, T, U)와 대상 id
 */
public class Favorite implements Serializable {
	private static final long serialVersionUID = 1L;

	public String favoriteType;

	public String targetId;

	/**
	 * Neither value is checked, so null or any code is passed on.
	 */
	public Favorite(String favoriteType, String targetId) {
		this.favoriteType = favoriteType;
		this.targetId = targetId;
	}
}
