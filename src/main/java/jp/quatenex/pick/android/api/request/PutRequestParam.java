/*
 * Parameter sets for PUT calls; PutApi sends the returned pairs as the request parameters.
 */
package jp.quatenex.pick.android.api.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/*
 * PUT method
 */
public interface PutRequestParam extends RequestParam {
	public ArrayList<NameValuePair> getPutParams();
}
