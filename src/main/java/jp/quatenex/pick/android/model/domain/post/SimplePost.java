/*
 * Lightweight post record for lists and search. getId returns the sequence id while getKey returns
 * the post id, and the item type marks folded rows. The image URL getters build a sized URL
 * lazily. They prefer the storage image url and otherwise use the media url or the proxy thumbnail
 * url. Each result is cached in transient fields together with the bounds it was built for, so
 * repeated calls with the same size reuse the string.
 */
package jp.quatenex.pick.android.model.domain.post;

import android.graphics.Color;
import android.text.TextUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.util.StringUtils;

public class SimplePost implements Identifiable, Pullable, Searchable, Cloneable {

    private static final long serialVersionUID = -6635696295235229623L;

    public long sequenceId;

    public long postId;

    public String postText;

    public String userHash;

    public String userNick;

    public String postRGB;

    public StatusType status = StatusType.RELEASE;

    public PostType postType = PostType.IMAGE;

    public boolean blind = false;

    public String coverSkinType;

    public String coverHomeSkinType;

    public boolean userCover = false;

    public ItemType itemType = ItemType.GENERAL;

    public String urlTitle;

    public String urlSourceUrl;
    
    protected String mediaUrl;
    
    protected String mediaProxyThumbnailUrl;
    
    protected String obsImageUrl;
    
    /**
     * Cache for getInitMediaUrlFit. The width and height fields below hold the bounds it was built
     * for, with -1 meaning none yet. Being transient, these caches are not carried through Java
     * serialisation.
     */
    private transient String mediaUrlFit = null;
    
    private transient int mediaUrlFitMigWidth = -1;
    
    private transient int mediaUrlFitMigHeight = -1;
    
    private transient String mediaThumbnailUrlFit = null;
    
    private transient int mediaThumbnailUrlFitProxyWidth = -1;
    
    private transient int mediaThumbnailUrlFitProxyHeight = -1;

    /**
     * Parsed form of postRGB, filled on the first call to getPostColor; 0 means not yet parsed.
     */
    private int postColor;

    @Override
    public long getId() {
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

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public boolean isFolded() {
        return ItemType.FOLDED == itemType;
    }

    public int getPostColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A colour
        // that parses to 0 is parsed again on each call, since 0 is also the unparsed marker.
        if (postColor == 0 && StringUtils.isNotBlank(postRGB)) {
            postColor = Color.parseColor(postRGB);
        }
        return postColor;
    }

    public String getInitMediaUrlFit(int maxWidth, int maxHeight) {
        if (mediaUrlFit == null || mediaUrlFitMigWidth != maxWidth || mediaUrlFitMigHeight != maxHeight) {
            // Bounds are recorded only outside debug builds. In debug the stored bounds stay -1,
            // so the URL is rebuilt on every call.
            if (!AppConfig.isDebug()) {
                this.mediaUrlFitMigWidth = maxWidth;
                this.mediaUrlFitMigHeight = maxHeight;
            }

            // Sources are tried in order: obsImageUrl, then mediaUrl. With neither, the result is
            // the empty string, which is cached like any other value.
            if (!TextUtils.isEmpty(obsImageUrl)) {
                mediaUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, maxWidth, maxHeight);
            } else if (!TextUtils.isEmpty(mediaUrl)) {
                mediaUrlFit = ImageUrlBuilder.buildMig(mediaUrl, 0, 0,maxWidth, maxHeight, false, true);
            } else {
                mediaUrlFit = "";
            }

        }
        return mediaUrlFit;
    }

    public String getInitMediaThumbnailUrlFit(int maxWidth, int maxHeight) {
        if (mediaThumbnailUrlFit == null || mediaThumbnailUrlFitProxyWidth != maxWidth || mediaThumbnailUrlFitProxyHeight != maxHeight) {
            
            if (!AppConfig.isDebug()) {
                this.mediaThumbnailUrlFitProxyWidth = maxWidth;
                this.mediaThumbnailUrlFitProxyHeight = maxHeight;
            }
            
            if (!TextUtils.isEmpty(obsImageUrl)) {
                mediaThumbnailUrlFit = ImageUrlBuilder.buildObsUrl(obsImageUrl, maxWidth, maxHeight);
            } else if (!TextUtils.isEmpty(mediaProxyThumbnailUrl)) {
                // Proxy URLs are resized by their longer side only, so 300x200 bounds become
                // buildProxy(url, 300). Other thumbnail URLs go through buildMig with both bounds,
                // like the media URL.
                boolean isProxyUrl = ImageUrlBuilder.isImageProxyUrl(mediaProxyThumbnailUrl);

                mediaThumbnailUrlFit = isProxyUrl ? ImageUrlBuilder.buildProxy(mediaProxyThumbnailUrl, Math.max(maxWidth, maxHeight)) : ImageUrlBuilder.buildMig(mediaProxyThumbnailUrl, 0, 0, maxWidth, maxHeight, false, true);
            } else {
                mediaThumbnailUrlFit = "";
            }
        }
        return mediaThumbnailUrlFit;
    }

    @Override
    public Object clone() {
        Object that = null;
        try {
            that = super.clone();
        } catch (CloneNotSupportedException e) {
            Base.LOG.error(e.getMessage(), e);
        }
        return that;
    }
}
