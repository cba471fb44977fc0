/*
 * Describes one media item attached to a post, read from JSON using the KEY_ names, and builds
 * size-fitted URLs for the main image and the video thumbnail. Each builder caches its last URL
 * together with the requested width and height, and rebuilds only when that size changes.
 */
package jp.quatenex.pick.android.model.domain.post;

import android.text.TextUtils;

import java.io.Serializable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.SourceType;
import com.google.gson.annotations.SerializedName;
import jp.quatenex.pick.android.util.StringUtils;

public class Media implements Serializable {

	private static final long serialVersionUID = 3987436748364764908L;

	public static final String KEY_MEDIA_TYPE_CODE = "mediaTypeCode";

	public static final String KEY_SOURCE_TYPE_CODE = "sourceTypeCode";

	public static final String KEY_MEDIA_URL = "mediaUrl";

	public static final String KEY_MEDIA_IMAGE_THUMNAIL_URL = "mediaImageProxyThumbnailUrl";

	public static final String KEY_URL_SOURCE_URL = "urlSourceUrl";

	public static final String KEY_WIDTH = "width";

	public static final String KEY_HEIGHT = "height";

	public String oid;

	@SerializedName(KEY_MEDIA_TYPE_CODE)
	public PostType mediaType;

	public String mediaUrl;

	public String obsImageUrl;

	public String mediaImageProxyThumbnailUrl = "";

	@SerializedName(KEY_SOURCE_TYPE_CODE)
	public SourceType sourceType;

	public String urlSourceUrl = "";

	public int width;

	public int height;

	/**
	 * 가변적인 사이즈로 mediaUrlFit 을 요청하기 위한 변수 - 특정 position 값을 변경하면, 최초 호출 한번은 원하는
	 * mediaUrlFit 을 가지지만 이후로는 동일한 값을 호출 할수 없다. 구조적으로 범용적인 type 이나 가변/고정 사이즈의
	 * mediaUrlFit 을 얻어와야 한다고 생각하여 변경함
	 */
	private String mediaUrlFit = null;

	/**
	 * Holds the width and height the cached mediaUrlFit was built for; these stay at 0 in debug
	 * builds.
	 */
	private int mediaUrlFitWidth = 0;

	private int mediaUrlFitHeight = 0;

	/**
	 * The cached thumbnail URL and its requested size are kept apart from mediaUrlFit, so both can
	 * be cached at the same time.
	 */
	private String videoThumbnailUrl = null;

	private int videoThumbnailUrlWidth = 0;

	private int videoThumbnailUrlHeight = 0;

	public boolean isYoutubeVideo() {
		if (mediaUrl == null) {
			return false;
		} else if (mediaUrl.startsWith("http://www.youtube.com")) {
			return true;
		} else {
			return false;
		}
	}

	public String getInitMediaUrlFit(int keyRangeWidth, int keyRangeHeight) {
		// Defaults autoQuality to true.
		return getInitMediaUrlFit(keyRangeWidth, keyRangeHeight, true);
	}

	public String getInitMediaUrlFit(int keyRangeWidth, int keyRangeHeight, boolean autoQuality) {
		// Rebuilds when nothing is cached or the requested size changed. For example, two calls
		// with 300x300 reuse the URL, while a following call with 300x400 rebuilds it.
		if (mediaUrlFit == null || mediaUrlFitWidth != keyRangeWidth || mediaUrlFitHeight != keyRangeHeight) {
			// Debug builds skip recording the size, so the cache check never matches and every
			// call rebuilds.
			if (!AppConfig.isDebug()) {
				mediaUrlFitWidth = keyRangeWidth;
				mediaUrlFitHeight = keyRangeHeight;
			}
			if (!TextUtils.isEmpty(obsImageUrl)) {
				mediaUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, keyRangeWidth, keyRangeHeight);
			} else if (!TextUtils.isEmpty(mediaUrl)) {
				// Unlike the slide builder, this passes the media's own width and height as source
				// dimensions.
				mediaUrlFit = ImageUrlBuilder.buildMig(mediaUrl, width, height, keyRangeWidth, keyRangeHeight, false,
						autoQuality);
			} else {
				// empty
				mediaUrlFit = "";
			}
		}

		return mediaUrlFit;
	}

	public String getInitVideoThumbnailUrl(int keyRangeWidth, int keyRangeHeight) {
		// Returns null, not an empty string, when there is no thumbnail source, so callers must
		// handle null.
		if (true == StringUtils.isEmpty(mediaImageProxyThumbnailUrl)) {
			return null;
		}

		if (videoThumbnailUrl == null || videoThumbnailUrlWidth != keyRangeWidth
				|| videoThumbnailUrlHeight != keyRangeHeight) {
			if (!AppConfig.isDebug()) {
				videoThumbnailUrlWidth = keyRangeWidth;
				videoThumbnailUrlHeight = keyRangeHeight;
			}

			// proxy는 어차피 일관성 있는 (width, height)를 사용
			if (true == ImageUrlBuilder.isImageProxyUrl(mediaImageProxyThumbnailUrl)) {
				if (TextUtils.isEmpty(mediaImageProxyThumbnailUrl)) {
					// empty
					videoThumbnailUrl = "";
				} else {
					videoThumbnailUrl = ImageUrlBuilder.buildProxy(mediaImageProxyThumbnailUrl, Math.max(keyRangeWidth,
							keyRangeHeight));
				}
			} else {
				if (TextUtils.isEmpty(mediaImageProxyThumbnailUrl)) {
					// empty
					videoThumbnailUrl = "";
				} else {
					videoThumbnailUrl = ImageUrlBuilder.buildMig(mediaImageProxyThumbnailUrl, 0, 0, keyRangeWidth,
							keyRangeHeight, false, true);
				}
			}
		}

		return videoThumbnailUrl;
	}

}
