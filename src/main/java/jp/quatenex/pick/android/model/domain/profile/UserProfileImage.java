/*
 * Holds one profile image with its media fields and turns the OBS or proxy thumbnail URL into a
 * sized URL. That URL is cached until the size changes or the proxy URL is set again.
 */
package jp.quatenex.pick.android.model.domain.profile;

import android.text.TextUtils;

import java.io.Serializable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;

public class UserProfileImage implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -375162297469526697L;

    public String oid;

    public String mediaUrl;
    public String mediaId;
    public String mediaThumbnailUrl;
    public boolean mainFlag;
    public boolean blind;

    protected String mediaImageProxyThumbnailUrl;
    public String obsImageUrl;

    /**
     * Transient cache; after deserialization the URL is null, which forces a rebuild.
     */
    private transient String mediaImageProxyThumbnailUrlFit = null;
    private transient int mediaImageSize = -1;

    public void setMediaImageProxyThumbnailUrl(String url) {
        mediaImageProxyThumbnailUrl = url;
        // Only this setter clears the cache. Assigning obsImageUrl directly keeps an earlier
        // result while the size is unchanged.
        mediaImageProxyThumbnailUrlFit = null;
    }

    public String getMediaImageProxyThumbnailUrl() {
        return mediaImageProxyThumbnailUrl;
    }

    public String getInitMediaImageThumbnailUrlFit(int size) {
        if ((mediaImageProxyThumbnailUrlFit == null) || (mediaImageSize != size)) {
            // In debug builds the size is never recorded, so calls keep rebuilding the URL unless
            // the size matches the untouched stored value.
            if (!AppConfig.isDebug()) {
                mediaImageSize = size;
            }

            if (!TextUtils.isEmpty(obsImageUrl)) {
                mediaImageProxyThumbnailUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, size, size);
            } else if (!TextUtils.isEmpty(mediaImageProxyThumbnailUrl)) {
                mediaImageProxyThumbnailUrlFit = ImageUrlBuilder.buildProxy(mediaImageProxyThumbnailUrl, size);
            } else {
                mediaImageProxyThumbnailUrlFit = "";
            }
        }

        return mediaImageProxyThumbnailUrlFit;
    }

}
