/*
 * Describes one beauty-editor history entry: the number of a base file, the operation to apply, a
 * second operation for combining, and optional per-face slimming flags. getBaseFileName turns that
 * number into a path under the external files dir. Both Snapshot and the nested SnapshotList are
 * Parcelable, and each private Parcel constructor reads its fields in exactly the order
 * writeToParcel writes them. SnapshotList is a HistoryList of Snapshots that writes its entries
 * after the base class's four ints.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.CosmeticFilter;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;

public class Snapshot implements Parcelable {
	
	final int baseFileNum;
	final CosmeticFilter.Operation operation;
	final CosmeticFilter.Operation operationForCombine;
	boolean[] faceSlimmingDetail;
	
	/**
	 * The third argument, named operationForBuild, is stored as operationForCombine.
	 */
	public Snapshot(int baseFileNum, CosmeticFilter.Operation operation, CosmeticFilter.Operation operationForBuild) {
		this.baseFileNum = baseFileNum;
		this.operation = operation;
		this.operationForCombine = operationForBuild;
	}
	
	/**
	 * Stores the array reference as given and returns this so it can be chained after the
	 * constructor; null is allowed and travels through the parcel as null.
	 */
	public Snapshot setFaceSlimmingDetail(boolean[] faceSlimmingDetail) {
		this.faceSlimmingDetail = faceSlimmingDetail;
		return this;
	}
	
	private static final String FILE_PREFIX = "beauty_base_file_";
	
	/**
	 * For num 3 this gives the external files dir's absolute path followed by
	 * "/beauty_base_file_3".
	 */
	public static String getBaseFileName(int num) {
		File file = PlatformUtils.getExternalFilesDir();
		return file.getAbsolutePath() + "/" + FILE_PREFIX + num;
	}
	
	@Override
	public String toString() {
		return "Snapshot base:" + baseFileNum + ", op=" + operation + ", opc=" + operationForCombine;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(baseFileNum);
		dest.writeParcelable(operation, flags);
		dest.writeParcelable(operationForCombine, flags);
		dest.writeBooleanArray(faceSlimmingDetail);
	}
	
	public static final Parcelable.Creator<Snapshot> CREATOR = new Parcelable.Creator<Snapshot>()
	{
		public Snapshot createFromParcel(Parcel in) { return new Snapshot(in); }
		public Snapshot[] newArray(int size) { return new Snapshot[size]; }
	};
	
	/**
	 * Must read in the same order as writeToParcel: int, operation, operationForCombine, then the
	 * flag array.
	 */
	private Snapshot(Parcel in) {
		baseFileNum = in.readInt();
		operation = (CosmeticFilter.Operation) in.readParcelable(CosmeticFilter.Operation.class.getClassLoader());
		operationForCombine = (CosmeticFilter.Operation) in.readParcelable(CosmeticFilter.Operation.class.getClassLoader());
		faceSlimmingDetail = in.createBooleanArray();
	}
	
	public static class SnapshotList extends HistoryList<Snapshot> implements Parcelable {

		public SnapshotList(int moveCapacity) {
			super(moveCapacity);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeTypedList(items);
		}
		
		public static final Parcelable.Creator<SnapshotList> CREATOR = new Parcelable.Creator<SnapshotList>()
		{
			public SnapshotList createFromParcel(Parcel in) { return new SnapshotList(in); }
			public SnapshotList[] newArray(int size) { return new SnapshotList[size]; }
		};
		
		/**
		 * super(in) first consumes the four HistoryList ints, matching writeToParcel calling super
		 * before writeTypedList; the entries are then appended to the empty items list.
		 */
		private SnapshotList(Parcel in) {
			super(in);
			in.readTypedList(items, Snapshot.CREATOR);
		}

		@Override
		public String toString() {
			return "SnapshotList cur=" + currentPosition + " " + items;
		}
		
	}

}
