/*
 * Parameter sets for DELETE calls that render their values as a query string.
 */
package jp.quatenex.pick.android.api.request;

public interface DeleteRequestParam extends RequestParam {
	String getQueryString();
}
