/*
 * Represents one row in a social friend list: a real friend, a separator or a tooltip, tagged with
 * a Type and a total. Its one method derives a profile image URL sized for the list view. It
 * caches that URL together with the size it was built for in three fields, so repeated binds at
 * the same size reuse the same string.
 */
package jp.quatenex.pick.android.model.domain.social;

import android.text.TextUtils;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.util.StringUtils;

public class SocialFriend implements Identifiable {
	private static final long serialVersionUID = 2041115800647857691L;
	
	@Override
	public long getId() { return 0; }
	
	public String snsId;
	public String userHash;
	public String pickName;
	public String profileImageUrl;
	public String coverSkinType;
	public String coverHomeSkinType;
	public String snsName;
	
	public long postCount;
	public boolean follow;
	public boolean mutualFollow;
	public List<SimplePost> recentPostList = null;
	public boolean isSeparator = false;
	public boolean isTooltip = false;
	public boolean selected = false;
	
	// listview의 뷰에 사용되는 이미지 사이즈 정보를 가지므로 profileImageUrlInitialized를 다시 만들도록 한다.
	public String profileImageUrlInitialized;
	public int profileImageUrlWidth = 0;
	public int profileImageUrlHeight = 0;
	
	public Type type;
	public int total;
	
	
	public enum Type {
		PICK_ALREADY_USE,
		SNS_TO_INVITE,
		INVITE_ME,
	}
	
	public SocialFriend() {
		// ignore
	}
	
	public SocialFriend(Type type) {
		this.type = type;
	}
	
	/**
	 * width, height 이미지 사이즈 정보에 따라 초기화 한다.
	 */
	public String getInitProfileImageUrl(int width, int height) {
		// A null or empty profileImageUrl returns null and leaves the cached fields untouched.
		if (true == StringUtils.isEmpty(profileImageUrl)) {
			return null;
		}
		// 이전과 사이즈 동일한 경우 기존 값을 사용.
		if (profileImageUrlInitialized != null && profileImageUrlWidth == width && profileImageUrlHeight == height) {
			return profileImageUrlInitialized;
		}
		// In debug builds the size is never recorded, so the cache only matches while the
		// requested size equals the stored values, which start at 0x0.
		if (!AppConfig.isDebug()) { //debug인 경우는 값을 변경하지 않도록 한다.
			profileImageUrlWidth = width;
			profileImageUrlHeight = height;
		}
		if (TextUtils.isEmpty(profileImageUrl)) {
			profileImageUrlInitialized = "";
		} else if (true == ImageUrlBuilder.isImageProxyUrl(profileImageUrl)) {
			// Proxy URLs are built for the larger side, so 120x200 requests 200; other URLs are
			// used unchanged.
			profileImageUrlInitialized = ImageUrlBuilder.buildProxy(profileImageUrl, Math.max(width, height));
		} else {
			profileImageUrlInitialized = profileImageUrl;
		}
		return profileImageUrlInitialized;
	}
	
	
}
