/*
 * Catalogues the kinds of post list, tying each to a server request path and one or two nclick
 * area code strings. Callers get a path from a constant with getPath, then classify it through
 * boolean predicates that decide cookie use, ordering, privacy and tag or country grouping.
 * getCacheCategory combines two of those predicates, and getNewPostCheckerBeanName maps lists to
 * one of two bean name constants. Each predicate is a switch over a fixed set of constants with a
 * false default, and the only state is the per-constant fields set by the constructors.
 */
package jp.quatenex.pick.android.constant;

import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.helper.cache.CacheProxy;

public enum ListType {
    ALL_HOT_PICK("/posts/hotpick/hot", "hpc_hot"),
    ALL_IMAGE_HOT_PICK("/posts/image/hotpick/hot", "hpc_hot"),
    ALL_USER_HOT_PICK("/posts/user/hotpick/hot", "hpc_hot"),

    ALL_NEW_PICK("/posts/hotpick/new", "hpc_new"),
    ALL_IMAGE_NEW_PICK("/posts/image/hotpick/new", "hpc_new"),
    ALL_USER_NEW_PICK("/posts/user/hotpick/new", "hpc_new"),

    ALL_TAG_PICK("/tags/home", "hpc_tag"),

    ALL_COUNTRY_PICK("/country/popular", "hpc_ctr"),

    FRIENDS_HOT_PICK("/posts/friends/hot", "fds_hot"),
    FRIENDS_IMAGE_HOT_PICK("/posts/image/friends/hot", "fds_hot"),
    FRIENDS_NEW_PICK("/posts/friends/new", "fds_new"),
    FRIENDS_IMAGE_NEW_PICK("/posts/image/friends/new", "fds_new"),

    /**
     * MY_PHOTO and the three constants after it override getPath(String) to fill the user ID into
     * the %s of defaultPath, passing userId to AssertException.assertNotNull first; for example
     * MY_PICK with "42" yields "/posts/pick/42".
     */
    MY_PHOTO("/posts/post/%s", "usr_pht", "myp_pht") {
        @Override
        public String getPath(String userId) {
            AssertException.assertNotNull(userId);
            return String.format(Locale.US, defaultPath, userId);
        }
    },

    MY_IMAGE_PHOTO("/posts/image/post/%s", "usr_pht", "myp_pht") {
        @Override
        public String getPath(String userId) {
            AssertException.assertNotNull(userId);
            return String.format(Locale.US, defaultPath, userId);
        }
    },

    MY_PICK("/posts/pick/%s", "usr_pck", "myp_pck") {
        @Override
        public String getPath(String userId) {
            AssertException.assertNotNull(userId);
            return String.format(Locale.US, defaultPath, userId);
        }
    },

    MY_IMAGE_PICK("/posts/image/pick/%s", "usr_pck", "myp_pck") {
        @Override
        public String getPath(String userId) {
            AssertException.assertNotNull(userId);
            return String.format(Locale.US, defaultPath, userId);
        }
    },

    TAG_HOT_PICK("/tags/hot", "tag_hot"),
    TAG_IMAGE_HOT_PICK("/tags/image/hot", "tag_hot"),
    TAG_NEW_PICK("/tags/new", "tag_new"),
    TAG_IMAGE_NEW_PICK("/tags/image/new", "tag_new"),

    COUNTRY_HOT_PICK("/country/hot", "country_hot"),
    COUNTRY_IMAGE_HOT_PICK("/country/image/hot", "country_hot"),
    COUNTRY_NEW_PICK("/country/new", "country_new"),
    COUNTRY_IMAGE_NEW_PICK("/country/image/new", "country_new"),

    MY_FOLLOWING("/posts/following", "usr_flw", "myp_flw"),
    MY_FOLLOWER("/posts/follower", "usr_flr", "myp_flr"),
    MY_RECOMMEND("/posts/recommend", "rmu"),
    MY_POINTED("/user/pointed", "usr_pnt");

