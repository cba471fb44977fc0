/*
 * Direct message between two users, identified by messageId and compared by it alone. The userHash
 * and nick fields describe the author, the target fields the other side, and the helper methods
 * take the caller's own hash to pick out the partner's side. onPostExecute derives the block flag
 * from userStatus, and the thumbnail getters build and cache sized profile image URLs per side,
 * preferring the OBS URL over the proxy URL.
 */
package jp.quatenex.pick.android.model.domain.dm;

import android.text.TextUtils;

import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.type.ItemType;

public class DirectMessage implements Identifiable, Pullable, PostProcessable {

    private static final long serialVersionUID = -100095812067972746L;

    /**
     * Values returned by sendType, telling whether the caller's hash matches the message's
     * userHash.
     */
    public static final String DM_TYPE_SEND = "send";
    public static final String DM_TYPE_RECV = "receive";

    public long messageId = 0L;
    public String messageText = "";

    public String userHash = "";
    public String userNick = "";
    public String targetUserHash = "";
    public String targetUserNick = "";

    public String userProfileImageUrl = "";
    public String userProfileImageProxyUrl = "";
    public String targetUserProfileImageUrl = "";
    public String targetUserProfileImageProxyUrl = "";
    public String userProfileOBSImageUrl;
    public String targetUserOBSProfileImageUrl;

    public boolean newMessage = false;

    public Date created = new Date();
    /**
     * Defaults to "" so calcBlocked's equals call works even when no status was assigned.
     */
    public String userStatus = "";
    public String status = "";
    public String followStatus = "";

    public String directSendMessageType = "";
    public String directReceiveMessageType = "";

    public String refererType = "";
    public String refererTypeCode = "";

    public String coverSkinType;
    public String coverHomeSkinType;

    protected String dateOriginString = "";

    public ItemType itemType = ItemType.GENERAL;

    // 차단 관련 정보
    private boolean block;

    @Override
    public long getId() {
        return messageId;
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
    public void onPostExecute() {
        calcBlocked();
    }

    protected void calcBlocked() {
        // Only the exact, case-sensitive value "BLOCK" marks the message as blocked.
        block = userStatus.equals("BLOCK");
    }

    //////////////////////////////////////////////////
    // 유틸성 메소드
    //////////////////////////////////////////////////

    public boolean isSender(String senderHash) {
        // Calls equals on the argument, so senderHash must not be null; true only when it matches
        // the author's userHash.
        return senderHash.equals(userHash);
    }

    public String getMyNick(String hash) {
        // Returns the nick of whichever side the given hash is; any hash other than userHash is
        // treated as the target side.
        return hash.equals(userHash) ? userNick : targetUserNick;
    }

    public String getPartnerHash(String hash) {
        // Any hash that is not userHash, even one matching neither side, yields userHash as the
        // partner.
        return hash.equals(userHash) ? targetUserHash : userHash;
    }

    public String getPartnerNick(String hash) {
        return hash.equals(userHash) ? targetUserNick : userNick;
    }

    public String sendType(String hash) {
        // Example: with userHash "a", sendType("a") gives DM_TYPE_SEND and any other hash gives
        // DM_TYPE_RECV.
        return hash.equals(userHash) ? DM_TYPE_SEND : DM_TYPE_RECV;

    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        // A value set here lasts only until the next onPostExecute recomputes it from userStatus.
        this.block = block;
    }

    //////////////////////////////////////////////////
    // Image Url
    //////////////////////////////////////////////////

    private int initSenderThumbProxyWidth = 0;
    /**
     * Per-side caches: the last built thumbnail URL and the width and height it was built for,
     * kept separately for sender and receiver so both can stay cached at once.
     */
    private int initSenderThumbProxyHeight = 0;
    private String initSenderThumbURL = null;

    private int initRecieverThumbProxyWidth = 0;
    private int initRecieverThumbProxyHeight = 0;
    private String initRecieverThumbURL = null;

    public String getInitSenderThumbURL(int proxyWidth, int proxyHeight) {
        // Rebuilds on first use or when the requested size changes; if AppConfig.isDebug() is true
        // the size is not recorded, so calls with non-zero sizes rebuild every time.
        if (initSenderThumbURL==null || proxyWidth != initSenderThumbProxyWidth || proxyHeight != initSenderThumbProxyHeight) {
            if (!AppConfig.isDebug()) {
                initSenderThumbProxyWidth = proxyWidth;
                initSenderThumbProxyHeight = proxyHeight;
            }
            // Thumbnails are requested square at the larger side: 80 by 60 becomes 80 by 80 for
            // OBS and 80 for the proxy.
            int obsRawSize = Math.max(proxyWidth, proxyHeight);
            if (!TextUtils.isEmpty(userProfileOBSImageUrl)) {
                initSenderThumbURL = ImageUrlBuilder.buildObsUrl(userProfileOBSImageUrl, obsRawSize, obsRawSize);
            } else if (!TextUtils.isEmpty(userProfileImageProxyUrl)) {
                initSenderThumbURL = ImageUrlBuilder.buildProxy(userProfileImageProxyUrl, obsRawSize);
            } else {
                // Empty string rather than null when no image exists, so the result counts as
                // cached and is not rebuilt until the size changes.
                initSenderThumbURL = "";
            }
        }
        return initSenderThumbURL;
    }

    public String getInitReceiverThumbURL(int proxyWidth, int proxyHeight) {
        // Same cache rule as the sender side, applied to the target user's OBS and proxy profile
        // URLs.
        if (initRecieverThumbURL==null || proxyWidth != initRecieverThumbProxyWidth || proxyHeight != initRecieverThumbProxyHeight) {
            if (!AppConfig.isDebug()) {
                initRecieverThumbProxyWidth = proxyWidth;
                initRecieverThumbProxyHeight = proxyHeight;
            }
            int obsRawSize = Math.max(proxyWidth, proxyHeight);
            if (!TextUtils.isEmpty(targetUserOBSProfileImageUrl)) {
                initRecieverThumbURL = ImageUrlBuilder.buildObsUrl(targetUserOBSProfileImageUrl, obsRawSize, obsRawSize);
            } else if (!TextUtils.isEmpty(targetUserProfileImageProxyUrl)) {
                initRecieverThumbURL = ImageUrlBuilder.buildProxy(targetUserProfileImageProxyUrl, obsRawSize);
            } else {
                initRecieverThumbURL = "";
            }
        }
        return initRecieverThumbURL;
    }

    public String getInitPartnerThumbURL(String myHash, int proxyWidth, int proxyHeight) {
        // If the caller wrote the message the partner is the receiver, otherwise the sender;
        // isSender needs a non-null myHash.
        return isSender(myHash) ? getInitReceiverThumbURL(proxyWidth, proxyHeight) : getInitSenderThumbURL(proxyWidth, proxyHeight);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit messageId into an int by XORing its two halves; messageId 5 gives 31 *
        // 1 + 5 = 36. This matches equals, which compares only messageId.
        result = prime * result + (int) (messageId ^ (messageId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof lets a subclass instance compare equal to a DirectMessage with the same
        // messageId.
        if (!(obj instanceof DirectMessage))
            return false;
        DirectMessage other = (DirectMessage) obj;
        if (messageId != other.messageId)
            return false;
        return true;
    }

}
