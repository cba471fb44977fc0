/*
 * Builds the request parameter maps for sorted and paged user lists, and holds string constants
 * for parameter and preference keys. Each SortType carries the server value sent under "sortType"
 * and, for user lists, the parameter name that carries the paging anchor. The builder methods take
 * an optional source map and write into it when one is given, or into a new HashMap otherwise.
 * Callers can therefore pass the result of one builder into the next to collect sort, query,
 * compare and back-paging entries in one map.
 */
package jp.quatenex.pick.android.helper.list;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.DateUtils;

public class SortableHelper {

    /**
     * index is a number used for lookup, textResId the label, sortType the value sent to the
     * server, and compareKey the anchor parameter name. compareKey is null for the two privacy
     * sorts, which getCompareParam never fills.
     */
    public enum SortType {
        /**
         * 알파벳순
         */
        ALPHABET(0, R.string.follow_sorttype_alphabet, "userNick", "compareUserHash"),
        /**
         * 업데이트(게시)순
         */
        UPDATE(1, R.string.follow_sorttype_update, "postDate", "compareUserHash"),
        /**
         * 팔로우 등록순
         */
        FOLLOW(2, R.string.follow_sorttype_follow, "created", "compareCreated"),
        /**
         * 즐겨찾기 추가순
         */
        ADD(3, R.string.favorite_sorttype_added, "created", "compareCreated"),
        /**
         * 프라이버시 > 최신순
         */
        PRIVACT_RECENTUSED(4, R.string.setting_public_sort_recent_date, "recentUsed", null),
        /**
         * 프라이버시 > 이름순
         */
        PRIVACT_ALPHABET(5, R.string.setting_public_sort_name, "groupName", null);

        public final int index;
        public final int textResId;
        public final String sortType;
        public final String compareKey;

        private SortType(int index, int textResId, String sortType, String compareKey) {
            this.index = index;
            this.textResId = textResId;
            this.sortType = sortType;
            this.compareKey = compareKey;
        }

        /**
         * Filled once when the enum class initializes, so get is a map lookup; an index with no
         * constant yields null.
         */
        private static final SparseArray<SortType> LOOKUP = new SparseArray<SortType>();
        static {
            for (SortType s : SortType.values())
                LOOKUP.put(s.index, s);
        }

        public static SortType get(int index) {
            return LOOKUP.get(index);
        }
    }

    public static final int RECENT_IMAGE_SIZE = 2;
    public static final int RECOMMEND_USER_SIZE = 4;

    public static final String PARAM_SORTTYPE = "sortType";
    public static final String PARAM_QUERY = "query";

    public static final String PREFERENCE_NAME = "sortType";
    public static final String PREFERENCE_FOLLOW_KEY = "follow_";
    public static final String PREFERENCE_FAVORITE_KEY = "favorite";
    public static final String PREFERENCE_POINTED_KEY = "pointed_";
    public static final String PREFERENCE_SETTING_PRIVACY_KEY = "setting_privacy";
    public static final String PREFERENCE_PRIVACY_FAVORITE_KEY = "privacy_favorite";
    public static final String PREFERENCE_PRIVACY_KEY = "privacy_";
    public static final String PREFERENCE_PROFILE_PRIVACY_KEY = "profile_privacy";

    public static final String PREFERENCE_SETTING_PRIVACYGROUP_KEY = "setting_privacygroup";

    /**
     * Adds the sort value to the source map itself when one is given; a null sortType leaves the
     * map unchanged.
     */
    public static Map<String, String> getSortParam(SortType sortType, Map<String, String> sourceParamMap) {
        Map<String, String> sortMap = getNullSafeMap(sourceParamMap);
        if (sortType != null) {
            sortMap.put(SortableHelper.PARAM_SORTTYPE, sortType.sortType);
        }
        return sortMap;
    }

    /**
     * Only PRIVACT_RECENTUSED selects the recent-use sort; every other constant falls back to the
     * groupName value. sortType must not be null, since a switch on null throws
     * NullPointerException.
     */
    public static Map<String, String> getPrivacyGroupSortParam(SortType sortType) {
        Map<String, String> sortMap = getNullSafeMap(null);

        switch (sortType) {
        case PRIVACT_RECENTUSED:
            sortMap.put(PARAM_SORTTYPE, SortType.PRIVACT_RECENTUSED.sortType);
            break;
        default:
            sortMap.put(PARAM_SORTTYPE, SortType.PRIVACT_ALPHABET.sortType);

        }

        return sortMap;
    }

    /**
     * The query is added only together with a non-null sortType, under the same key as
     * PARAM_QUERY.
     */
    public static Map<String, String> getSortParam(SortType sortType, String query, Map<String, String> sourceParamMap) {
        Map<String, String> sortMap = getNullSafeMap(sourceParamMap);
        if (sortType != null) {
            sortMap.put(SortableHelper.PARAM_SORTTYPE, sortType.sortType);
            sortMap.put("query", query);
        }
        return sortMap;
    }

    /**
     * Supplies the paging anchor from the given user: the user hash for the alphabet and update
     * sorts, and the created date as a string for the follow and add sorts. Privacy sorts or a
     * null user add nothing.
     */
    public static Map<String, String> getCompareParam(SortType sortType, GraphUser graphUser, Map<String, String> sourceParamMap) {
        Map<String, String> compareMap = getNullSafeMap(sourceParamMap);
        if (sortType != null && graphUser != null) {
            switch (sortType) {
            case ALPHABET:
            case UPDATE:
                compareMap.put(sortType.compareKey, graphUser.userHash);
                break;
            case ADD:
            case FOLLOW:
                compareMap.put(sortType.compareKey, DateUtils.getStringFromDate(graphUser.created));
                break;
            default:
                break;
            }
        }
        return compareMap;
    }

    /**
     * back 조건 비교 파라미터 생성
     * @param listSize - 최소 아이템 수 (기본 리스트 크기보다 작으면 기본값 사용)
     * @param graphUser - 비교 기준 사용자
     * @param sourceParamMap - source param
     */
    public static Map<String, String> getBackConditionCompareParam(int listSize, GraphUser graphUser, Map<String, String> sourceParamMap) {
        // Sends at least the default list item size; e.g. with a default of 20, listSize 10
        // becomes "20" and listSize 30 stays "30". For a null user the whole block is skipped,
        // including "back" set to "true".
        Map<String, String> backConditionCompareMap = getNullSafeMap(sourceParamMap);
        if(graphUser != null) {
            int defaultListSize = ListViewHelper.getListItemSize();
            backConditionCompareMap.put("listSize", String.valueOf(listSize>defaultListSize ?listSize :defaultListSize));
            backConditionCompareMap.put("compareUserHash", graphUser.userHash);
            backConditionCompareMap.put("back", "true");
        }
        return backConditionCompareMap;
    }

    /**
     * Returns the given map itself, not a copy, so the builders change the caller's map in place.
     */
    private static Map<String, String> getNullSafeMap(Map<String, String> map) {
        return map == null ? new HashMap<String, String>() : map;
    }
}
