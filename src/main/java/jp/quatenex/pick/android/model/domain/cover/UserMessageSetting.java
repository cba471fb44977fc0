/*
 * Serializable snapshot of a user's message settings, including skin types and a message
 * background image. getInitBGImageUrlFit turns the background into a sized URL and caches it in
 * private fields keyed by the requested bounds. isShowBGImage decides from the status and the
 * plain URL whether the background should be shown.
 */
package jp.quatenex.pick.android.model.domain.cover;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.util.StringUtils;

public class UserMessageSetting implements Serializable {

    private static final long serialVersionUID = 5515771682455682409L;

    public String userHash;
    public Date created;

    public boolean messageShowFlag;
    public String lastUserCoverMessage;
    public String skinType;
    public String homeSkinType;
    public String messageBGImageURL;
    public String messageBGOBSImageURL;
    public int messageBGImageWidth;
    public int messageBGImageHeight;
    public StatusType messageBGImageStatus;

    /**
     * Cache of the last built background URL and the bounds it was built for; null and 0 mean
     * nothing is cached yet.
     */
    private String bgImageURLFit = null;
    private int bgImageFitMigWidth = 0;
    private int bgImageFitMigHeight = 0;

    public String getInitBGImageUrlFit(int maxWidth, int maxHeight) {
        // Rebuilds only on first use or when the bounds change; when AppConfig.isDebug() is true
        // the bounds are not recorded, so with non-zero bounds every call rebuilds.
        if (bgImageURLFit == null || bgImageFitMigWidth != maxWidth || bgImageFitMigHeight != maxHeight) {
            if (AppConfig.isDebug() == false) {
                bgImageFitMigWidth = maxWidth;
                bgImageFitMigHeight = maxHeight;
            }
            // The OBS URL wins over the plain one; the plain path also needs the stored image
            // width and height so buildMig can scale it. If both are empty the result is "", which
            // is cached like any other value.
            if (!TextUtils.isEmpty(messageBGOBSImageURL)) {
                bgImageURLFit = ImageUrlBuilder.buildObsUrl(messageBGOBSImageURL, maxWidth, maxHeight);
            }
            else if (!TextUtils.isEmpty(messageBGImageURL)) {
                bgImageURLFit = ImageUrlBuilder.buildMig(messageBGImageURL, messageBGImageWidth, messageBGImageHeight, maxWidth, maxHeight, false, true);
            }
            else {
                bgImageURLFit = "";
            }
        }
        return bgImageURLFit;
    }

    public boolean isShowBGImage(){
    	boolean isShow = false;
    	// Requires status RELEASE and a non-empty plain URL; the OBS URL alone is not consulted
    	// here.
    	if(StatusType.RELEASE == messageBGImageStatus && !StringUtils.isEmpty(messageBGImageURL)){
    		isShow = true;
    	}
    	return isShow;
    }
}
