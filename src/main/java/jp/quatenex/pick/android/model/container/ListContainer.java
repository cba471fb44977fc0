/*
 * Keeps a paged list of identifiable items together with paging state (counts, hasNext,
 * hasPrevious, nextSequenceId) and view position fields, and merges newly loaded pages, passed as
 * other containers, into that list. The merge code treats ids as decreasing down the list and
 * treats items with id 0 as placeholders rather than data. Runs of FOLDED or FOLDED_LOADING items
 * (plus FOLDED_PADDING) split the list into regions, and EMPTY_HEAD, EMPTY and DELETED items are
 * junk that pads rows or marks removed data. Each merge finds where the source overlaps current
 * data by comparing ids, then replaces, deletes or inserts items, may add a new fold row, and
 * finally inserts empty items so the net change stays a whole number of rows of itemsPerRow. Most
 * region helpers cast items to Pullable, so those paths require every item they touch to implement
 * it.
 */
package jp.quatenex.pick.android.model.container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.Pullable;
import jp.quatenex.pick.android.model.able.Uniquable;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Serializable model whose list, paging fields and position fields survive serialization;
 * itemsPerRow and the fold click counter are transient and get fixed values after deserialization.
 */
public class ListContainer<T extends Identifiable> extends AbstractPageable implements Serializable {
    private static final long serialVersionUID = 4814523076436349728L;

    /**
     * Creates the placeholder items (empty, empty head, deleted, folded, folded padding) that the
     * merges insert, so it must be set before any merge that pads, deletes or folds; copy
     * overwrites it, which is why mergeRefresh and mergeAuto save and restore it around copy.
     */
    public ItemFactory<T> itemFactory;

    /**
     * Count of grid items placed before the active item, stored by the five-argument
     * setListViewPosition even when the position is reset.
     */
    public int headerCount;
    /**
     * Selected item index; reset to 0 by setListViewPosition when it falls outside the first page
     * of rows.
     */
    public int position;
    public int rowPosition;
    public int yPosition;

    /**
     * Number of mergeFold calls after which mergeFold stops filling the fold in place and instead
     * truncates the list at the fold and appends the source.
     */
    public static final int FOLDED_ITEM_CLICK_LIMT = 3;

    /**
     * Counts mergeFold calls since the last reset; being transient it reads back as the int
     * default of 0 after deserialization.
     */
    private transient int foldedItemClickCount = 0;
    /**
     * Also transient. It is not restored by deserialization, so readObject sets it back to the
     * field initializer's value. All row math divides by it, so it must stay positive.
     */
    public transient int itemsPerRow = 1;

    /**
     * Java does not run field initializers when deserializing a Serializable class, so the
     * transient itemsPerRow would otherwise read back as 0 and pageSize / itemsPerRow would throw
     * ArithmeticException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        itemsPerRow = 1;
    }

    /**
     * LinkedList, so get(i) and set(i) walk the list; removeAllJunk uses an iterator to delete in
     * one pass instead.
     */
    public List<T> list = new LinkedList<T>();

    public ListContainer() {
    }

    /**
     * Copies the paging fields, position fields and factory, and copies the source's elements into
     * this container's own list rather than sharing the list object; a null source leaves
     * everything unchanged. itemsPerRow and the fold click counter are not copied.
     */
    public void copy(ListContainer<T> source) {
        if (source != null) {
            totalCount = source.totalCount;
            listCount = source.listCount;
            hasNext = source.hasNext;
            hasPrevious = source.hasPrevious;
            nextSequenceId = source.nextSequenceId;

            list.clear();
            list.addAll(source.list);

            itemFactory = source.itemFactory;
            headerCount = source.headerCount;
            position = source.position;
            rowPosition = source.rowPosition;
            yPosition = source.yPosition;
        }
    }

    /**
     * Resets paging, list and position fields to their empty state but keeps itemFactory and
     * itemsPerRow, so the container can be merged into again right away.
     */
    public void clean() {
        totalCount = 0;
        listCount = 0;
        hasNext = false;
        hasPrevious = false;
        nextSequenceId = 0;
        list.clear();
        headerCount = 0;
        position = 0;
        rowPosition = 0;
        yPosition = 0;
    }

    /**
     * Sets the row width used by all padding and row math; the value must be positive because
     * several methods divide by it or take it as a modulus.
     */
    public ListContainer(int itemsPerRow) {
        this();
        this.itemsPerRow = itemsPerRow;
    }

    public void add(T item) {
        list.add(item);
    }

    public void add(int i, T item) {
        list.add(i, item);
    }

    public void remove(int i) {
        list.remove(i);
    }

    /**
     * Returns null for an out-of-range index instead of throwing, unlike the list's own get.
     */
    public T get(int i) {
        if (i >= 0 && list.size() > i) {
            return list.get(i);
        }
        return null;
    }

    public int size() {
        return list.size();
    }

    public void clear() {
        list.clear();
    }

    public void setItemFactory(ItemFactory<T> itemFactory) {
        this.itemFactory = itemFactory;
    }

    /**
     * Returns 0 for an empty list, otherwise the first non-zero id scanning from the top; a list
     * made only of placeholders also yields 0.
     */
    public long getFirstId() {
        return list.size() == 0 ? 0L : searchFirstId(0);
    }

    /**
     * Recurses forward past id-0 items until a non-zero id or the end of the list; index must be
     * inside the list because list.get throws otherwise. For ids [0, 0, 7, 5], searchFirstId(0)
     * returns 7.
     */
    public long searchFirstId(int index) {
        long firstId = list.get(index).getId();
        if (firstId == 0L) {
            int i = index + 1;
            if (i < size()) {
                firstId = searchFirstId(i);
            }
        }
        return firstId;
    }

    /**
     * Returns 0 for an empty list, otherwise the last non-zero id scanning up from the bottom.
     */
    public long getLastId() {
        return list.size() == 0 ? 0L : searchLastId(list.size() - 1);
    }

    /**
     * Recurses backward past id-0 items; a negative index yields 0 without touching the list. For
     * ids [9, 4, 0], searchLastId(2) returns 4.
     */
    public long searchLastId(int index) {
        long lastId = 0L;
        if (index > -1) {
            lastId = list.get(index).getId();
        }
        if (lastId == 0L) {
            int i = index - 1;
            if (i > -1) {
                lastId = searchLastId(i);
            }
        }
        return lastId;
    }

    /**
     * Uses a default page size of 39 items.
     */
    public void setListViewPostion(int position, int positionY) {
        setListViewPostion(position, positionY, 39);
    }

    /**
     * Only positions within the first pageSize / itemsPerRow rows are kept. With itemsPerRow 3 the
     * limit is 13 rows, so position 12 is stored but position 13 resets both position and
     * yPosition to 0.
     */
    public void setListViewPostion(int position, int positionY, int pageSize) {
        int maxRowSize = pageSize / itemsPerRow;
        if (position > maxRowSize - 1) {
            this.position = 0;
            this.yPosition = 0;
        } else {
            this.position = position;
            this.yPosition = positionY;
        }
    }

