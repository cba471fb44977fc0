/*
 * One thumbnail entry in a popular or recent feed. It is identified by sequenceId through
 * Identifiable and keyed by postId through Searchable.
 */
package jp.quatenex.pick.android.model.domain.tag;

import android.text.TextUtils;

import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Searchable;

/**
 * 인기/최신 피드 썸네일
 */
public class TagHomeThumbnail implements Identifiable, Searchable {
    private static final long serialVersionUID = -6027801833459180440L;

    public long sequenceId;

    public long postId;

    public String obsImageUrl;

    public String mediaProxyThumbnailUrl;

    @Override
    public long getId() {
        return sequenceId;
    }

    public String getValidThumbnailUrl() {
        // Prefers obsImageUrl. A null or empty value falls back to mediaProxyThumbnailUrl, which
        // may itself be null.
        return TextUtils.isEmpty(obsImageUrl) ? mediaProxyThumbnailUrl : obsImageUrl;
    }

    @Override
    public long getKey() {
        return postId;
    }
}
