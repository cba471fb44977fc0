/*
 * Holds an ordered list of MediaItem objects that can be backed by a database Cursor. setCursor
 * creates one list entry per cursor row, fills only the first 101 from the cursor and leaves the
 * rest as empty placeholders (mId 0). getItem, indexOfItemByPath and indexOfItemByUri fill a
 * placeholder from the cursor row at the same index when they reach it. All three move the shared
 * cursor, so the cursor's position is not stable between calls. closeCursor must be called before
 * getLastItemId, and a parcel carries only the item list.
 */
package jp.quatenex.gallery.android.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.sql.DataSource;

import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.SortType;

import junit.framework.Assert;

public class MediaSet implements Parcelable {
    /**
     * One entry per cursor row after setCursor, in cursor order, so list index and cursor position
     * refer to the same record.
     */
    private List<MediaItem> mItems;
    /**
     * Owned by this set: setCursor closes any previous cursor and closeCursor closes it and sets
     * it to null.
     */
    private Cursor mCursor = null;
    /**
     * Chooses the images or videos base content string when items are filled from the cursor.
     */
    private GalleryMode mGalleryMode;

    /**
     * Maps a yyyy.MM.dd day to the number of items on that day, in the order each day was first
     * seen.
     */
    public LinkedHashMap<String, Integer> mHeaderInfo;

    /**
     * The default constructor of MediaSet
     */
    public MediaSet() {
        mHeaderInfo = new LinkedHashMap<String, Integer>();
        mItems = new ArrayList<MediaItem>();
    }

    public MediaSet(DataSource dataSource) {
        mHeaderInfo = new LinkedHashMap<String, Integer>();
        mItems = new ArrayList<MediaItem>();
    }

    /**
     * Restores only the items, so mHeaderInfo stays null until makeHeaderInfo(SortType) recreates
     * it, and there is no cursor.
     */
    public MediaSet(Parcel in) {
        mItems = new ArrayList<MediaItem>();
        in.readTypedList(mItems, MediaItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Only the item list is written, and any failure is printed and swallowed, so the
            // parcel may hold nothing.
            dest.writeTypedList(mItems);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Returns a list of items in this MediaSet.
     * @return A list of items in this MediaSet
     */
    public List<MediaItem> getItems() {
        return mItems;
    }

    public MediaItem getItem(int idx) {
        // Placeholders are filled in place, so the caller gets the same instance that stays in the
        // list; with no open cursor the empty item is returned unchanged.
        MediaItem empty = mItems.get(idx);
        if (empty.isEmpty()) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.moveToPosition(idx);
                populateMediaItemFromCursor(empty);
            } else {
                Log.e("", String.format("MediaSet.getItem(%d): You requested %dth index, but is is empty and cursor is invalidate.", idx, idx));
            }
        }
        return empty;
    }

    /**
     * Returns the number of the items included in this MediaSet.
     *
     * @return The number of the items included in this MediaSet.
     */
    public int getNumItems() {
        return mItems.size();
    }

    /**
     * Remove all of Media items. 
     */
    public void clear() {
        mItems.clear();
    }


    private synchronized void makeHeaderInfo(long date) {

        // Uses the default locale and time zone, so an item near midnight may count toward a
        // different day on another device.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy.MM.dd");

        String dateStr = formatter.format(new Date(date));

        // Example: three items taken on the same day leave that day's count at 3 after three
        // calls.
        if (mHeaderInfo.get(dateStr) != null) {
            mHeaderInfo.put(dateStr, mHeaderInfo.get(dateStr) + 1);
        } else {
            mHeaderInfo.put(dateStr, 1);
        }
    }

    public void makeHeaderInfo(SortType sortType) {
        if (mHeaderInfo == null) {
            mHeaderInfo = new LinkedHashMap<String, Integer>();
        }
        // Entries are recounted from scratch, and for NONE the map stays empty.
        mHeaderInfo.clear();
        if (sortType == SortType.NONE) {
        } else {
            for (int i = 0; i < mItems.size(); i++) {
                // getItem fills placeholders first, so their dates are not read as zero.
                MediaItem item = getItem(i);
                if (sortType == SortType.TAKEN) {
                    makeHeaderInfo(item.mDateTakenInMs);

                } else {
                    // Converts seconds to milliseconds to match the TAKEN branch, e.g.
                    // 1,700,000,000 s becomes 1,700,000,000,000 ms.
                    makeHeaderInfo(item.mDateAddedInSec * 1000);
                }
            }
        }
    }


    /**
     * Adds the media item to this MediaSet.
     *
     * @param itemToAdd A item to add.
     */
    public void addItem(MediaItem itemToAdd) {
        addItem(-1, itemToAdd);
    }

    /**
     * Adds the media item to the end of this MediaSet.
     *
     * @param pos Not used; the item is always appended.
     * @param itemToAdd A item to add.
     */
    public void addItem(int pos, MediaItem itemToAdd) {
        if (itemToAdd == null) {
            return;
        }

        // The item is always appended, whatever pos was passed.
        mItems.add(itemToAdd);
    }

    /**
     * Remove the item specified by the parameter.
     *
     * @param itemToRemove An item to remove.
     *
     * @return If removing operation successfully done, TRUE, otherwise FALSE
     */
    public boolean removeItem(MediaItem itemToRemove) {
        synchronized (mItems) {
            // With an open cursor, every placeholder is filled before removal is attempted.
            if (mCursor != null && !mCursor.isClosed()) {
                for (int i = 0; i < mItems.size(); i++) {
                    getItem(i);
                }
            }
            // MediaItem shows no equals override, so this removes the exact instance passed, not
            // an item with matching fields.
            if (mItems.remove(itemToRemove)) {
                return true;
            }
        }

        return false;
    }

