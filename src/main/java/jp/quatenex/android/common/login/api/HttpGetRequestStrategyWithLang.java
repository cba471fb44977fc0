/*
 * Builds GET requests like the parent strategy and adds two headers to each one:
 * "NJ-App-Accept-Language" with the value from LanguageUtil, and "UDID" with the value from
 * LoginFacade.
 */
package jp.quatenex.android.common.login.api;

import jp.quatenex.android.common.http.HttpGetRequestStrategy;
import jp.quatenex.android.common.login.util.LanguageUtil;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * GET 요청 시, Language 설정 추가한 것.
 */
public class HttpGetRequestStrategyWithLang extends HttpGetRequestStrategy {

	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
		HttpUriRequest request = super.getHttpUriRequest(url);

		request.addHeader("NJ-App-Accept-Language", LanguageUtil.getLanguageString());
		request.addHeader("UDID", LoginFacade.getUdid());
		return request;
	}
}