    /**
     * Request path for the list; in the four constants that override getPath(String) it is a
     * format template with a single %s.
     */
    public String defaultPath;
    /**
     * Image and non-image variants of one list share this code, e.g. ALL_HOT_PICK and
     * ALL_IMAGE_HOT_PICK both use "hpc_hot".
     */
    public String nclickAreaCode;
    /**
     * Assigned only by the three-argument constructor, so it stays null for every constant built
     * with two arguments, such as ALL_HOT_PICK or MY_RECOMMEND.
     */
    public String nclickMyAreaCode;

    /**
     * Return values of getNewPostCheckerBeanName.
     */
    public static final String FRIEND_NEW_POST_CHECKER = "friendNewPostChecker";
    public static final String HOT_NEW_POST_CHECKER = "hotNewPostChecker";

    private ListType(String defaultPath, String nclickAreaCode) {
        this.defaultPath = defaultPath;
        this.nclickAreaCode = nclickAreaCode;
    }

    private ListType(String defaultPath, String nclickAreaCode, String nclickMyAreaCode) {
        this(defaultPath, nclickAreaCode);
        this.nclickMyAreaCode = nclickMyAreaCode;
    }

    /**
     * Used by every constant except the four MY_ photo and pick overrides: the user ID is ignored
     * and defaultPath is returned as is.
     */
    public String getPath(String userId) {
        return defaultPath;
    }

    /**
     * No constant overrides this overload, so it returns defaultPath for every constant regardless
     * of pickId.
     */
    public String getPath(long pickId) {
        return defaultPath;
    }

    /**
     * True for the four FRIENDS_ lists plus ALL_COUNTRY_PICK; any other constant falls through the
     * switch and keeps false.
     */
    public boolean needCookie() {
        boolean result = false;
        switch (this) {
            case FRIENDS_HOT_PICK:
            case FRIENDS_IMAGE_HOT_PICK:
            case FRIENDS_NEW_PICK:
            case FRIENDS_IMAGE_NEW_PICK:
            case ALL_COUNTRY_PICK:

                result = true;
                break;
        }
        return result;
    }

    // 리스트가 포스트 ID순으로 내림차순 정렬되어 있는지
    public boolean isSequenceOrder() {
        boolean result = false;

        // Unlisted constants, including every TAG_ and COUNTRY_ list, keep the false default.
        switch (this) {
            case FRIENDS_HOT_PICK:
            case FRIENDS_IMAGE_HOT_PICK:
            case ALL_HOT_PICK:
            case ALL_IMAGE_HOT_PICK:
            case ALL_NEW_PICK:
            case ALL_IMAGE_NEW_PICK:
            case MY_PICK:
            case MY_IMAGE_PHOTO:
                result = true;
                break;
        }
        return result;
    }

    /**
     * The set is the four FRIENDS_ lists and the four MY_ photo and pick lists; MY_FOLLOWING,
     * MY_FOLLOWER, MY_RECOMMEND and MY_POINTED return false. getCacheCategory checks this first.
     */
    public boolean isPrivateList() {
        boolean result = false;
        switch (this) {
            case FRIENDS_HOT_PICK:
            case FRIENDS_IMAGE_HOT_PICK:
            case FRIENDS_NEW_PICK:
            case FRIENDS_IMAGE_NEW_PICK:
            case MY_PICK:
            case MY_IMAGE_PHOTO:
            case MY_PHOTO:
            case MY_IMAGE_PICK:
                result = true;
                break;
        }
        return result;
    }

