/*
 * Sets the POST headers on the parent strategy at construction. The language header is always
 * added, while the "UDID" header is added only when the object is built with a udid, which is kept
 * in userId.
 */
package jp.quatenex.android.common.login.api;

import java.util.ArrayList;

import jp.quatenex.android.common.http.HttpPostRequestStrategy;
import jp.quatenex.android.common.login.util.LanguageUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Post 요청 시, Language 설정 추가한 것.
 */
public class HttpPostRequestStrategyWithLang extends HttpPostRequestStrategy {

	ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	String userId = null;

	public HttpPostRequestStrategyWithLang() {
		setLanguage(LanguageUtil.getLanguageString());
	}

	public HttpPostRequestStrategyWithLang(String udid) {
		userId = udid;
		setLanguage(LanguageUtil.getLanguageString());
	}

	public void setLanguage(String lang) {
		// Clearing first makes a repeat call replace the header list rather than append to it.
		headers.clear();
		headers.add(new BasicNameValuePair("NJ-App-Accept-Language", lang));
		if (userId != null) {
			headers.add(new BasicNameValuePair("UDID", userId));	
		}
		
		super.setHeaders(headers);
	}
}
