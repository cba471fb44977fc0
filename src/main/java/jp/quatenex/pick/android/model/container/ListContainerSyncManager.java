/*
 * Keeps list containers in step after a post changes, and also trims and searches lists.
 * Containers are registered per fragment in a static concurrent map keyed by the fragment's hash
 * code. updateListContainer walks every registered entry and merges the edited post's fields into
 * the matching item of each list. Entries stay in the map until unregisterListContainer is called
 * with the same fragment. The truncate methods cut a container down to a cap, and the find methods
 * return an item's index by its Searchable key.
 */
package jp.quatenex.pick.android.model.container;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.StatusType;

/**
 * 포스트가 수정되는 경우 등록된 다른 리스트 컨테이너에도 변경 내용을 반영해 주는 클래스
 */
public class ListContainerSyncManager {

    /**
     * The item cap used by the overloads that take no limit.
     */
    public static final int MAX_LIST_ITEM_IN_CACHE = 39;

    /**
     * Shared by every fragment and thread. It maps a fragment's hash-code string to its
     * registration, with at most one entry per key.
     */
    private static final ConcurrentHashMap<String, ListContainerItem<? extends Identifiable>> listContainerItemMap = new ConcurrentHashMap<String, ListContainerItem<? extends Identifiable>>();

    /**
     * The same value the find methods return when nothing matches.
     */
    public static final int NOT_FOUND = -1;

    /**
     * Tells matches which index to move the lower bound past. NORMAL uses the midpoint for a
     * direct probe; ASCEND uses the probed index j when the probe slid forward past non-positive
     * keys.
     */
    enum Direction {
        NORMAL,
        ASCEND
    };

    /**
     * The mutable search window shared between findIndexEffective and matches, so that matches can
     * narrow it in place.
     */
    private static final class Bound {

        int high;

        int low;

        int mid;
    }

    /**
     * Trims to the default cap of 39 items.
     */
    public static <T extends Identifiable> ListContainer<T> truncateList(ListContainer<T> listContainer) {
        return truncateList(listContainer, MAX_LIST_ITEM_IN_CACHE);
    }

    /**
     * Gives the same result as truncateList with the default cap.
     */
    public static <T extends Identifiable> ListContainer<T> truncateListAndModifyFoldedCount(ListContainer<T> listContainer) {
        ListContainer<T> truncatedContainer = truncateList(listContainer, MAX_LIST_ITEM_IN_CACHE);
        return truncatedContainer;
    }

    /**
     * Gives the same result as truncateList with the given cap.
     */
    public static <T extends Identifiable> ListContainer<T> truncateListAndModifyFoldedCount(ListContainer<T> listContainer,
            int max_item) {
        ListContainer<T> truncatedContainer = truncateList(listContainer, max_item);
        return truncatedContainer;
    }

    /**
     * Returns the same container when it already fits. Otherwise it builds a new ListContainer
     * holding the first max_item items, copies the count, factory and layout fields, and sets
     * hasNext to true because items were cut. For example, 50 items with a cap of 39 keep indices
     * 0 to 38. The source container's list is left unmodified.
     */
    public static <T extends Identifiable> ListContainer<T> truncateList(ListContainer<T> listContainer, int max_item) {
        if (listContainer.size() > max_item) {
            ListContainer<T> result = new ListContainer<T>();
            result.totalCount = listContainer.totalCount;
            result.hasNext = true;
            result.itemFactory = listContainer.itemFactory;
            result.itemsPerRow = listContainer.itemsPerRow;
            // The position is first set against the cap, then set again below with the final size
            // once trailing items may have been removed.
            result.setListViewPosition(listContainer.position, listContainer.rowPosition, listContainer.headerCount,
                    listContainer.yPosition, max_item);
            Iterator<T> i = listContainer.list.iterator();
            int index = 0;
            while (i.hasNext() && (index <= max_item - 1)) {
                T item = i.next();
                result.add(item);
                index++;
            }
            // Called with the last index of the trimmed list, before the position is recalculated
            // for the resulting size.
            result.removeStraightNoneItemBottomUp(result.size() - 1);
            result.setListViewPosition(result.position, result.rowPosition, result.headerCount, listContainer.yPosition,
                    result.size());
            listContainer = result;
        }
        return listContainer;
    }