    /**
     * @param position 선택한 아이템 인덱스
     * @param rowPosition gridview 내에서 선택한 아이템이 존재하는 row index
     * @param headerCount gridview 내에서 active item이전에 위치한 총 아이템 개수
     * @param yPosition y 위치
     */
    public void setListViewPosition(int position, int rowPosition, int headerCount, int yPosition) {
        // Uses the same default page size of 39 as the two-argument overload.
        setListViewPosition(position, rowPosition, headerCount, yPosition, 39);
    }

    /**
     * Same row limit as the three-argument setter; headerCount is stored before the check, while
     * position, rowPosition and yPosition are all reset together when position is past the last
     * row.
     */
    public void setListViewPosition(int position, int rowPosition, int headerCount, int yPosition, int pageSize) {
        int maxRowSize = pageSize / itemsPerRow;
        this.headerCount = headerCount;
        if (position > maxRowSize - 1) {
            this.position = 0;
            this.rowPosition = 0;
            this.yPosition = 0;
        } else {
            this.position = position;
            this.rowPosition = rowPosition;
            this.yPosition = yPosition;
        }
    }

    /**
     * Resets the count that mergeFold compares with FOLDED_ITEM_CLICK_LIMT.
     */
    public void initFoldedItemClickCount() {
        foldedItemClickCount = 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "totalCount : %d, listCount : %d hasNext : %s, list.size : %d, list : %s", totalCount, listCount, hasNext, list.size(), list.toString());
    }


    /**
     * Returns true if a valid (non-zero id) item exists between the given index
     * and the end of its region (the next fold or the end of the list).
     * <p>
     * before
     * |<-------------------------------------------------------------------------------------->|
     * |<---------------------------------------FOLD------------------------------------------->|
     * <p>
     * <p>
     * after
     * |<-------------------------------------------------------------------->|<------------->|
     * |<---------------------------------------FOLD--------------------------|<-JUNK->|
     */
    private boolean isValidIndexAtCurrentRegion(int index) {
        // The region runs from index to the next fold (inclusive) or to the end of the list. For
        // [EMPTY, id 5, FOLD, id 3] and index 0 the first valid index is 1 and the fold is at 2,
        // so the result is true; for [EMPTY, FOLD, id 3] the first valid index 2 lies past the
        // fold at 1, so the result is false.
        boolean state = false;

        if (index >= 0 && list.size() > index) { // has valid region item

            // No non-zero id anywhere from index onward means the region cannot hold valid data.
            int nextValidIndex = getNextValidIndex(index);
            if (nextValidIndex == -1) {
                return state;
            }

            // getRegionEndIndex
            int regionEndIndex = getNextFoldIndex(index);
            // getNextFoldIndex also returns -1 when the item at index is not Pullable, in which
            // case the whole rest of the list counts as the region.
            if (regionEndIndex == -1) {
                regionEndIndex = list.size() - 1;
            }

            // Region includes fold at end position
            if (nextValidIndex <= regionEndIndex) {
                state = true;
            } else {
                state = false;
            }

        }
        return state;
    }

    /**
     * @return If source is overlapped by target(current region list), it returns true
     * <p>
     * before
     * |<-------------------------------------------------------------------------------------->|
     * |<---------------------------------------<FOLD>-------------------------------------->|
     * |<-(2)--------------------------->|
     * <p>
     * <p>
     * after
     * |<-FOLD->|<-------------------------------------------------------------------------------------->|
     * |<----------------(1)------------------>|<-->                                                                   |
     * |<-(2)>|
     */
    private boolean isOverlapped(int targetIndex, ListContainer<T> source) {
        // Overlap means the source's oldest id reaches down to the region's first valid id. With
        // source ids [12, 10, 8] and a region starting at id 10, 8 <= 10 gives true; with source
        // ids [20, 15] it gives false.
        boolean state = false;

        // nothing to merge
        if (source.size() == 0) {
            return state; // false
        }

        if (targetIndex >= 0 && list.size() > targetIndex) { // has valid region item

            // A region holding only placeholders never counts as overlapped, so callers fall
            // through to the join path.
            if (true == isValidIndexAtCurrentRegion(targetIndex)) {
                // source's last id is not newer than the first valid id of the region
                if (source.getLastId() <= searchFirstId(targetIndex)) {
                    state = true;
                }
            }
        }
        return state;
    }

    /**
     * 삭제되지 않은 아이템 부터 nextSequenceId를 비교
     *
     * @param targetIndex 비교 대상 인덱스
     * @param source      nextSequenceId 가 새롭게 변경되었을 가능성이 있는 현재 변경사항에 대한
     * @return 새로운 목록이 추가되어야 할 필요가 있을 경우 true를 반환 없을 경우 false
     */
    private boolean isNeedFold(int targetIndex, ListContainer<T> source) {
        // True when the region has a valid item and the source's nextSequenceId is above the
        // region's first valid id. With nextSequenceId 15 and a first valid id of 10 the result is
        // true, so merges put a fold row between the source items and the current data.
        boolean state = false;

        if (targetIndex >= 0 && list.size() > targetIndex) { // has valid region item
            if (true == isValidIndexAtCurrentRegion(targetIndex)) {
                // If first item is not junk, 
                // it can compare nextSequenceId
                if (source.nextSequenceId > searchFirstId(targetIndex)) {
                    state = true;
                }
            }
        }
        return state;
    }

    private boolean isPullable(T item) {
        return item instanceof Pullable;
    }

    private boolean isUniquable(T item) {
        return item instanceof Uniquable;
    }

    /**
     * Returns the first index at or after startIndex whose id is non-zero, or -1 when none
     * remains; a startIndex at or beyond the end also gives -1.
     */
    private int getNextValidIndex(int startIndex) {
        int index = -1;
        for (int i = startIndex, s = list.size(); i < s; i++) {
            T item = list.get(i);
            if (item.getId() != 0L) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Scans downward from startIndex inclusive; startIndex must be below the list size because
     * list.get throws otherwise.
     */
    private int getPrevValidIndex(int startIndex) {
        int index = -1;

        for (int i = startIndex; i >= 0; i--) {
            T item = list.get(i);
            if (item.getId() != 0L) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 아이템 폴드시점을 구하는 메소드 첫번째 영역에서 또 다른 폴드영역을 요청할 수도 있으므로 동일 영역의 폴드 공유를 막기 위해 폴드 영역에서 부터 계산하지 않도록 함
     *
     * @return 아이템 폴드가 처음으로 시작되는 위치
     */
    private int getNextFoldIndex(int startIndex) {
        // Only FOLDED and FOLDED_LOADING items count as fold starts, not FOLDED_PADDING. For
        // [FOLD, PAD, PAD, a, b, FOLD] and startIndex 0 the block 0..2 is skipped, so the search
        // starts at 3 and returns 5; without the skip it would return 0, the fold the caller is
        // already in.
        int returnIndex = -1;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                // 다른 폴드영역안에 있다면 다음 인덱스 부터 찾기 시작
                int firstNotFoldIndex = startIndex;
                Pullable pullable = (Pullable) item;

                ItemType type = pullable.getItemType();
                if (ItemType.FOLDED == type || ItemType.FOLDED_LOADING == type) {
                    int foldEndIndex = getFoldItemEndIndex(startIndex);
                    // If the end of the fold block at startIndex cannot be found, no next fold is
                    // reported.
                    if (-1 == foldEndIndex) {
                        return returnIndex;
                    }
                    firstNotFoldIndex = foldEndIndex + 1;
                }

                // Every item from here on is cast to Pullable, so all later items must implement
                // it.
                for (int i = firstNotFoldIndex, s = list.size(); i < s; i++) {
                    pullable = (Pullable) list.get(i);
                    type = pullable.getItemType();
                    if (ItemType.FOLDED == type || ItemType.FOLDED_LOADING == type) {
                        returnIndex = i;
                        break;
                    }
                }
            }
        }
        return returnIndex;
    }

    /**
     * Index 0 is checked on its own because getNextFoldIndex(0) skips a fold block that starts at
     * 0 and would miss it.
     */
    public boolean hasFoldedItem() {
        boolean returnValue = false;

        if (list.size() == 0) {
            return returnValue;
        } else {
            int index = 0;
            T item = list.get(index);
            // The first item is cast without an isPullable check, so a non-empty list must start
            // with a Pullable item here.
            Pullable pullable = (Pullable) item;
            ItemType type = pullable.getItemType();
            if (ItemType.FOLDED == type || ItemType.FOLDED_LOADING == type) {
                returnValue = true;
            } else {
                int foldIndex = getNextFoldIndex(index);
                if (-1 != foldIndex) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * 아이템 폴드시점을 구하는 메소드
     *
     * @param startIndex 폴드 시작 인덱스
     * @return 아이템 폴드가 처음으로 시작되는 위치
     */
    public int getPrevFoldIndex(int startIndex) {
        int returnIndex = -1;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                Pullable pullable;
                for (int i = startIndex; i >= 0; i--) {
                    pullable = (Pullable) list.get(i);
                    ItemType type = pullable.getItemType();
                    if (ItemType.FOLDED == type || ItemType.FOLDED_LOADING == type) {
                        returnIndex = i;
                        break;
                    }
                }
            }
        }
        return returnIndex;
    }

    /**
     * Pads the top with EMPTY_HEAD items so the net change fills whole rows, and returns the net
     * rows added (positive) or removed (negative). With itemsPerRow 3, adding 7 and removing 0
     * gives 7 % 3 = 1, so 2 heads are added, the count becomes 9 and 3 is returned; adding 6 gives
     * 3 - 0 = 3, which fails the < itemsPerRow check, so nothing is added and 2 is returned.
     */
    private int addAdjustEmptyHead(int willAddItemCount, int willRemoveItemCount) {
        int needEmptyUpperCount = 0;
        int adjustUpperRowCount = 0;

        if (willAddItemCount > willRemoveItemCount) {
            willAddItemCount = willAddItemCount - willRemoveItemCount;
            needEmptyUpperCount = itemsPerRow - (willAddItemCount % itemsPerRow);
            if (needEmptyUpperCount > 0 && needEmptyUpperCount < itemsPerRow) {
                for (int i = 0; i < needEmptyUpperCount; i++) {
                    list.add(0, itemFactory.createEmptyHeadItem());
                    willAddItemCount++;
                }
            }
            adjustUpperRowCount = willAddItemCount / itemsPerRow;
        } else if (willAddItemCount < willRemoveItemCount) {
            willRemoveItemCount = willRemoveItemCount - willAddItemCount;
            needEmptyUpperCount = willRemoveItemCount % itemsPerRow;
            if (needEmptyUpperCount > 0 && needEmptyUpperCount < itemsPerRow) {
                for (int i = 0; i < needEmptyUpperCount; i++) {
                    list.add(0, itemFactory.createEmptyHeadItem());
                    willRemoveItemCount--;
                }
            }
            adjustUpperRowCount = -(willRemoveItemCount / itemsPerRow);
        }
        return adjustUpperRowCount;
    }

    /**
     * Same row arithmetic as addAdjustEmptyHead, but inserts EMPTY items at addPositionIndex (just
     * before a fold or at the end) and returns nothing. With itemsPerRow 4 and a net addition of
     * 5, 4 - 1 = 3 empties are inserted, making 8 items, or two full rows.
     */
    private void addAdjustEmpty(int addPositionIndex, int willAddItemCount, int willRemoveItemCount) {
        int needEmptyUpperCount;

        if (willAddItemCount > willRemoveItemCount) {
            willAddItemCount = willAddItemCount - willRemoveItemCount;
            needEmptyUpperCount = itemsPerRow - (willAddItemCount % itemsPerRow);
            if (needEmptyUpperCount > 0 && needEmptyUpperCount < itemsPerRow) {
                for (int i = 0; i < needEmptyUpperCount; i++) {
                    list.add(addPositionIndex, itemFactory.createEmptyItem());
                    willAddItemCount++;
                }
            }
        } else if (willAddItemCount < willRemoveItemCount) {
            willRemoveItemCount = willRemoveItemCount - willAddItemCount;
            needEmptyUpperCount = willRemoveItemCount % itemsPerRow;
            if (needEmptyUpperCount > 0 && needEmptyUpperCount < itemsPerRow) {
                for (int i = 0; i < needEmptyUpperCount; i++) {
                    list.add(addPositionIndex, itemFactory.createEmptyItem());
                    willRemoveItemCount--;
                }
            }
        }
    }

    /**
     * Removes the run of EMPTY_HEAD, EMPTY and DELETED items that starts at startIndex and returns
     * how many were removed. The run is measured first and then removed from its last index back
     * to startIndex so the indices still to be removed do not shift. If startIndex is not junk,
     * the run length becomes -1 and the removal loop does not run.
     */
    private int removeStraightJunkTopDown(int startIndex) {
        int removedItemCount = 0;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                int arrangeEndPosition = 0;
                for (int i = startIndex, s = list.size(); i < s; i++) {
                    final Pullable pullable = (Pullable) list.get(i);
                    final ItemType type = pullable.getItemType();
                    if (ItemType.EMPTY_HEAD == type || ItemType.EMPTY == type || ItemType.DELETED == type) {
                        arrangeEndPosition++;
                    } else {
                        break;
                    }
                }
                arrangeEndPosition = arrangeEndPosition - 1;
                for (int i = startIndex + arrangeEndPosition; i >= startIndex; i--) {
                    list.remove(i);
                    removedItemCount++;
                }
            }
        }
        return removedItemCount;
    }

    /**
     * Same as removeStraightJunkTopDown but only EMPTY_HEAD items count, so a leading run of heads
     * is removed and an EMPTY or DELETED item ends it.
     */
    private int removeStraightEmptyHeadTopDown(int startIndex) {
        int removedItemCount = 0;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                int arrangeEndPosition = 0;
                for (int i = startIndex, s = list.size(); i < s; i++) {
                    final Pullable pullable = (Pullable) list.get(i);
                    final ItemType type = pullable.getItemType();
                    if (ItemType.EMPTY_HEAD == type) {
                        arrangeEndPosition++;
                    } else {
                        break;
                    }
                }
                arrangeEndPosition = arrangeEndPosition - 1;
                for (int i = startIndex + arrangeEndPosition; i >= startIndex; i--) {
                    list.remove(i);
                    removedItemCount++;
                }
            }
        }
        return removedItemCount;
    }

    /**
     * Counts EMPTY items going up from startIndex inclusive until the first other type; returns 0
     * if the start item is not Pullable.
     */
    public int getStraightEmptyCountBottomUp(int startIndex) {
        int straightEmptyCount = 0;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                for (int i = startIndex; i >= 0; i--) {
                    final Pullable pullable = (Pullable) list.get(i);
                    final ItemType type = pullable.getItemType();
                    if (ItemType.EMPTY == type) {
                        straightEmptyCount++;
                    } else {
                        break;
                    }
                }
            }
        }
        return straightEmptyCount;
    }

    /**
     * Removes the EMPTY run ending at startIndex, going upward; removing index i never shifts
     * lower indices, so the descending loop stays in step with the list.
     */
    private int removeStraightEmptyBottomUp(int startIndex) {
        int removedItemCount = 0;

        if (startIndex >= 0 && list.size() > startIndex) {
            T item = list.get(startIndex);
            if (isPullable(item)) {
                for (int i = startIndex; i >= 0; i--) {
                    final Pullable pullable = (Pullable) list.get(i);
                    final ItemType type = pullable.getItemType();
                    if (ItemType.EMPTY == type) {
                        list.remove(i);
                        removedItemCount++;
                    } else {
                        break;
                    }
                }
            }
        }
        return removedItemCount;
    }

    /**
     * Unlike the type-based helpers this one uses id 0 as its test, so it also removes folds and
     * any other id-0 item at the bottom, and needs no Pullable items.
     */
    public int removeStraightNoneItemBottomUp(int startIndex) {
        int removedItemCount = 0;

        if (startIndex >= 0 && list.size() > startIndex) {
            for (int i = startIndex; i >= 0; i--) {
                final T item = list.get(i);
                if (0L == item.getId()) {
                    list.remove(i);
                    removedItemCount++;
                } else {
                    break;
                }
            }
        }
        return removedItemCount;
    }

    /**
     * Removes every EMPTY_HEAD, EMPTY and DELETED item between startIndex and endIndex inclusive,
     * where both indices refer to positions before any removal, because i counts the original
     * positions. Returns 0 when the range is reversed, either index is out of range, or the start
     * item is not Pullable.
     */
    private int removeAllJunk(int startIndex, int endIndex) {
        int removedCount = 0;

        if (startIndex > endIndex) {
            return removedCount;
        }

        if (startIndex >= 0 && list.size() > startIndex && endIndex >= 0 && list.size() > endIndex && isPullable(list.get(startIndex))) {
            Iterator<T> iterator = list.iterator();
            // Advances the iterator to startIndex so the next call to next() returns the item at
            // startIndex.
            for (int i = 0; iterator.hasNext() && i < startIndex; i++, iterator.next()) {
            }

            Pullable pullable;
            ItemType type;
            T object;
            for (int i = startIndex; iterator.hasNext() && i <= endIndex; i++) {
                object = iterator.next();
                pullable = (Pullable) object;
                type = pullable.getItemType();
                if (ItemType.EMPTY_HEAD == type || ItemType.EMPTY == type || ItemType.DELETED == type) {
                    // Iterator.remove deletes during the walk without invalidating the iteration,
                    // which index-based removal in a forward loop would do.
                    iterator.remove();
                    removedCount++;
                }
            }
        }
        return removedCount;
    }

    /**
     * The argument is only range-checked; the cleanup always covers index 0 through the first
     * fold, or the whole list when there is no fold.
     */
    public int removeAllJunkAtRegion(int currentRegionStartIndex) {
        int arrangedItemCount = 0;

        if (currentRegionStartIndex >= 0 && list.size() > currentRegionStartIndex) {
            int currentRegionEndIndex = getNextFoldIndex(0);
            if (-1 == currentRegionEndIndex) {
                currentRegionEndIndex = list.size() - 1;
            }
            arrangedItemCount = removeAllJunk(0, currentRegionEndIndex);
        }
        return arrangedItemCount;
    }

    /**
     * Returns the first source index whose id is at or below the id of the target item at
     * validTargetStartIndex, so source items before it are newer than the current data. For source
     * ids [15, 12, 10, 8] and a target id of 10 the result is 2. Returns 0 when none qualify or
     * the index is out of range.
     */
    private int getSourceOverappledBeginIndex(int validTargetStartIndex, ListContainer<T> source) {
        int sourceOverlappedStartIndex = 0;

        if (validTargetStartIndex >= 0 && list.size() > validTargetStartIndex) {
            T targetItem = list.get(validTargetStartIndex);
            final long targetStartId = targetItem.getId();
            final int s = source.size();
            for (int i = 0; i < s; i++) {
                T sourceItem = source.get(i);
                final long sourceId = sourceItem.getId();
                if (sourceId <= targetStartId) {
                    sourceOverlappedStartIndex = i;
                    break;
                }
            }
        }
        return sourceOverlappedStartIndex;
    }

    /**
     * Finds where the source stops overlapping the region's last valid item. With a target end id
     * of 6 and source ids [12, 10, 8, 4], 4 < 6, so the first source id <= 6 is at index 3; with
     * source ids [12, 10, 8] the source ends above 6 and its last index, 2, is returned. The
     * source must be non-empty because its last item is read.
     */
    private int getSourceOverappledEndIndex(int validTargetEndIndex, ListContainer<T> source) {
        int sourceOverlappedEndindex = 0;

        if (validTargetEndIndex >= 0 && list.size() > validTargetEndIndex) {
            T targetItem = list.get(validTargetEndIndex);
            final long targetEndId = targetItem.getId();
            final T sourceEndItem = source.get(source.size() - 1);
            final long sourceEndId = sourceEndItem.getId();

            if (sourceEndId < targetEndId) {
                final int s = source.size();
                for (int i = 0; i < s; i++) {
                    T sourceItem = source.get(i);
                    final long sourceId = sourceItem.getId();
                    if (sourceId <= targetEndId) {
                        sourceOverlappedEndindex = i;
                        break;
                    }
                }
            } else {
                sourceOverlappedEndindex = source.size() - 1;
            }
        }
        return sourceOverlappedEndindex;
    }

    /**
     * Returns the first target index in the valid range whose non-zero id is at or below the
     * source's overlap end id. For target ids [10, 8, 6, 4] and a source end id of 8 it returns 1.
     * A result of 0 is replaced by validTargetEndIndex.
     */
    private int getTargetOverlappedEndIndex(int validTargetStartIndex, int validTargetEndIndex, int soucreOverlappedEndIndex, ListContainer<T> source) {
        int targetOverlappedEndIndex = 0;
        T sourceEndItem = source.get(soucreOverlappedEndIndex);
        final long sourceEndId = sourceEndItem.getId();
        T item;
        long targetId;
        for (int i = validTargetStartIndex; i <= validTargetEndIndex; i++) {
            item = list.get(i);
            targetId = item.getId();
            if (0L != targetId && targetId <= sourceEndId) {
                targetOverlappedEndIndex = i;
                break;
            }
        }
        if (targetOverlappedEndIndex == 0) {
            targetOverlappedEndIndex = validTargetEndIndex;
        }
        return targetOverlappedEndIndex;
    }

    /**
     * Reconciles the overlapped part of the region starting at currentStartIndex with the source:
     * target items found in the source are replaced by the source's copy, missing ones become
     * DELETED placeholders, source items not yet present are inserted in id order, and items
     * further down the region are marked DELETED when the source shows they are gone.
     */
    private int setExchangeStateAtOverlapped(int currentStartIndex, ListContainer<T> source) {
        int deletedItemCount = 0;

        if (currentStartIndex >= 0 && list.size() > currentStartIndex && isPullable(list.get(currentStartIndex))) {
            // ckeck is overlapped
            if (true == isOverlapped(currentStartIndex, source)) {

                // current info
                int currentRegionEndIndex = getNextFoldIndex(currentStartIndex);
                // The region end is the item just before the next fold, so the fold block itself
                // is never rewritten.
                if (currentRegionEndIndex == -1) {
                    currentRegionEndIndex = list.size() - 1;
                } else {
                    currentRegionEndIndex--;
                }
                int validTargetStartIndex = getNextValidIndex(currentStartIndex);
                int validTargetEndIndex = getPrevValidIndex(currentRegionEndIndex);

                // source info
                int sourceOvelappedStartIndex = getSourceOverappledBeginIndex(validTargetStartIndex, source);
                int soucreOverlappedEndIndex = getSourceOverappledEndIndex(validTargetEndIndex, source);

                // target info
                int targetOverlappedStartIndex = validTargetStartIndex;
                int targetOverlappedEndIndex = getTargetOverlappedEndIndex(validTargetStartIndex, validTargetEndIndex, soucreOverlappedEndIndex, source);
                T item;

                // overlapped source items by id
                LinkedHashMap<Long, T> sourceOverlappedMap = new LinkedHashMap<Long, T>();
                // Keyed by id in source order, so each lookup below is a single map read rather
                // than a scan of the source.
                for (int i = sourceOvelappedStartIndex; i <= soucreOverlappedEndIndex; i++) {
                    item = source.get(i);
                    sourceOverlappedMap.put(item.getId(), item);
                }

                // overlapped target items by id
                LinkedHashMap<Long, T> targetOverlappedMap = new LinkedHashMap<Long, T>();
                for (int i = targetOverlappedStartIndex; i <= targetOverlappedEndIndex; i++) {
                    item = list.get(i);
                    targetOverlappedMap.put(Long.valueOf(item.getId()), item);
                }


                T sourceItem;
                T targetItem;
                long sourceId;
                long targetId;

                // rearrange covered range by server
                // finding out, removed data
                for (int i = targetOverlappedStartIndex; i <= targetOverlappedEndIndex; i++) {
                    targetItem = list.get(i);
                    targetOverlappedMap.put(targetItem.getId(), targetItem);
                    targetId = targetItem.getId();
                    if (0L != targetId) {
                        sourceItem = sourceOverlappedMap.get(targetId);
                        if (sourceItem == null) {
                            list.set(i, itemFactory.createDeletedItem());
                            deletedItemCount++;
                        } else {
                            list.set(i, sourceItem);
                        }
                    }
                }

                // rearrange covered range by server
                // append new data
                int adjustSoucreOverlappedEndIndex = soucreOverlappedEndIndex;
                // When the item after the overlap is not followed by valid data in its region,
                // every remaining source item is taken as new, not just those up to the overlap
                // end.
                if (targetOverlappedEndIndex + 1 < list.size()) {
                    if (!isValidIndexAtCurrentRegion(targetOverlappedEndIndex + 1)) {
                        adjustSoucreOverlappedEndIndex = source.size() - 1;
                    }
                }

                // 재배치할 소스 아이템 재탐색
                LinkedHashMap<Long, T> newSourceItems = new LinkedHashMap<Long, T>();
                // Keeps only source ids absent from the target's overlapped range, so items
                // already placed by the replacement loop are not inserted twice.
                for (int i = sourceOvelappedStartIndex; i <= adjustSoucreOverlappedEndIndex; i++) {
                    sourceItem = source.get(i);
                    sourceId = sourceItem.getId();
                    if (targetOverlappedMap.get(sourceId) == null) {
                        newSourceItems.put(sourceId, sourceItem);
                    }
                }

                int targetAppendPosition = targetOverlappedStartIndex;
                Set<Map.Entry<Long, T>> newSourceItemsSet = newSourceItems.entrySet();
                // Each new item goes between a target item with a higher id and the next valid
                // item with a lower id. For target ids [10, 6] a new id 8 is inserted right after
                // 10. targetAppendPosition moves to the insertion point so the next, smaller id
                // searches from there; an id that fits no gap inside the range is not inserted.
                for (Map.Entry<Long, T> entry : newSourceItemsSet) {

                    long newSrcId = entry.getKey();
                    T newSrcItem = entry.getValue();

                    for (int i = targetAppendPosition; i < targetOverlappedEndIndex; i++) {
                        final int next = i + 1;
                        targetItem = list.get(i);
                        targetId = targetItem.getId();

                        long targetNextId = 0L;
                        int nextValidIndex = getNextValidIndex(next);
                        // With no later valid item the next id counts as 0, so any positive id
                        // below targetId fits the gap.
                        if (-1 != nextValidIndex) {
                            T targetNextItem = list.get(nextValidIndex);
                            targetNextId = targetNextItem.getId();
                        }


                        // target - insert item - target next
                        if (targetId > newSrcId && newSrcId > targetNextId) {
                            if (next < list.size()) {
                                list.add(next, newSrcItem);
                            } else {
                                list.add(newSrcItem);
                            }
                            // The range grows by one per insertion so later searches still reach
                            // its last item.
                            targetOverlappedEndIndex++;
                            targetAppendPosition = i;
                            break;
                        }
                    }
                }

                // in case of new item dosen't exist
                long sourceNextId = source.nextSequenceId; // nextSequenceId
                long sourceLastId = source.getLastId();

                // ex : nextSequenceId : 20, deleted item last id is 10,
                // it must be removed in a range that less than 20, biger than 10
                if (0 == sourceNextId) {
                    for (int i = targetOverlappedEndIndex + 1; i <= currentRegionEndIndex; i++) {
                        long targetItemId = list.get(i).getId();
                        if (0L != targetItemId) {
                            list.set(i, itemFactory.createDeletedItem());
                            deletedItemCount++;
                        }
                    }
                } else {
                    for (int i = targetOverlappedEndIndex + 1; i <= currentRegionEndIndex; i++) {
                        long targetItemId = list.get(i).getId();
                        if (0L != targetItemId) {
                            if ((sourceLastId < targetItemId) && (targetItemId < sourceNextId)) {
                                list.set(i, itemFactory.createDeletedItem());
                                deletedItemCount++;
                            }
                        }
                    }
                }
            }
            deletedItemCount = 0;
        }
        return deletedItemCount;
    }

    /**
     * One FOLDED item followed by itemsPerRow - 1 padding items, so the fold fills exactly one
     * row; with itemsPerRow 3 it returns three items.
     */
    private List<T> createFoldItem() {
        List<T> foldedList = new LinkedList<T>();
        foldedList.add(itemFactory.createFoldedItem());
        int paddingCount = itemsPerRow - 1;
        for (int i = 0; i < paddingCount; i++) {
            foldedList.add(itemFactory.createFoldedPaddingItem());
        }
        return foldedList;
    }

    /**
     * Removes the whole fold block containing position, from its end back to its beginning so the
     * remaining indices stay valid; returns the number of items removed, or 0 when position is not
     * in a fold block.
     */
    private int removeFoldItem(int position) {
        int removedFoldPart = 0;

        int foldBeginIndex = getFoldItemBeginIndex(position);
        if (-1 != foldBeginIndex) {
            int foldEndIndex = getFoldItemEndIndex(position);
            if (-1 != foldEndIndex) {
                if (foldBeginIndex <= foldEndIndex) {
                    for (int i = foldEndIndex; foldBeginIndex <= i; i--) {
                        list.remove(i);
                        removedFoldPart++;
                    }
                }
            }
        }
        return removedFoldPart;
    }

    /**
     * Unlike getNextFoldIndex, FOLDED_PADDING also counts here, so any index inside a fold row is
     * accepted.
     */
    private boolean isFoldItem(int startIndex) {
        boolean returnValue = false;

        if (startIndex >= 0 && list.size() > startIndex) {
            T parentItem = list.get(startIndex);

            if (!isPullable(parentItem)) {
                return returnValue;
            }

            Pullable pullable = (Pullable) parentItem;
            ItemType type = pullable.getItemType();
            switch (type) {
                case FOLDED:
                case FOLDED_LOADING:
                case FOLDED_PADDING:
                    returnValue = true;
                    break;
                default:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Walks up from a fold item until the first non-fold item; the block begins just after it.
     */
    private int getFoldItemBeginIndex(int potentialIndex) {
        int returnIndex = -1;

        if (isFoldItem(potentialIndex)) {
            T local;
            boolean isFindStart = false;

            for (int i = potentialIndex; i >= 0; i--) {
                local = list.get(i);
                Pullable pullable = (Pullable) local;
                ItemType type = pullable.getItemType();
                switch (type) {
                    case FOLDED:
                    case FOLDED_LOADING:
                    case FOLDED_PADDING:
                        break;
                    default:
                        isFindStart = true;
                        break;
                }
                if (true == isFindStart) {
                    returnIndex = i + 1;
                    break;
                }
            }
        }
        return returnIndex;
    }

    /**
     * 폴드영역의 아이템 끝위치 리턴
     *
     * @param potentialIndex 폴드 시작영역
     * @return 폴드 종료 영역
     */
    private int getFoldItemEndIndex(int potentialIndex) {
        int returnIndex = -1;

        if (isFoldItem(potentialIndex)) {
            T local;
            boolean isFindEnd = false;

            for (int i = potentialIndex, s = list.size(); i < s; i++) {
                local = list.get(i);
                Pullable pullable = (Pullable) local;
                ItemType type = pullable.getItemType();
                switch (type) {
                    case FOLDED:
                    case FOLDED_LOADING:
                    case FOLDED_PADDING:
                        break;
                    default:
                        isFindEnd = true;
                        break;
                }
                if (true == isFindEnd) {
                    returnIndex = i - 1;
                    break;
                }
            }
        }
        return returnIndex;
    }

    /**
     * This shape is current
     * <p>
     * first region
     * |<--------------------------------------------------------------------------------------->|
     * |<-----------------------------------------<FOLD>-------------------------------------->|
     *
     * <p>
     * <p>
     * request page 2 (type is refresh, pager start is last unknown id, respand new area)
     * |<-------------------------------------------------------------------------------------->|
     * |<----------------------------------------<FOLD>--------------------------------------->|
     * |<--------------------------DELIMITER-------------------------->|
     *
     * <p>
     * <p>
     * after refresh list is
     * |<------------------------------------------->|                                    |<------->|
     * |<----------------<FOLD>------------------>|                                    |<-JUNK-->|
     */
    public void refreshRegion(int beginIndex) {
        // remove junk at first region
        int currentRegionEndIndex = getNextFoldIndex(0);
        // With no fold the first region is the whole list.
        if (-1 == currentRegionEndIndex) {
            currentRegionEndIndex = list.size() - 1;
        }
        int removeStartIndex = 0;
        // Index arguments refer to positions before removal, so currentRegionEndIndex is
        // recomputed afterwards.
        int removedItemCount = removeAllJunk(removeStartIndex, currentRegionEndIndex);

        // find new fold position
        currentRegionEndIndex = getNextFoldIndex(removeStartIndex);

        // add empty item from position
        if (-1 != currentRegionEndIndex) {
            // Pads before the first fold so the removal is a whole number of rows. With
            // itemsPerRow 3 and 4 items removed, 4 % 3 = 1, so one EMPTY is inserted and the net
            // loss is 3 items, one row. Without a fold no padding is added.
            addAdjustEmpty(currentRegionEndIndex, 0, removedItemCount);
        }
    }

    /**
     * @param source original와 합병될 source list 새 목록과 기존 목록간 overlapped 되는 sequence에 의해 중복 갱신되는 데이터 그리고 추가되는 데이터 대응까지 모두 포함 refresh type에 대한 merge
     */
    public void mergeRefresh(ListContainer<T> source) {
        // determine whether region is adjusted
        // if adjusted by server, it must be need junk item process
        boolean needFold = false;
        // Number of items added to the top region; compared with willRemoveItemCount to decide how
        // much EMPTY padding is needed.
        int willAddItemCount = 0;
        int willRemoveItemCount = 0;

        // this is empty
        if (source.size() == 0) {
            clean();
        }
        // source has no next page: replace with it
        else if (false == source.hasNext) {
            // copy overwrites itemFactory with the source's, so this container's factory is kept
            // and put back.
            ItemFactory<T> tmpItemParser = itemFactory;
            copy(source);
            itemFactory = tmpItemParser;
        } else {
            if (true == isOverlapped(0, source)) {
                // setExchangeStateAtOverlapped's result is added to the count of added items.
                willAddItemCount += setExchangeStateAtOverlapped(0, source);

                // get First fold index
                int currentRegionEndIndex = getNextFoldIndex(0);
                if (-1 == currentRegionEndIndex) {
                    currentRegionEndIndex = list.size() - 1;
                }
                // Clears the junk left by the exchange in the first region and counts it as
                // removed, for the padding step.
                willRemoveItemCount = removeAllJunk(0, currentRegionEndIndex);

                int sourceOvappledBeginIndex = getSourceOverappledBeginIndex(getNextValidIndex(0), source);
                if (sourceOvappledBeginIndex > 0) {
                    // Source items before the overlap are newer than anything in the list, so they
                    // go above the current first item.
                    List<T> upperNewList = source.list.subList(0, sourceOvappledBeginIndex);
                    list.addAll(0, upperNewList);
                    willAddItemCount += upperNewList.size();
                }
            }
            // Just join source data to current list instead of positive overlaped
            else {
                // check fold
                needFold = isNeedFold(0, source);

                // current region has no valid item, so fold is needed
                if (list.size() != 0 && !isValidIndexAtCurrentRegion(0)) {
                    needFold = true;
                }

                // first state
                if (0 == source.nextSequenceId) {
                    // With a nextSequenceId of 0 the list is cleared first, so the result holds
                    // only the source items plus padding.
                    hasNext = source.hasNext;
                    nextSequenceId = source.nextSequenceId;

                    // create new list
                    list.clear();
                }

                // new item join ot beginning populations
                list.addAll(0, source.list);
                willAddItemCount += source.size();

                if (true == needFold) { // will fold
                    List<T> foldList = createFoldItem();
                    // willAddItemCount equals the source size here, so the fold row lands right
                    // after the prepended source items and before the older data.
                    list.addAll(willAddItemCount, foldList);
                }
            }

            // Padding goes just before the first fold, or at the end of the list when there is
            // none, so the top region ends on a full row.
            int addPositionIndex = getNextFoldIndex(0);
            if (-1 == addPositionIndex) {
                addPositionIndex = list.size();
            }
            addAdjustEmpty(addPositionIndex, willAddItemCount, willRemoveItemCount);
        }
    }

    /**
     * Merges like mergeRefresh but pads with EMPTY_HEAD items at the top and returns the net
     * number of rows added above the old content, with a negative value for rows removed, so a
     * caller can shift a row-based position.
     */
    public int mergeAuto(ListContainer<T> source) {
        int foldRowCount = 0;

        // determine whether region is adjusted
        // if adjusted by server, it must be need junk item process
        boolean needFold = false;
        int willAddItemCount = 0;
        int willRemoveItemCount = 0;
        int adjustUpperRowCount = 0;

        // this is empty
        if (source.size() == 0) {
            // Every current row is reported as removed. For 9 items and itemsPerRow 3 the result
            // is -3.
            adjustUpperRowCount = -(list.size() / itemsPerRow);
            clean();
        }
        // current list is empty: take source as it is
        else if (list.size() == 0) {
            ItemFactory<T> tmpItemParser = itemFactory;
            copy(source);
            itemFactory = tmpItemParser;
        } else {
            if (true == isOverlapped(0, source)) {
                int sourceOvappledBeginIndex = getSourceOverappledBeginIndex(getNextValidIndex(0), source);
                if (sourceOvappledBeginIndex > 0) {
                    // Leading EMPTY_HEAD padding from an earlier merge is removed first and
                    // counted, so the new top padding is computed afresh.
                    willRemoveItemCount = removeStraightEmptyHeadTopDown(0);

                    List<T> upperNewList = source.list.subList(0, sourceOvappledBeginIndex);
                    list.addAll(0, upperNewList);
                    willAddItemCount += upperNewList.size();
                }

                // After the prepend the old first item sits at index willAddItemCount, so the
                // exchange starts there.
                willAddItemCount += setExchangeStateAtOverlapped(willAddItemCount, source);
            }
            // Just join source data to current list instead of positive overlaped
            else {
                // check fold
                needFold = isNeedFold(0, source);

                // current region has no valid item, so fold is needed
                if (list.size() != 0 && !isValidIndexAtCurrentRegion(0)) {
                    needFold = true;
                }

                // first state
                if (0 == source.nextSequenceId) {
                    hasNext = source.hasNext;
                    nextSequenceId = source.nextSequenceId;

                    // mark existing items as deleted
                    for (int s = list.size(), i = 0; i < s; i++) {
                        long targetItemId = list.get(i).getId();
                        if (0L != targetItemId) {
                            list.set(i, itemFactory.createDeletedItem());
                        }
                    }
                }

                // new item join ot beginning populations
                list.addAll(0, source.list);
                willAddItemCount += source.size();

                if (true == needFold) { // will fold
                    List<T> foldList = createFoldItem();
                    list.addAll(willAddItemCount, foldList);
                    // A fold is one full row, so it adds one to the returned row shift.
                    foldRowCount += 1;
                }
            }

            adjustUpperRowCount = addAdjustEmptyHead(willAddItemCount, willRemoveItemCount) + foldRowCount;
        }
        return adjustUpperRowCount;
    }

    /**
     * Loads source items into the fold at startIndex, either by overlapping them with the region
     * after it or by inserting them right after the fold block, then pads that region to whole
     * rows and removes the fold itself.
     */
    public void mergeFold(int startIndex, ListContainer<T> source) {
        // determine whether region is adjusted
        // if adjusted by server, it must be need junk item process
        boolean needFold = false;
        int willAddItemCount = 0;
        int willRemoveItemCount = 0;

        // The counter grows on every call. On reaching the limit, every item from startIndex to
        // the end is removed, the source is appended as a plain next page, and the counter is
        // reset.
        if (++foldedItemClickCount >= FOLDED_ITEM_CLICK_LIMT) {
            for (int i = list.size() - 1; i >= startIndex; i--) {
                // Removing the item at startIndex size - startIndex times clears the tail, since
                // each removal pulls the next item into that index.
                list.remove(startIndex);
            }
            mergeMore(source);
            initFoldedItemClickCount();
        } else if (isFoldItem(startIndex)) {
            if (true == isOverlapped(startIndex, source)) {
                willAddItemCount += setExchangeStateAtOverlapped(startIndex, source);

                // get First fold index
                int currentRegionEndIndex = getNextFoldIndex(startIndex);
                if (-1 == currentRegionEndIndex) {
                    currentRegionEndIndex = list.size() - 1;
                }
                willRemoveItemCount += removeAllJunk(startIndex, currentRegionEndIndex);

                int sourceOvappledBeginIndex = getSourceOverappledBeginIndex(getNextValidIndex(startIndex), source);
                if (sourceOvappledBeginIndex > 0) {
                    List<T> upperNewList = source.list.subList(0, sourceOvappledBeginIndex);
                    // New items above the overlap are inserted just after the clicked fold block,
                    // which is the top of the region being filled.
                    list.addAll(getFoldItemEndIndex(startIndex) + 1, upperNewList);
                    willAddItemCount += upperNewList.size();
                }
            }
            // Just join source data to current list instead of positive overlaped
            else {
                // check fold
                needFold = isNeedFold(startIndex, source);

                // current region has no valid item, so fold is needed
                if (list.size() != 0 && !isValidIndexAtCurrentRegion(startIndex)) {
                    needFold = true;
                }

                // Without a new fold the inserted items join the data below, so junk directly
                // after the fold is dropped first and counted as removed.
                if (false == needFold) {
                    // remove junk right after the fold
                    int removedJunkItemCount = removeStraightJunkTopDown(getFoldItemEndIndex(startIndex) + 1);
                    willRemoveItemCount += removedJunkItemCount;
                }

                int addPositionIndex = getFoldItemEndIndex(startIndex) + 1;
                list.addAll(addPositionIndex, source.list);
                willAddItemCount += source.size();

                if (true == needFold) { // will fold
                    List<T> foldList = createFoldItem();
                    // The new fold row goes right after the inserted source items, separating them
                    // from the older data below.
                    list.addAll(addPositionIndex + willAddItemCount, foldList);
                }
            }

            int addTargetFoldPosition = startIndex;
            // EMPTY padding directly above the fold is removed and the fold position moved up by
            // the same count. For a fold at 9 with EMPTY items at 7 and 8, both are removed and
            // the fold is then at 7.
            final int removedStraightEmptyCount = removeStraightEmptyBottomUp(startIndex - 1);
            willRemoveItemCount += removedStraightEmptyCount;
            addTargetFoldPosition -= removedStraightEmptyCount;

            int addPositionIndex = getNextFoldIndex(addTargetFoldPosition);
            if (-1 == addPositionIndex) {
                addPositionIndex = list.size();
            }
            addAdjustEmpty(addPositionIndex, willAddItemCount, willRemoveItemCount);
            // Removes the clicked fold block last, after all index arithmetic that refers to it is
            // done.
            willRemoveItemCount += removeFoldItem(addTargetFoldPosition);
        }
    }

    /**
     * Appends a following page: trailing EMPTY padding is removed first so new items continue on
     * the last partial row, and the source's paging state is taken over.
     */
    public void mergeMore(ListContainer<T> source) {
        hasNext = source.hasNext;
        nextSequenceId = source.nextSequenceId;

        removeStraightEmptyBottomUp(list.size() - 1);
        list.addAll(source.list);
    }

    /**
     * Prepends a previous page in source order and updates only hasPrevious.
     */
    public void mergeTopMore(ListContainer<T> source) {
        hasPrevious = source.hasPrevious;
        removeStraightHeadEmptyTopDown(0);
        list.addAll(0, source.list);
    }

    /**
     * Prepends source items while keeping source order: walking the source backward and inserting
     * each at index 0 puts its first item on top. Items already present by equals are skipped, so
     * source [a, b] merged into [b, c] gives [a, b, c].
     */
    public void mergeUniqueTopMore(ListContainer<T> source) {
        hasNext = source.hasNext;
        nextSequenceId = source.nextSequenceId;
        hasPrevious = source.hasPrevious;

        removeStraightHeadEmptyTopDown(0);
        for (int i = source.size() - 1; i >= 0; i--) {
            T item = source.get(i);
            if (!list.contains(item)) {
                list.add(0, item);
            }
        }
    }

    private void removeStraightHeadEmptyTopDown(int i) {
    };

    /**
     * Replaces the whole list with the source and returns where the target item now sits. If the
     * item at position no longer has the target's unique key, the source is searched for that key;
     * if it is found at index 6, 6 is returned, otherwise the given position is returned
     * unchanged. A target that is not Uniquable has no key, so position is returned as given.
     */
    public int mergeReplace(ListContainer<T> source, int position, T target) {
        String targetKey = isUniquable(target) ? ((Uniquable) target).getUniqueKey() : null;
        if (!list.isEmpty()) {
            list.clear();
        }

        hasNext = source.hasNext;
        nextSequenceId = source.nextSequenceId;
        list.addAll(source.list);

        if (!StringUtils.isBlank(targetKey) && list.size() - 1 >= position) {
            // 대상 포지션의 키가 타겟 키와 다르면 새 목록에서 타겟 키의 위치를 찾는다.
            T newTarget = list.get(position);
            String newTargetKey = isUniquable(target) ? ((Uniquable) newTarget).getUniqueKey() : null;

            if (!targetKey.equals(newTargetKey)) {
                for (int i = 0, s = source.list.size(); i < s; i++) {
                    T item = source.get(i);
                    if (isUniquable(item)) {
                        newTargetKey = ((Uniquable) item).getUniqueKey();
                        if (targetKey.equals(newTargetKey)) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * A position at or past the list size is ignored.
     */
    public void replacePosition(int position, T newItem) {
        if (position < list.size()) {
            list.set(position, newItem);
        }
    }

    /**
     * When the pushed page fits inside the list and has a next page, the first pushed.size() items
     * are overwritten in place and the rest are kept; otherwise the list and hasNext are replaced
     * by the pushed page. A pushed page of 3 items with hasNext over a list of 10 replaces items 0
     * to 2 and keeps items 3 to 9.
     */
    public void replaceHeader(ListContainer<T> pushedListContainer) {
        if (pushedListContainer.size() <= this.size() && pushedListContainer.hasNext) {
            for (int i = 0; i < pushedListContainer.size(); i++) {
                this.list.set(i, pushedListContainer.get(i));
            }
        } else {
            this.list.clear();
            this.hasNext = pushedListContainer.hasNext;
            this.list.addAll(pushedListContainer.list);
        }
    }
}
