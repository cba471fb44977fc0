/*
 * Describes one image slide of a post and builds a size-fitted image URL for it on demand, caching
 * the result for the last requested width and height.
 */
package jp.quatenex.pick.android.model.domain.post;

import android.text.TextUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.type.StatusType;

public class ImagePostSlideInfo implements Identifiable {

    private static final long serialVersionUID = -4657792575259966265L;

    public long postId;

    public String imageUrl;

    public String obsImageUrl;

    public StatusType status = StatusType.RELEASE;

    public String imageUrlFit = null;

    public int imageUrlFitMigWidth = 0;

    public int imageUrlFitMigHeight = 0;

    @Override
    public long getId() {
        return postId;
    }

    /**
     * Rebuilds only when nothing is cached or the requested size differs from the recorded one. In
     * debug builds the size is not recorded, so every call rebuilds. The OBS URL wins over
     * imageUrl, and imageUrl goes through buildMig with 0 as source width and height. With neither
     * set, the result is the empty string.
     */
    public String getInitMediaUrlFitMig(int keyRangeWidth, int keyRangeHeight, boolean autoQuality) {
        if (imageUrlFit == null || imageUrlFitMigWidth != keyRangeWidth || imageUrlFitMigHeight != keyRangeHeight) {
            if (!AppConfig.isDebug()) {
                imageUrlFitMigWidth = keyRangeWidth;
                imageUrlFitMigHeight = keyRangeHeight;
            }
            if (!TextUtils.isEmpty(obsImageUrl)) {
                imageUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, keyRangeWidth, keyRangeHeight);
            } else if (!TextUtils.isEmpty(imageUrl)) {
                imageUrlFit = ImageUrlBuilder.buildMig(imageUrl, 0, 0, keyRangeWidth, keyRangeHeight, false, autoQuality);
            } else {
                imageUrlFit = "";
            }
        }
        return imageUrlFit;
    }
}
