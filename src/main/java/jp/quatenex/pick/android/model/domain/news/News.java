/*
 * Holds one notification entry as read from JSON, with defaults so that most fields are non-null
 * even when a key is absent, and derives display decisions from those fields. Type checks test
 * newsType, status checks test postStatusCode, and the image getters choose between an OBS URL and
 * a proxy URL. itemType is separate per-item list state, read and written through the Pullable
 * methods.
 */
package jp.quatenex.pick.android.model.domain.news;

import android.text.TextUtils;

import java.util.Date;

import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.NewsItemType;
import jp.quatenex.pick.android.model.type.NewsType;
import com.google.gson.annotations.SerializedName;

public class News implements Identifiable, Pullable {

    private static final long serialVersionUID = 1263684179148588179L;

    public long newsId = 0L;
    public NewsType newsType = NewsType.NONE;
    public String userHash = "";
    public boolean confirmFlag = true;
    public long postId = 0L;
    public int othersCount = 0;
    /**
     * The JSON key postTypeCode fills this field, so the field name differs from the wire name.
     */
    @SerializedName("postTypeCode")
    public NewsItemType newsItemType = NewsItemType.NONE;
    public String postStatusCode = "";
    public String createUserProfileImageUrl;
    public String createUserProfileOBSImageUrl;
    public String createUserProfileImageProxyUrl = "";
    public Date created = new Date();
    public String createUserHash;
    public String createUserNick;
    public String newsImageUrl;
    public String newsImageProxyUrl = "";
    public String newsOBSImageUrl;
    public String createSnsName;
    public String coverSkinType;
    public String coverHomeSkinType;
    public String createCoverSkinType;
    public String createCoverHomeSkinType;

    public ItemType itemType = ItemType.GENERAL;

    @Override
    public long getId() {
        return newsId;
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * A positive othersCount marks an entry that stands for several notifications; a count of zero
     * or below counts as single.
     */
    public boolean isDuplicateNews() {
        return othersCount > 0;
    }

    /**
     * Compares the literal status codes. postStatusCode defaults to the empty string, which
     * matches neither code.
     */
    public boolean isBlockPost() {
        return postStatusCode.equals("B");
    }

    public boolean isDeletedPost() {
        return postStatusCode.equals("D");
    }

    public boolean isSnsNewsType() {
        // Three NewsType values count as SNS types; any other value, including NONE, gives false.
        if (newsType == NewsType.FACEBOOK || newsType == NewsType.TWITTER || newsType == NewsType.LINE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFollowNewsType() {
        if (newsType == NewsType.FOLLOW) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFavoriteNewsType() {
        if (newsType == NewsType.FAVORITE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefers the OBS URL when it is non-empty and otherwise falls back to the proxy URL. The
     * proxy URL defaults to the empty string, so with nothing set the result is empty rather than
     * null.
     */
    public String getValidProfileImageUrl() {
        return TextUtils.isEmpty(createUserProfileOBSImageUrl) ? createUserProfileImageProxyUrl
                : createUserProfileOBSImageUrl;
    }

    /**
     * Uses the same preference as the profile image: the OBS URL first, then the proxy URL.
     */
    public String getValidNewsImageUrl() {
        return TextUtils.isEmpty(newsOBSImageUrl) ? newsImageProxyUrl : newsOBSImageUrl;
    }
}
