/*
 * Parameter sets that carry a JSON body string and a flag saying whether to use POST.
 */
package jp.quatenex.pick.android.api.request;

public interface JsonRequestParam extends RequestParam {

	boolean isPostMethod();
	String getJsonString();

}
