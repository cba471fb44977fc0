package jp.quatenex.gallery.android.media;

import jp.quatenex.gallery.android.fragment.LineGalleryFragment;

import junit.framework.Assert;

/**
 * This is class is not similar to existing jp.quatenex.gallery.android.media.MediaSet class.
 * It is just a holder for a MediaItem representing a set.
 */
public class SimpleMediaSet {
	/**
	 * Holds one representative MediaItem for a set together with the set's item count.
	 */
	public long mId;
	public String mName;
	public MediaItem mItem;
	
	/**
	 * Represents count of media item for the bucket
	 */
	public int mCount;
	public LineGalleryFragment.LoadingPhase mLoadingPhase = LineGalleryFragment.LoadingPhase.NONE;
	
	/**
	 * The constructor of SimpleMediaSet
	 */
	public SimpleMediaSet() {
		// A new set counts its single representative item.
		mCount = 1;
	}

	public SimpleMediaSet(SimpleMediaSet original) {
	    mId   = original.mId;
	    mName = original.mName;
	    mCount = original.mCount;
	    // Shares the same MediaItem reference rather than copying it.
	    mItem = original.mItem;
	    mLoadingPhase = original.mLoadingPhase;
	}

	public MediaItem getItem(int index) {
		// Only index 0 is allowed, since just one item is held even when mCount is larger.
		Assert.assertEquals(index, 0);
		return mItem;
	}

	public int getNumItems() {
		return mCount;
	}
}
