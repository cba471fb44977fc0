/*
 * Keeps an ordered list of states with a cursor, for undo and redo. add drops every entry after
 * the cursor, appends the new one and puts the cursor on it. move steps the cursor back or
 * forward, clamped to the range from prevLimit to the last index. prevLimit only rises as entries
 * pile up, so at most moveCapacity steps back stay reachable, though older entries stay in the
 * list. moveToFirst jumps to index 0 and saves the old cursor, so the next move call returns there
 * instead of stepping. The parcel form holds only the four int fields; subclasses write the items.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

class HistoryList<T> implements Parcelable {

	protected static class TruncatableLinkedList<T> extends LinkedList<T> {

		private static final long serialVersionUID = 1L;

		/**
		 * Keeps indexes 0 to lastIndexToSurvive through LinkedList's protected removeRange. With a
		 * cursor of 2 on five entries, indexes 3 and 4 go; with -1 every entry goes.
		 */
		public void truncate(int lastIndexToSurvive) {
			int newSize = lastIndexToSurvive + 1;
			int oldSize = size();
			if(newSize < oldSize)
				removeRange(newSize, oldSize);
		}
	}
	
	protected final TruncatableLinkedList<T> items = new TruncatableLinkedList<T>();
	protected int currentPosition = -1;
	protected int prevLimit = 0;
	protected int positionBeforeMoveToFirst = -1;
	protected int moveCapacity;
	
	protected HistoryList() {
		this.moveCapacity = 100;
	}
	
	public HistoryList(int moveCapacity) {
		this.moveCapacity = moveCapacity;
	}

	protected HistoryList(Parcel in) {
		moveCapacity = in.readInt();
		currentPosition = in.readInt();
		prevLimit = in.readInt();
		positionBeforeMoveToFirst = in.readInt();
	}

	protected int size() {
		return items.size();
	}
	
	public int getCurrentPosition() {
		return currentPosition;
	}

	public void reset() {
		items.clear();
		currentPosition = -1;
		prevLimit = 0;
		positionBeforeMoveToFirst = -1;
	}
	
	protected void onAdded() {
		currentPosition = size() - 1;
		// With moveCapacity 100 and 102 entries this gives max(prevLimit, 1), so from index 101
		// the cursor can go back exactly 100 steps. Only reset lowers it.
		prevLimit = Math.max(prevLimit, size() - moveCapacity - 1);
		
		positionBeforeMoveToFirst = -1;
	}

	public boolean add(T item) {
		
		// A cursor of -1, as on an empty or reset list, clears everything before the append.
		items.truncate(currentPosition); // discard future moves
		boolean ret = items.add(item);
		onAdded();
		return ret;
	}


	public void move(int diff) {
		// The first move after moveToFirst ignores diff and restores the saved cursor.
		if(positionBeforeMoveToFirst >= 0) { // recovering from moveToFirst
			currentPosition = positionBeforeMoveToFirst;
			positionBeforeMoveToFirst = -1;
		}
		else {
			currentPosition += diff;
			// With 5 entries, prevLimit 0 and cursor 1, move(-3) gives -2, which is clamped to 0.
			if(currentPosition < prevLimit)
				currentPosition = prevLimit;
			else if(currentPosition > size() - 1 )
				currentPosition = size() - 1;
		}
	}

	public void moveToFirst() {
		positionBeforeMoveToFirst = currentPosition;
		currentPosition = 0;
	}

	public T getCurrentItem() {
		return getItemAtPosition(currentPosition); 
	}
	
	protected T getItemAtPosition(int position) {
		return items.get(position);
	}
	
	public int getPrevSize() {
		// Number of steps back still allowed; getNextSize counts the steps forward.
		return currentPosition - prevLimit;
	}
	
	public int getNextSize() {
		return size() - 1 - currentPosition;
	}

	/**
	 * A subList view backed by items, not a copy, covering index 0 through the cursor.
	 */
	public List<T> getCurrentList() {
		return items.subList(0, currentPosition + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(moveCapacity);
		dest.writeInt(currentPosition);
		dest.writeInt(prevLimit);
		dest.writeInt(positionBeforeMoveToFirst);
	}

	public static final Parcelable.Creator<HistoryList> CREATOR = new Parcelable.Creator<HistoryList>()
	{
		// Builds a base HistoryList with only the four int fields restored and no items.
		public HistoryList createFromParcel(Parcel in) { return new HistoryList(in); }
		public HistoryList[] newArray(int size) { return new HistoryList[size]; }
	};
	
}