    public boolean isFriendsList() {
        boolean result = false;
        switch (this) {
            case FRIENDS_HOT_PICK:
            case FRIENDS_IMAGE_HOT_PICK:
            case FRIENDS_NEW_PICK:
            case FRIENDS_IMAGE_NEW_PICK:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Only MY_PICK and MY_IMAGE_PICK; the ALL_ and FRIENDS_ pick lists return false.
     */
    public boolean isPickList() {
        boolean result = false;
        switch (this) {
            case MY_PICK:
            case MY_IMAGE_PICK:
                result = true;
                break;
        }
        return result;
    }

    /**
     * The isMyStoires set plus MY_FOLLOWING and MY_FOLLOWER; MY_RECOMMEND and MY_POINTED return
     * false despite their prefix.
     */
    public boolean isMyContainer() {
        boolean result = false;
        switch (this) {
            case MY_PICK:
            case MY_IMAGE_PHOTO:
            case MY_PHOTO:
            case MY_IMAGE_PICK:
            case MY_FOLLOWING:
            case MY_FOLLOWER:
                result = true;
                break;
        }
        return result;
    }

    public boolean isMyStoires() {
        boolean result = false;
        switch (this) {
            case MY_PICK:
            case MY_IMAGE_PHOTO:
            case MY_PHOTO:
            case MY_IMAGE_PICK:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Covers the TAG_ and COUNTRY_ lists but not ALL_TAG_PICK or ALL_COUNTRY_PICK;
     * isTagRelatedCountry is true for the COUNTRY_ half of this set only.
     */
    public boolean isTagRelated() {
        boolean result = false;
        switch (this) {
            case TAG_HOT_PICK:
            case TAG_IMAGE_HOT_PICK:
            case TAG_NEW_PICK:
            case TAG_IMAGE_NEW_PICK:
            case COUNTRY_HOT_PICK:
            case COUNTRY_IMAGE_HOT_PICK:
            case COUNTRY_NEW_PICK:
            case COUNTRY_IMAGE_NEW_PICK:
                result = true;
                break;
        }
        return result;
    }

    public boolean isTagRelatedCountry() {
        boolean result = false;
        switch (this) {
            case COUNTRY_HOT_PICK:
            case COUNTRY_IMAGE_HOT_PICK:
            case COUNTRY_NEW_PICK:
            case COUNTRY_IMAGE_NEW_PICK:
                result = true;
                break;
        }
        return result;
    }

    /**
     * 백그라운드로 업로드 하는 아이템이 있어서 리스트를 갱신할 때 처리가 필요한 리스트 들에 대한 판별
     */
    public boolean isBackgroundUploadRelated() {
        boolean result = false;
        // Only the two friends "new" lists qualify; FRIENDS_HOT_PICK and FRIENDS_IMAGE_HOT_PICK
        // return false.
        switch (this) {
            case FRIENDS_NEW_PICK:
            case FRIENDS_IMAGE_NEW_PICK:
                result = true;
                break;
        }

        return result;
    }

    public CacheProxy.Category getCacheCategory() {
        // Private wins, then tag, else public: FRIENDS_HOT_PICK gives PRIVATE_POST_LIST,
        // COUNTRY_NEW_PICK gives TAG_POST_LIST, and ALL_COUNTRY_PICK, in neither set, gives
        // PUBLIC_POST_LIST; the two sets share no constant.
        return isPrivateList() ? CacheProxy.Category.PRIVATE_POST_LIST : (isTagRelated() ? CacheProxy.Category.TAG_POST_LIST
                : CacheProxy.Category.PUBLIC_POST_LIST);
    }

    public String getNewPostCheckerBeanName() {
        // Stays null for lists with no checker, such as MY_PICK or any TAG_ list, so callers must
        // handle null.
        String result = null;

        switch (this) {
            case FRIENDS_HOT_PICK:
            case FRIENDS_IMAGE_HOT_PICK:
            case FRIENDS_NEW_PICK:
            case FRIENDS_IMAGE_NEW_PICK:
                result = FRIEND_NEW_POST_CHECKER;
                break;
            case ALL_HOT_PICK:
            case ALL_IMAGE_HOT_PICK:
            case ALL_NEW_PICK:
            case ALL_IMAGE_NEW_PICK:
            case ALL_USER_HOT_PICK:
            case ALL_USER_NEW_PICK:
                result = HOT_NEW_POST_CHECKER;
                break;
        }
        return result;
    }
}