    /**
     * A linear scan that returns the first index whose key equals searchID, or -1. It works on a
     * list in any order.
     */
    public static <T extends Searchable> int findIndex(List<T> list, long searchID) {
        for (int i = 0; i < list.size(); i++) {
            T model = list.get(i);
            if (searchID == model.getKey()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ID 검색을 효율적으로 하기 위해서 만든 이분검색
     */
    public static <T extends Searchable> int findIndexEffective(ArrayList<T> list, long searchID) {

        // A binary search over a list whose positive keys descend as the index rises: a middle key
        // larger than searchID moves the search toward higher indices. Keys of zero or below are
        // never compared directly; the search steps past them to the next positive key.
        Bound b = new Bound();

        b.low = 0;
        b.high = list.size() - 1;

        while (b.low <= b.high) {
            // take the mid element
            b.mid = (b.low + b.high) / 2;

            // 키가 0 이하인 항목은 건너뛰고 그 다음 양수 키로 비교한다.
            long compareID = list.get(b.mid).getKey();
            // When the middle key is zero or below, scan forward inside the window to the first
            // positive key and compare that one instead. For example, with keys [9, 0, 0, 5] and
            // searchID 5, mid is 1; the scan skips index 2 and returns 3.
            if (compareID <= 0L) {
                boolean isAfterZero = false;
                for (int j = b.mid + 1; j <= b.high; j++) {
                    compareID = list.get(j).getKey();
                    if (compareID <= 0L) {
                        continue;
                    } else {
                        isAfterZero = true;
                        // '0' 영역을 벗어난 이후
                        if (matches(b, searchID, compareID, j, Direction.ASCEND)) {
                            return j;
                        } else {
                            // A positive key was compared and matches has already moved a bound,
                            // so the outer loop continues with the narrowed window.
                            break;
                        }
                    }
                }

                // '0' 영역을 전부 넘어섰는데도 아무것도 안나온 경우
                if (!isAfterZero) {
                    // Every key from mid to high is zero or below, so that whole upper part is
                    // dropped.
                    b.high = b.mid - 1;
                }
            } else {
                if (matches(b, searchID, compareID, b.mid, Direction.NORMAL)) {
                    return b.mid;
                }
            }
        }

        return -1;
    }

    /**
     * Returns true on equality. Otherwise it narrows b: a larger key moves low past mid (NORMAL)
     * or past j (ASCEND), and a smaller key moves high below mid. For example, with keys [9, 7, 5]
     * and searchID 5, the first probe at index 1 sees 7 > 5, so low becomes 2 and the next probe
     * finds 5.
     */
    private static boolean matches(Bound b, long searchID, long compareID, int j, Direction direction) {
        boolean matched = false;

        if (compareID == searchID) {
            matched = true;
        } else if (compareID > searchID) {
            switch (direction) {
                case NORMAL:
                    b.low = b.mid + 1;
                    break;
                case ASCEND:
                    b.low = j + 1;
                    break;
            }
        } else if (compareID < searchID) {
            b.high = b.mid - 1;
        }
        return matched;
    }

    /**
     * Does nothing if fragment or listContainer is null. Because the key is the fragment's
     * hash-code string, registering the same fragment again logs a message and replaces its entry.
     * A tagId of 0 marks a container that updates skip the tag check for.
     */
    public static <T extends Identifiable> void registerListContainer(Fragment fragment, ListType listType, ListContainer<T> listContainer, int tagId) {
        if (fragment == null || listContainer == null) {
            return;
        }
        String key = String.valueOf(fragment.hashCode());
        if (listContainerItemMap.containsKey(key)) {
            Base.LOG.debug("ListContainerHelper.registListCntainer() - already added fragment: " + fragment);
        }
        ListContainerItem<T> item = new ListContainerItem<T>(listType, listContainer, tagId);
        listContainerItemMap.put(key, item);
    }

    /**
     * Removes the fragment's entry. It is a no-op for null or for a fragment that was never
     * registered.
     */
    public static void unregisterListContainer(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        String key = String.valueOf(fragment.hashCode());
        listContainerItemMap.remove(key);
    }

    /**
     * Pushes an edited post into every registered container. Containers with tagId 0 get a plain
     * merge. Tagged containers are also told whether the post still carries their tag, which
     * decides whether the item is marked deleted. The map's enumeration is weakly consistent, so
     * entries added or removed during the walk may or may not be visited.
     */
    public static void updateListContainer(Post post) {
        Enumeration<ListContainerItem<? extends Identifiable>> elements = listContainerItemMap.elements();
        while (elements.hasMoreElements()) {
            ListContainerItem<? extends Identifiable> item = elements.nextElement();
            if (item.tagId == 0) {
                item.updateItem(post);
            } else {
                boolean containTag = containTag(post, item.tagId);
                item.updateItem(post, containTag);
            }
        }
    }

    /**
     * True only when post is non-null and one of its tags has a tagId equal to tagIdx.
     */
    protected static boolean containTag(Post post, int tagIdx) {
        boolean result = false;
        if (post != null) {
            for (Tag tag : post.tags) {
                if (tag.tagId == tagIdx) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * One registration: the list type that steers the merge rules, the container kept in sync, and
     * the tag filter (0 for none).
     */
    private static final class ListContainerItem<T extends Identifiable> {

        final ListType listType;

        final ListContainer<T> listContainer;

        final int tagId;

        public ListContainerItem(ListType listType, ListContainer<T> listContainer, int tagId) {
            this.listType = listType;
            this.listContainer = listContainer;
            this.tagId = tagId;
        }

        /**
         * Finds the first item whose Searchable key equals the post's key and merges into it; post
         * is itself cast to Searchable for the comparison. Items that are not Searchable are
         * skipped, and later items with the same key are left unchanged.
         */
        public void updateItem(Post post) {
            int size = listContainer.size();
            if (size == 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                T id = listContainer.get(i);
                if (id instanceof Searchable) {
                    if (((Searchable) post).getKey() == ((Searchable) id).getKey()) {
                        mergeModel(post, id);
                        return;
                    }
                }
            }
        }

        /**
         * Matches the same way as updateItem(Post). If the post no longer has the container's tag
         * and the list type is not tag-related country, the matched Post or SimplePost is then
         * marked DELETE, overriding the status mergeModel just set.
         */
        public void updateItem(Post post, boolean containTag) {
            int size = listContainer.size();
            if (size == 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                T id = listContainer.get(i);
                if (id instanceof Searchable) {
                    if (((Searchable) post).getKey() == ((Searchable) id).getKey()) {
                        mergeModel(post, id);
                        if (containTag || listType.isTagRelatedCountry()) {
                            return;
                        }
                        if (id instanceof Post) {
                            ((Post) id).status = StatusType.DELETE;
                        } else if (id instanceof SimplePost) {
                            ((SimplePost) id).status = StatusType.DELETE;
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Copies the edited post's fields onto the listed item. Outside container types that
         * isMyContainer reports, a BLIND post is applied as DELETE. A Post item takes most fields;
         * a SimplePost takes only status, text, URL title and source URL; items of any other type
         * are left untouched.
         */
        private void mergeModel(Post post, T id) {
            // 블라인드 처리해야 하는 포스트 삭제처리
            StatusType status = post.status;
            if (post.status == StatusType.BLIND) {
                if (!listType.isMyContainer()) {
                    status = StatusType.DELETE;
                }
            }

            if (id instanceof Post) {
                ((Post) id).setUserProfileImageProxyUrl(post.getUserProfileImageProxyUrl());
                ((Post) id).setUserProfileImageOBSUrl(post.getUserProfileImageOBSUrl());
                ((Post) id).status = status;
                ((Post) id).setNormalPost(post.isNormalPost());
                ((Post) id).postText = post.postText;
                ((Post) id).pickable = post.pickable;
                ((Post) id).repickCount = post.repickCount;
                ((Post) id).pickList = post.pickList;
                ((Post) id).recentPostList = post.recentPostList;
                ((Post) id).latestPostList = post.latestPostList;
                ((Post) id).urlTitle = post.urlTitle;
                // The source URL is copied only when both the item and the post have media;
                // otherwise the item keeps its own.
                if (((Post) id).media != null) {
                    if (post.media != null) {
                        ((Post) id).media.urlSourceUrl = post.media.urlSourceUrl;
                    }
                }
                

                // Hot-pick lists keep their own tags, pointed user and feedback data; every other
                // list type takes them from the edited post.
                if (listType != ListType.ALL_USER_HOT_PICK) {
                    
                    ((Post) id).tags = post.tags;
                    ((Post) id).pointedUser = post.pointedUser;
                    ((Post) id).feedbackCount = post.feedbackCount;
                    ((Post) id).feedbackList = post.feedbackList;
                }
            } else if (id instanceof SimplePost) {
                ((SimplePost) id).status = status;
                ((SimplePost) id).postText = post.postText;
                ((SimplePost) id).urlTitle = post.urlTitle;
                // If the post has no media, the SimplePost keeps its current source URL.
                if (post.media != null)
                    ((SimplePost) id).urlSourceUrl = post.media.urlSourceUrl;
            }
        }

        @Override
        public String toString() {
            return "ListContainerItem [listType=" + listType + ", listContainer=" + listContainer + ", tagId=" + tagId + "]";
        }

        /**
         * Combines the container, list type and tag id with the usual prime-31 scheme; a null
         * container or list type contributes 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;

            result = prime * result + (listContainer == null ? 0 : listContainer.hashCode());
            result = prime * result + (listType != null ? listType.hashCode() : 0);
            result = prime * result + tagId;

            return result;
        }

    }
}
