/*
 * Parameter sets for GET calls that render their values as a query string.
 */
package jp.quatenex.pick.android.api.request;

/*
 * GET method
 */
public interface GetRequestParam extends RequestParam {
	public String getQueryString();
}
