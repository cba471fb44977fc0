package jp.quatenex.common.android.billing.api.result;

import java.util.List;

import jp.quatenex.common.android.billing.restore.model.RestoreProduct;

/**
 * Answer of the restore confirm server; status 0 is success.
 */
public class RestoreConfirmResult {

	/**
	 * Starts at 99, so a result that is never filled in reads as a failure.
	 */
	public int status = 99;
	public String errorCode = "";
	public String message = "";
	public String returnParam = "";
	public List<RestoreProduct> products;

	public boolean isSucceed() {
		return status == 0;
	}
}
