/*
 * Models one feed post as read from JSON and derives the display state the list needs.
 * onPostExecute first computes normalPost, then the header, body and media-only flags, then the
 * row count for recent posts. The has* getters read those flags and mostly return false for posts
 * not marked normal. Several getters lazily build and cache values (relative creation time, color,
 * share URL, size-fitted profile image URL), and transient fields keep per-screen state out of
 * Java serialization.
 */
package jp.quatenex.pick.android.model.domain.post;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.container.PageableListContainer;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.UserResidence;
import jp.quatenex.pick.android.model.domain.social.SnsShareRequest;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.annotations.SerializedName;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class Post implements Identifiable, Pullable, Searchable, PostProcessable, Cloneable {

    /**
     * Format for the share URL that getUrl fills with userNick and postId.
     */
    private static final String FORMAT_URL = "http://pick.example/%s/%d";

    private static final long serialVersionUID = -3064163029862214156L;

    /**
     * Number of minutes a formatted creation time stays cached before getInitCreated formats it
     * again.
     */
    private static final int CREATED_CHECK_INTERVAL_MINUTE = 1;

    public long postId;

    public long prevPostId;

    public long nextPostId;

    public String userHash;

    public String userNick;

    protected String userProfileImageProxyUrl;

    protected String userProfileImageOBSUrl;

    public String postText;

    public String urlTitle;

    protected Date created;

    public String coverTypeCode;

    public String skinType;

    public StatusType status = StatusType.RELEASE;

    public String statusType;

    public String postRGB;

    public long privacyGroupId;

    public String privacyGroupName;

    public boolean decommentable;

    public long sequenceId;

    public boolean showResidence;

    public UserResidence residence;

    public Media media;

    public PageableListContainer<Pick> pickList = new PageableListContainer<Pick>();

    public PageableListContainer<Feedback> feedbackList = new PageableListContainer<Feedback>();

    public List<Tag> tags = new ArrayList<Tag>();

    public List<BaseUser> pointedUser = new ArrayList<BaseUser>();

    public int repickCount;

    public int viewCount;

    public int postCountryCode;

    public boolean joinCountryTag;

    public String refererTypeCode;

    public long sourcePostId;

    public List<SimplePost> recentPostList = new ArrayList<SimplePost>();

    public List<SimplePost> latestPostList = new ArrayList<SimplePost>();

    @SerializedName("typeCode")
    public PostType postType;

    public String coverHomeSkinType;

    public String coverSkinType;

    public int feedbackCount;

    public boolean pickable;

    public Location location;

    public ItemType itemType = ItemType.GENERAL;

    public boolean userCover = false;

    public SnsShareRequest snsShareRequest;

    /**
     * Filled by onPostExecute and read back through getRecentRowCount and the has* getters.
     */
    private int recentPostRowCount;

    private int postColor;

    private boolean hasHeader = false;

    private boolean hasBody = false;

    private boolean onlyMediaContent = false;

    private boolean normalPost = false;

    /**
     * Defaults to true and changes only through setEventable.
     */
    private boolean eventable = true;

    private String url = null;

    /**
     * These transient fields hold per-screen caches and flags and are skipped by Java
     * serialization.
     */
    private transient boolean isProcessing = false;

    private transient SpannableString postTextEllipsized = null;

    private transient String createdFitCurrent;

    private transient String userProfileImageUrlFit = null;

    private transient int profileImageRawSize = -1;

    private transient Calendar lastCheckedCreated = Calendar.getInstance();

    public Post() {
    }

    @Override
    public long getId() {
        // Identity for lists is sequenceId, while getKey below exposes postId.
        return sequenceId;
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    public long getKey() {
        return postId;
    }

    @Override
    public void onPostExecute() {
        // normalPost must be set first, because checkPostModel calls hasBodyTag, hasFeedback and
        // hasPicker, which all return false until normalPost is true.
        normalPost = checkPost();
        checkPostModel();
        calcRecentPostRowCount();
    }

    protected boolean checkPost() {
        boolean showable = false;

        // A null status or a null itemType leaves showable false. DELETE and BLIND statuses hide
        // the post, as do FOLDED and FOLDED_LOADING items; every other combination shows it.
        if (status != null) {
            switch (status) {
                case DELETE:
                case BLIND:
                    showable = false;
                    break;
                default:
                    if (itemType != null) {
                        switch (itemType) {
                            case FOLDED:
                            case FOLDED_LOADING:
                                showable = false;
                                break;
                            default:
                                showable = true;
                                break;
                        }
                    }
                    break;
            }
        }

        return showable;
    }

    protected void checkPostModel() {
        // hasHeader and hasBody are only ever set to true here; a later call never clears them.
        if (StringUtils.isNotBlank(userNick) || StringUtils.isNotBlank(userProfileImageProxyUrl)) {
            // header
            hasHeader = true;
        }

        if (StringUtils.isNotBlank(postText) || StringUtils.isNotBlank(urlTitle) || location != null
                || pointedUser.size() > 0 || tags.size() > 0) {
            // body
            hasBody = true;
        }

        // onlyMediaContent is computed only for IMAGE and MOVIE posts, and other types keep its
        // previous value, false by default. It requires no body, no user cover, and no tags,
        // feedback or pickers.
        if (PostType.IMAGE == postType || PostType.MOVIE == postType) {
            onlyMediaContent = false == hasBody && false == userCover && false == hasBodyTag()
                    && false == hasFeedback() && false == hasPicker();
        }
    }

    protected void calcRecentPostRowCount() {
        final int DEFAULT_RECENT_IMAGE_PER_ROW = 3;
        
        int recentImageSize = recentPostList.size();

        // Recent posts are laid out three per row. Up to three items, including none, take one
        // row; otherwise the count is divided and rounded up, so 7 items give 7/3 = 2 plus one row
        // for the remainder, making 3.
        if (recentImageSize <= DEFAULT_RECENT_IMAGE_PER_ROW) {
            recentPostRowCount = 1;
        } else {
            recentPostRowCount = recentImageSize / DEFAULT_RECENT_IMAGE_PER_ROW;
            if (recentImageSize % DEFAULT_RECENT_IMAGE_PER_ROW > 0) {
                ++recentPostRowCount;
            }
        }
    }

    public int getRecentRowCount() {
        return recentPostRowCount;
    }

    public boolean hasHeader() {
        // Header and body are reported only for normal posts, whatever checkPostModel recorded.
        if (false == normalPost) {
            return false;
        }
        return hasHeader;
    }

    public boolean hasBody() {
        if (false == normalPost) {
            return false;
        }
        return hasBody;
    }

    /**
     * Not gated on normalPost, unlike the other has* getters.
     */
    public boolean hasOnlyMediaContent() {
        return onlyMediaContent;
    }

    public boolean hasBodyTag() {
        return normalPost && tags.size() > 0;
    }

    public boolean hasPicker() {
        return normalPost && pickList.size() > 0;
    }

    public boolean hasFeedback() {
        return normalPost && feedbackList.size() > 0;
    }

    public void setNormalPost(boolean normalPost) {
        this.normalPost = normalPost;
    }

    public boolean isNormalPost() {
        return normalPost;
    }

    public void setEventable(boolean eventable) {
        this.eventable = eventable;
    }

    public boolean isEventable() {
        return eventable;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    public String getInitCreated() {

        Calendar currentChecked = Calendar.getInstance();

        // Reformats when nothing is cached or the current time has passed the stored deadline. The
        // deadline is then moved one interval ahead, so the relative time string refreshes at most
        // once a minute.
        if (createdFitCurrent == null || currentChecked.after(lastCheckedCreated)) {
            lastCheckedCreated = currentChecked;
            lastCheckedCreated.add(Calendar.MINUTE, CREATED_CHECK_INTERVAL_MINUTE);

            createdFitCurrent = DateUtils.getDateString(created);
        }
        return createdFitCurrent;
    }

    public void setPostTextEllipsized(SpannableString postTextEllipsized) {
        this.postTextEllipsized = postTextEllipsized;
    }

    public SpannableString getPostTextEllipsized() {
        return postTextEllipsized;
    }

    public int getPostColor() {
        // A value of 0 doubles as "not yet parsed". Color.parseColor throws
        // IllegalArgumentException for a string it cannot read.
        if (postColor == 0 && StringUtils.isNotBlank(postRGB)) {
            postColor = Color.parseColor(postRGB);
        }

        return postColor;
    }

    public String getUrl() {
        // The URL is built once and cached, so later changes to userNick or postId do not update
        // it.
        if (url == null) {
            url = String.format(Locale.US, FORMAT_URL, this.userNick, this.postId);
        }
        return url;
    }

    public String getInitUserProfileUrlFit(int keyRangeSize) {
        // Follows the same cache rule as the media builders: rebuild when nothing is cached or the
        // size differs, and in debug builds the size is not recorded, so every call rebuilds. The
        // OBS URL comes first, then the proxy URL sized by keyRangeSize, otherwise the empty
        // string.
        if (userProfileImageUrlFit == null || this.profileImageRawSize != keyRangeSize) {
            if (!AppConfig.isDebug()) {
                this.profileImageRawSize = keyRangeSize;
            }
            if (!TextUtils.isEmpty(userProfileImageOBSUrl)) {
                userProfileImageUrlFit = ImageUrlBuilder.buildObsUrl(userProfileImageOBSUrl, keyRangeSize, keyRangeSize);
            } else if (!TextUtils.isEmpty(userProfileImageProxyUrl)) {
                userProfileImageUrlFit = ImageUrlBuilder.buildProxy(userProfileImageProxyUrl, keyRangeSize);
            } else {
                userProfileImageUrlFit = "";
            }
        }
        return userProfileImageUrlFit;
    }

    public void setUserProfileImageProxyUrl(String userProfileImageProxyUrl) {
        this.userProfileImageProxyUrl = userProfileImageProxyUrl;
        // Clearing the cached fitted URL makes the next getInitUserProfileUrlFit call rebuild from
        // the new address.
        this.userProfileImageUrlFit = null;
    }

    public String getUserProfileImageProxyUrl() {
        return userProfileImageProxyUrl;
    }

    public void setUserProfileImageOBSUrl(String userProfileImageOBSUrl) {
        this.userProfileImageOBSUrl = userProfileImageOBSUrl;
        this.userProfileImageUrlFit = null;
    }

    public String getUserProfileImageOBSUrl() {
        return userProfileImageOBSUrl;
    }

    /**
     * Object#clone 메소드를 사용하기 위해 public 으로 override 한다.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            // super.clone makes a shallow copy, so lists, containers, media and location are
            // shared with the original. On CloneNotSupportedException the error is logged and null
            // is returned.
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            Base.LOG.error(e.getMessage(), e);
        }
        return obj;
    }

}
