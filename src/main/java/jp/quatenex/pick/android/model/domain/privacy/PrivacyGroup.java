/*
 * Privacy list a post can be shared with, plus the fixed audience levels. Ids 0 to 4 are the
 * built-in levels, which DefaultGroup lists with their label and icon resources, and
 * MIN_OPEN_CUSTOM_GROUP sets 100 apart from them. Equality and hashing use only id and itemType,
 * so the same list shown in two row types counts as two items.
 */
package jp.quatenex.pick.android.model.domain.privacy;

import android.util.SparseArray;

import java.util.Date;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.type.ItemType;

public class PrivacyGroup implements Identifiable, Pullable {

    private static final long serialVersionUID = 2831125131665765388L;

    public static final long OPEN_ALL = 0L;

    public static final long OPEN_I_FOLLOW = 1L;

    public static final long OPEN_THEY_FOLLOW = 2L;

    public static final long OPEN_MUTUAL_FOLLOW = 3L;

    public static final long OPEN_ONLY_ME = 4L;

    public static final long MIN_OPEN_CUSTOM_GROUP = 100L;

    /** リストId */
    public long id;

    public String userHash;

    /** リスト名 */
    public String name;

    /** ユーザー数 */
    public int userCount;

    public Date recentUsed;

    // 以下、中間変数

    public ItemType itemType = ItemType.GENERAL;

    public long getId() {
        return id;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves. This matches equals,
        // which compares id and itemType and ignores name, userCount and recentUsed.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((itemType == null) ? 0 : itemType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PrivacyGroup other = (PrivacyGroup) obj;
        if (id != other.id) return false;
        if (itemType != other.itemType) return false;
        return true;
    }

    public static enum DefaultGroup {
        PUBLIC(OPEN_ALL, R.string.postcommit_public_all_user, R.drawable.post_icon_01),
        PUBLIC_FOLLOWEE(OPEN_I_FOLLOW, R.string.postcommit_public_followee, R.drawable.post_icon_02),
        PUBLIC_FOLLOWER(OPEN_THEY_FOLLOW, R.string.postcommit_public_follower, R.drawable.post_icon_03),
        PUBLIC_EACH_FOLLOW(OPEN_MUTUAL_FOLLOW, R.string.postcommit_public_each_follow, R.drawable.post_icon_04),
        PRIVATE(OPEN_ONLY_ME, R.string.postcommit_public_only_me, R.drawable.post_icon_05);;

        /**
         * Maps each groupId, narrowed to int, to its constant. The ids 0 to 4 fit in an int, so
         * the cast loses nothing.
         */
        static final SparseArray<DefaultGroup> LOOKUP;
        static {
            LOOKUP = new SparseArray<DefaultGroup>();
            for (DefaultGroup e : DefaultGroup.values()) {
                LOOKUP.put((int) e.groupId, e);
            }
        }

        public final long groupId;

        public final int stringResId;

        public final int drawableResId;

        private DefaultGroup(long groupId, int stringResId, int drawableResId) {
            this.groupId = groupId;
            this.stringResId = stringResId;
            this.drawableResId = drawableResId;
        }

        /**
         * Any key with no matching level falls back to PUBLIC, so get(7) returns PUBLIC rather
         * than null.
         */
        public static DefaultGroup get(int key) {
            return LOOKUP.get(key, DefaultGroup.PUBLIC);
        }
    };
}
