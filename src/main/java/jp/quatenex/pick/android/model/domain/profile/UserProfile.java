/*
 * Holds a full profile as received, including covers, home skin settings, admin flags, profile
 * image URLs, statistics and details. Three getters lazily build and cache derived URLs: a page
 * URL from the nickname, a sized profile image URL and a sized skin background URL. The last two
 * are rebuilt when the requested size changes. Each image getter prefers the OBS URL, falls back
 * to the other source, and returns an empty string when both are empty.
 */
package jp.quatenex.pick.android.model.domain.profile;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.domain.cover.Cover;
import jp.quatenex.pick.android.model.type.StatusType;

public class UserProfile implements Serializable {
    private static final long serialVersionUID = -6266678150253346201L;
    private static final String FORMAT_URL = "http://pick.quatenex.jp/%s";

    public String userHash;
    public String userNick;

    public List<Cover> coverList = new ArrayList<Cover>();
    public String coverSkinType;
    public String coverMessage;
    public boolean blindProfile;
    public boolean coverMessageShowFlag;

    /**
     * 배경(Skin) 설정 상태
     */
    public StatusType homeSkinStatus = StatusType.RELEASE;
    public String homeSkinType;
    public String homeSkinBGImageUrl;
    public String homeSkinBGOBSImageUrl;
    public String homeSkinTransparency; // 배경 투명도
    public String homeSkinBorderType;

    public boolean neloDisable;

    /**
     * 로그인 유저에 의해서 이 프로파일 유저의 follow 상태 검증 결과
     */
    public boolean followedByCurrentLoginUser;

    /***
     * admin
     */
    public boolean blocked;
    public boolean sample;
    public boolean blindProfileImage;
    public boolean favorite;

    /**
     * 프로필 이미지 URL
     */
    public String mediaUrl;
    public String mediaUrlHash;
    public String mediaImageProxyThumbnailUrl;
    public String obsImageUrl;

    /**
     * 프로필
     */
    public String profile;

    public UserStatistics userStatistics;
    public UserProfileDetail userProfileDetail;

    /**
     * Cache fields for the two sized URLs. Unlike those in BaseUser, they are not transient, so
     * they are serialized with the profile.
     */
    private String mediaUrlFit = null;
    private int mediaUrlFitMigWidth = 0;
    private int mediaUrlFitMigHeight = 0;

    private String skinBgUrlFit = null;
    private int skinBgUrlFitMigWidth = 0;
    private String url = null;

    public String getUrl() {
        // Built once from userNick on the first call; changing userNick afterwards does not change
        // the returned URL.
        if (url == null) {
            url = String.format(Locale.US, FORMAT_URL, userNick);
        }
        return url;
    }

    public String getInitMediaUrlFit(int migWidth, int migHeight) {
        if ((mediaUrlFit == null) || (mediaUrlFitMigWidth != migWidth) || (mediaUrlFitMigHeight != migHeight)) {
            // In debug builds the sizes are not recorded, so the URL is rebuilt on every call
            // unless both arguments equal the stored starting value of 0.
            if (!AppConfig.isDebug()) {
                mediaUrlFitMigWidth = migWidth;
                mediaUrlFitMigHeight = migHeight;
            }

            if (!TextUtils.isEmpty(obsImageUrl)) {
                mediaUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, migHeight, migHeight);
            } else if (!TextUtils.isEmpty(mediaImageProxyThumbnailUrl)) {
                // The proxy takes a single size, so the larger side is used; a width of 120 and a
                // height of 80 give 120.
                int size = Math.max(migWidth, migHeight);
                mediaUrlFit = ImageUrlBuilder.buildProxy(mediaImageProxyThumbnailUrl, size);
            } else {
                mediaUrlFit = "";
            }

        }

        return mediaUrlFit;
    }

    public String getInitSkinBgUrlFit(int migWidth) {
        if ((skinBgUrlFit == null) || (skinBgUrlFitMigWidth != migWidth)) {
            if (!AppConfig.isDebug()) {
                skinBgUrlFitMigWidth = migWidth;
            }

            if (!TextUtils.isEmpty(homeSkinBGOBSImageUrl)) {
                // Both branches fix the height argument at 1280 and vary only the width.
                skinBgUrlFit = ImageUrlBuilder.buildObsUrl(homeSkinBGOBSImageUrl, migWidth, 1280);
            } else if (!TextUtils.isEmpty(homeSkinBGImageUrl)) {
                skinBgUrlFit = ImageUrlBuilder.buildMig(homeSkinBGImageUrl, 0, 0, migWidth, 1280, false, true);
            } else {
                skinBgUrlFit = "";
            }
        }

        return skinBgUrlFit;
    }

    public String getValidMediaImageThumbnailUrl() {
        // Returns the proxy URL whenever obsImageUrl is null or empty, even if that URL is itself
        // null.
        return TextUtils.isEmpty(obsImageUrl) ? mediaImageProxyThumbnailUrl : obsImageUrl;
    }

}
