/*
 * Holds a user's identity, nickname, skin settings and follow flags, and turns its two stored
 * profile image URLs into one sized URL through ImageUrlBuilder. The two URL setters and
 * getInitUserProfileUrlFit share a cached result. Setting either source URL drops the cache, and
 * the getter rebuilds it when it is missing or the requested size differs. Equality and hashing
 * rest on userHash alone.
 */
package jp.quatenex.pick.android.model.domain.profile;

import android.text.TextUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.type.ItemType;

public class BaseUser implements Identifiable, Pullable {
	private static final long	serialVersionUID				= 3367024954488270521L;

	public String				userHash;
	public String				userNick;
	public String				coverSkinType;
	public String				coverHomeSkinType;
	public boolean				followFlag;
	public boolean				blockMe;

	protected String			userProfileImageProxyUrl;
	protected String			userProfileOBSImageUrl;
	public ItemType				itemType						= ItemType.GENERAL;

	/**
	 * Cached sized URL. It is transient, so after deserialization it is null and the next getter
	 * call rebuilds it.
	 */
	private transient String	userProfileImageUrlFit			= null;
	private transient int		profileImageSize				= -1;

	@Override
	public long getId() {
		// Every plain BaseUser reports 0; GraphUser overrides this with a value taken from its
		// creation time.
		return 0;
	}

	@Override
	public ItemType getItemType() {
		return itemType;
	}

	@Override
	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public void setUserProfileImageProxyUrl(String url) {
		userProfileImageProxyUrl = url;
		// Clearing the cache makes the next getInitUserProfileUrlFit call rebuild from the new
		// source.
		userProfileImageUrlFit = null;
	}

	public String getUserProfileImageProxyUrl() {
		return userProfileImageProxyUrl;
	}

	public void setUserProfileImageObsUrl(String url) {
		userProfileOBSImageUrl = url;
		userProfileImageUrlFit = null;
	}

	public String getUserProfileImageObsUrl() {
		return userProfileOBSImageUrl;
	}

	/**
	 * The OBS URL wins over the proxy URL, and with neither set the result is an empty string. A
	 * call with the same size as the stored one returns the cached string without calling
	 * ImageUrlBuilder.
	 */
	public String getInitUserProfileUrlFit(int size) {
		if ((userProfileImageUrlFit == null) || (profileImageSize != size)) {
			// In debug builds the size is never recorded, so the URL is rebuilt on every call
			// unless the size passed equals the untouched stored value.
			if (!AppConfig.isDebug()) {
				profileImageSize = size;
			}

			if (!TextUtils.isEmpty(userProfileOBSImageUrl)) {
				userProfileImageUrlFit = ImageUrlBuilder.buildObsUrl(userProfileOBSImageUrl, size, size);
			} else if (!TextUtils.isEmpty(userProfileImageProxyUrl)) {
				userProfileImageUrlFit = ImageUrlBuilder.buildProxy(userProfileImageProxyUrl, size);
			} else {
				userProfileImageUrlFit = "";
			}
		}

		return userProfileImageUrlFit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only userHash, matching equals; a null hash gives 31 * 1 + 0 = 31.
		result = prime * result + ((userHash == null) ? 0 : userHash.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Objects that are not a BaseUser are never equal to this one.
		if (!(obj instanceof BaseUser)) {
			return false;
		}
		BaseUser other = (BaseUser) obj;
		if (userHash == null) {
			if (other.userHash != null) {
				return false;
			}
		} else if (!userHash.equals(other.userHash)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BaseUser [userHash=");
		builder.append(userHash);
		builder.append(", userNick=");
		builder.append(userNick);
		builder.append("]");
		return builder.toString();
	}

}
