/*
 * Contract for stored purchase records keyed by product id, each with a Status and a time in
 * milliseconds, read back as PurchaseMeta values or id arrays.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.Date;
import java.util.Map;

import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable.Status;

public interface PurchaseDao {

	boolean updateOrInsert(String productId, Status status, long currentTime);

	int update(Status status, long currentTime, String where);

	Map<String, PurchaseMeta> getMap();

	String[] get(Status status, long currentTime);

	void delete();

	/**
	 * All fields are final; the constructor wraps the long time in a new Date as epoch
	 * milliseconds.
	 */
	public class PurchaseMeta {
		public final String productId;
		public final Status status;
		public final Date purchaseDate;
		public PurchaseMeta(String aProductId, Status aStatus, long aPurchasedDate) {
			productId = aProductId;
			status = aStatus;
			purchaseDate = new Date(aPurchasedDate);
		}
		
		@Override
		public String toString() {
			return "PurchaseMeta " + productId + ", " + status + ", " + purchaseDate;
		}
	}
}
