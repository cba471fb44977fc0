/*
 * Comment or reply on a post, told apart by feedbackType, with its author, reply target, stamp
 * image and blind state. Several getters build display values on demand and cache them in
 * transient fields keyed by the requested size: a stamp image URL, a profile image URL, a stamp
 * size fitted inside a layout, and a creation date string refreshed at most once a minute. Blind
 * state lives in status, while showBlind is a separate view toggle that only changes while the
 * item is blinded.
 */
package jp.quatenex.pick.android.model.domain.feedback;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.ImageUtils;

public class Feedback implements Identifiable {

    private static final long serialVersionUID = -1912123921352338673L;

    public long feedbackId;

    public long targetPostId;

    public StatusType status;

    public String userNick;

    public String userHash;

    protected String userProfileOBSImageUrl;

    protected String userProfileImageProxyUrl;

    public String coverSkinType;

    public String coverHomeSkinType;

    public long parentFeedbackId;

    public String content;

    public String stampImage;

    public String stampImageOid;

    public String stampOBSImageUrl;

    public int stampImageWidth;

    public int stampImageHeight;

    public String feedbackType;

    public String replyUserNick = "";

    public String replyUserHash = "";

    public String replyCoverSkinType;

    public String replyCoverHomeSkinType;

    protected Date created;

    public boolean editable;

    public boolean decomment;

    public boolean deletable;

    public boolean newFeedback = false;

    /**
     * Transient, like the caches below, so it is left out when the object is serialized.
     */
    public transient boolean viewFlipped = false;

    public boolean replySelected;

    @Override
    public long getId() {
        return feedbackId;
    }

    public boolean isReply() {
        // Case-insensitive, so "reply" and "REPLY" both count; FeedbackWrite's reply constructor
        // sets "REPLY".
        return "REPLY".equalsIgnoreCase(feedbackType);
    }

    public boolean isBlinded() {
        // Any status other than RELEASE, including null, counts as blinded.
        return !StatusType.RELEASE.equals(status);
    }

    private transient boolean showBlind = false;
    public void setBlind(boolean blind) {
        // Maps the flag onto status, so only BLIND and RELEASE are written from here.
        if (blind) {
            status = StatusType.BLIND;
        } else {
            status = StatusType.RELEASE;
        }
    }

    public boolean isShowBlind() {
        return showBlind;
    }

    public void setShowBlind(boolean showBlind) {
        // Ignored while the item is not blinded, so showBlind can only be changed for blinded
        // feedback.
        if (isBlinded()) {
            this.showBlind = showBlind;
        }
    }

    ///////////////////////////////////////////////////

    private transient String stampImageFit = null;

    /**
     * -1 marks that no stamp size has been cached yet.
     */
    private transient int stampImageFitWidth = -1;

    private transient int stampImageFitHeight = -1;

    public String getInitStampImageFit(int maxWidth, int maxHeight) {
        // Rebuilds on first call or changed bounds, leaving the bounds unrecorded while
        // AppConfig.isDebug() is true.
        if (stampImageFit == null || stampImageFitWidth != maxWidth || stampImageFitHeight != maxHeight) {
            if (AppConfig.isDebug() == false) {
                stampImageFitWidth = maxWidth;
                stampImageFitHeight = maxHeight;
            }
            if (!TextUtils.isEmpty(stampOBSImageUrl)) {
                // OBS URL first, then the plain stamp image scaled from its stored width and
                // height with the negated decomment flag, then "".
                stampImageFit = ImageUrlBuilder.buildObsUrl(stampOBSImageUrl, maxWidth, maxHeight, true);
            } else if (!TextUtils.isEmpty(stampImage)) {
                stampImageFit = ImageUrlBuilder.buildMig(stampImage, stampImageWidth, stampImageHeight, maxWidth, maxHeight, !decomment, true);
            } else {
                stampImageFit = "";
            }
        }
        return stampImageFit;
    }

    private transient String createdFitCurrent;

    private transient Calendar lastCheckedCreated = Calendar.getInstance();

    public String getInitCreated() {
        Calendar now = Calendar.getInstance();

        // 1분 간격으로 다시 계산
        if (createdFitCurrent == null || now.after(lastCheckedCreated)) {
            // now is a fresh local Calendar, so moving it forward by the interval affects only the
            // stored deadline.
            lastCheckedCreated = now;
            lastCheckedCreated.add(Calendar.MINUTE, CREATED_CHECK_INTERVAL_MINUTE);
            createdFitCurrent = DateUtils.getDateString(created);
        }
        return createdFitCurrent;
    }

    // 1분 이내의 오차는 없던 것으로 함
    private static final int CREATED_CHECK_INTERVAL_MINUTE = 1;

    private transient String userProfileImageUrlFit = null;

    private transient int profileImageSize = -1;

    public String getInitUserProfileUrlFit(int profileSize) {
        // The profile URL is cached for one square size; OBS is preferred, then the proxy URL,
        // else "".
        if (userProfileImageUrlFit == null || profileImageSize != profileSize) {
            if (AppConfig.isDebug() == false) {
                profileImageSize = profileSize;
            }
            if (!TextUtils.isEmpty(userProfileOBSImageUrl)) {
                userProfileImageUrlFit = ImageUrlBuilder.buildObsUrl(userProfileOBSImageUrl, profileSize, profileSize);
            } else if (!TextUtils.isEmpty(userProfileImageProxyUrl)) {
                userProfileImageUrlFit = ImageUrlBuilder.buildProxy(userProfileImageProxyUrl, profileSize);
            } else {
                userProfileImageUrlFit = "";
            }
        }
        return userProfileImageUrlFit;
    }

    ///////////////////////////////////////////////////

    private transient int[] stampSizeCenterInside = null;

    private transient int stampLayoutWidth = -1;

    private transient int stampLayoutHeight = -1;

    public int[] getInitStampSizeCenterInside(int layoutWidth, int layoutHeight) {
        // Unlike the URL getters this one records the layout size even in debug, so it recomputes
        // only when the layout changes; on a cache hit the same array instance is returned.
        if (stampSizeCenterInside == null || stampLayoutWidth != layoutWidth || stampLayoutHeight != layoutHeight) {
            stampLayoutWidth = layoutWidth;
            stampLayoutHeight = layoutHeight;
            stampSizeCenterInside = ImageUtils.getCenterInsideSize(stampImageWidth, stampImageHeight, stampLayoutWidth, stampLayoutHeight);
        }
        return stampSizeCenterInside;
    }
}
