/*
 * Receives the outcome of a restore, success or failure, as a RestoreResult.
 */
package jp.quatenex.common.android.billing.restore.model;

public interface RestoreListener {

	void onRestoreResult(RestoreResult result);
}