    public boolean removeItemById(long mediaId) {
        synchronized (mItems) {
            for (MediaItem itemToRemove : mItems) {
                // Only the first match is removed, and the method returns right away, so the loop
                // never advances after the list changes; an id of 0 would match an unfilled
                // placeholder.
                if ((itemToRemove.mId == mediaId) && mItems.remove(itemToRemove)) {
                    return true;
                }
            }
        }

        return false;
    }



    public boolean lookupContainsItem(MediaItem itemToFind) {
        for (MediaItem lookup : mItems) {
            if (lookup != null) {
                // Placeholders have a null path and never match, and itemToFind must not be null.
                if (lookup.mFilePath != null && lookup.mFilePath.equals(itemToFind.mFilePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int indexOfItemByPath(String path) {
        int idx = 0;
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    if (mItems.get(idx).isEmpty()) {
                        // For a placeholder, the path is read from column 8 of the current row
                        // instead of from the item.
                        String foundFilePath = mCursor.getString(8);
                        if (foundFilePath.equals(path)) {
                            // The match is filled in place before its index is returned, so
                            // callers can use it at once.
                            populateMediaItemFromCursor(mItems.get(idx));
                            return idx;
                        }
                    } else if (mItems.get(idx).mFilePath.equals(path)) {
                        return idx;
                    }
                    idx++;
                } while (mCursor.moveToNext());
            }
        }
        // Reached when there is no cursor, the cursor is empty, or no row matches.
        Log.d("", "MediaSet.indexOfItemByPath: NOT found " + path);
        return -1;
    }

    public static final Parcelable.Creator<MediaSet> CREATOR = new Parcelable.Creator<MediaSet>() {
        public MediaSet createFromParcel(Parcel in) {
            return new MediaSet(in);
        }

        public MediaSet[] newArray(int size) {
            return new MediaSet[size];
        }

    };

    public void setCursor(Cursor cursor, GalleryMode galleryMode) {

        if (mCursor != null) {
            mCursor.close();
        }

        int idx = 0, count = 0;
        mCursor = cursor;
        // The cursor is consumed row by row from the start, so rows are added in the cursor's
        // order.
        mCursor.moveToFirst();
        mGalleryMode = galleryMode;
        mItems.clear();
        count = mCursor.getCount();
        MediaItem item;
        // Only the first items are populated now; the rest stay empty until requested
        for (idx = 0; idx < count; idx++) {
            item = new MediaItem();
            // Indices 0 through 100 are filled now, which is 101 items; the cursor advances only
            // for these, and the rest are plain placeholders.
            if (idx <= 100) {
                populateMediaItemFromCursor(item);
                addItem(item);
                mCursor.moveToNext();
            } else {
                mItems.add(new MediaItem());
            }
        }
    }

    public int indexOfItemByUri(String uri) {
        String contentUri;
        int idx = 0;
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                if (mItems.get(idx).isEmpty()) {
                    if (mGalleryMode == GalleryMode.IMAGE) {
                        // Builds the row's content URI from the base string plus the id in column
                        // 0, so it can be compared with mContentUri without filling the item.
                        contentUri = ImageFacade.BASE_CONTENT_STRING_IMAGES + mCursor.getLong(0);
                    } else {
                        contentUri = ImageFacade.BASE_CONTENT_STRING_VIDEOS + mCursor.getLong(0);
                    }
                    if (contentUri.equals(uri)) {
                        populateMediaItemFromCursor(mItems.get(idx));
                        return idx;
                    }
                } else if (mItems.get(idx).mContentUri.equals(uri)) {
                    return idx;
                }
                idx++;
            } while (mCursor.moveToNext());
        }
        Log.d("", "MediaSet.indexOfItemByUri: NOT found " + uri);
        return -1;
    }

    private void populateMediaItemFromCursor(MediaItem item) {
        if (mGalleryMode == GalleryMode.IMAGE) {
            ImageFacade.populateMediaItemFromCursor(item, mCursor, ImageFacade.BASE_CONTENT_STRING_IMAGES);
        } else {
            ImageFacade.populateMediaItemFromCursor(item, mCursor, ImageFacade.BASE_CONTENT_STRING_VIDEOS);
        }
    }

    public long getLastItemId(SortType sortType) {
        // Requires closeCursor to have been called first; the assertion fails while a cursor is
        // attached.
        Assert.assertNull(mCursor);
        try {
            switch (sortType) {
            case NONE:
            case TAKEN:
                // NONE and TAKEN return milliseconds but ADDED returns seconds, so callers must
                // know which sort type they passed.
                return mItems.get(mItems.size() - 1).mDateTakenInMs;
            case ADDED:
                return mItems.get(mItems.size() - 1).mDateAddedInSec;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("", String.format("mItems.size()=%d", mItems.size()));
            e.printStackTrace();
        }

        // Reached only when sortType matches no case, and it throws instead of returning.
        Assert.fail();
        return 0;
    }

    public void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
            // Clearing the field lets getLastItemId's assertion pass and makes later getItem calls
            // log instead of reading.
            mCursor = null;
        }
    }
}
