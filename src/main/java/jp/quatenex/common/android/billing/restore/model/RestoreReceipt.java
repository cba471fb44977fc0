/*
 * Holds a receipt string and its signature in public mutable fields, for passing to
 * RestoreAction.confirmRestore; toString prints both.
 */
package jp.quatenex.common.android.billing.restore.model;

public class RestoreReceipt {

	public RestoreReceipt (String receipt, String signature){
		this.receipt = receipt;
		this.signature = signature;
	}

	public String receipt;
	public String signature;
	
	@Override
	public String toString() {
		return "RestoreReceipt [receipt=" + receipt + ", signature="
				+ signature + "]";
	}
	
	
	
	
}
