/*
 * Holds the service action string and the query code that PickService.query handles.
 */
package jp.quatenex.pick.android.service;

public class PickServiceConst {
	public static final String ACTION_PICK_SERVICE = "jp.quatenex.pick.android.service.action.PICK_SERVICE";
	public static final int PARAM_QUERY_USER_STATISTICS = 1;
}
