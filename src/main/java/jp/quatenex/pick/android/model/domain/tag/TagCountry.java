/*
 * Extends a tag with proxy, thumbnail and badge image URLs, and lazily builds a background image
 * URL fitted to a requested size.
 */
package jp.quatenex.pick.android.model.domain.tag;

import android.text.TextUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;

public class TagCountry extends Tag {

    private static final long serialVersionUID = 7925252771548100080L;

    public String recommendedImageProxyUrl;

    public String thumbnailAndroidUrl;

    public String badgeUrl;

    /**
     * These cache fields are private, so getGson's modifier exclusion keeps them out of JSON.
     */
    private String tagImageFitMig = null;

    private int tagImageFitMigWidth = 0;

    private int tagImageFitMigHeight = 0;

    /**
     * Rebuilds when nothing is cached or the size differs, and otherwise returns the cached
     * string. Example: (720, 1280) builds and remembers the URL, a second (720, 1280) call reuses
     * it, and (1080, 1920) rebuilds it. In debug builds the size is never recorded, so any call
     * with a non-zero width or height rebuilds. An empty proxy URL caches "".
     */
    public String getInitSkinBgUrlFitMig(int width, int height) {
        if (tagImageFitMig == null || tagImageFitMigWidth != width || tagImageFitMigHeight != height) {

            if (!AppConfig.isDebug()) {
                tagImageFitMigWidth = width;
                tagImageFitMigHeight = height;
            }

            if (TextUtils.isEmpty(recommendedImageProxyUrl)) {
                tagImageFitMig = "";
            }
            else {
                tagImageFitMig = ImageUrlBuilder.buildMig(recommendedImageProxyUrl, 0, 0, width, height, true, false);
            }
        }
        return tagImageFitMig;
    }

}
