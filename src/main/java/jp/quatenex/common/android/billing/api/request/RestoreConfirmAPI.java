/*
 * Asks a server which products of a signed market receipt it accepts for restore.
 */
package jp.quatenex.common.android.billing.api.request;

import jp.quatenex.common.android.billing.api.result.RestoreConfirmResult;

public interface RestoreConfirmAPI {

	RestoreConfirmResult confirmRestore(String url, String receipt, String signature, String seller);
}
