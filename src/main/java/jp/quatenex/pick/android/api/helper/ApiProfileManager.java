/*
 * Reports API response times to the server without blocking the caller. execute checks its inputs,
 * takes the lowercased country of the default locale, and queues a ProfilingItem on one shared
 * single-thread executor, so reports are sent one at a time in the order they were queued. Each
 * item builds the stat path and sends it with a plain GetApi, logging any failure. isSampleUser
 * reads the cached profile flag that GetApi uses to decide whether to time a request at all.
 */
package jp.quatenex.pick.android.api.helper;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.parser.GSONHandler;

/**
 * API 응답시간 통계를 /stat/log/rtime/{cc}/{응답시간}?apiName={apiName} 로 서버에 전송한다.
 * 전송은 단일 스레드 executor에서 처리한다.
 */
public final class ApiProfileManager {

	public static final String TAG = "ApiProfileManager";
	private static final LogObject LOG = new LogObject(TAG);

	/**
	 * Static and shared by every caller, with one worker thread.
	 */
	private static final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	/**
	 * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
	 * initialisation makes that creation thread-safe.
	 */
	private static final class ApiProfileManagerHolder {
		static final ApiProfileManager INSTANCE = new ApiProfileManager();
	}

	private ApiProfileManager() {
		// Singleton pattern....
	}

	public static ApiProfileManager getInstance() {
		return ApiProfileManagerHolder.INSTANCE;
	}

	/**
	 * Returns at once. A null or empty time or name is silently dropped and nothing is queued.
	 */
	public void execute(String responseTime, String apiName) {
		if (TextUtils.isEmpty(responseTime) || TextUtils.isEmpty(apiName)) {
			return;
		}

		// 서버에는 국가코드를 소문자로 요청한다. (예: uk)
		String cc = Locale.getDefault().getCountry();
		// Locale.US keeps the lowercasing independent of the device language, so "GB" always
		// becomes "gb".
		cc = cc.toLowerCase(java.util.Locale.US);
		ProfilingItem item = new ProfilingItem(cc, responseTime, apiName);
		mExecutorService.execute(item);
	}

	/**
	 * Captures its values when it is queued, so later locale changes do not affect a report
	 * already waiting.
	 */
	private static final class ProfilingItem implements Runnable, Serializable {
		static final long serialVersionUID = 5517413817384162687L;

		final String country;
		final String responseTime;
		final String apiName;

		ProfilingItem(String country, String responseTime, String apiName) {
			this.country = country;
			this.responseTime = responseTime;
			this.apiName = apiName;
		}

		@Override
		public void run() {
			// The exception is logged here instead of propagating out of run on the executor
			// thread.
			try {
				requestApi();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}

		private void requestApi() {
			/*
			 * cc : COUNTRY CODE 국가코드
			 * /stat/log/rtime/{cc}/{rtime}?apiName={apiName}
			 */
			StringBuilder pathSb = new StringBuilder();
			pathSb.append("/stat/log/rtime/");
			pathSb.append(country).append("/");
			pathSb.append(responseTime);
			// Example: country "jp", time "230" and name "/api/x" give
			// "/stat/log/rtime/jp/230?apiName=/api/x".
			pathSb.append("?apiName=").append(apiName);

			String path = pathSb.toString();

			// A fresh GetApi has profiling off, so sending the report is never itself timed and
			// reported.
			GetApi<ServerResponse<Boolean>> getApi = GetApi.newInstance();
			getApi.setPath(path);

			LOG.verbose("ProfilingItem.requestApi() - path: " + path);

			// Null is not a GetRequestParam, so the URL is the API server plus this path, with no
			// further query string.
			ServerResponse<Boolean> response =
					getApi.execute(null, GSONHandler.BOOLEAN);

			if (response != null) {
				LOG.verbose("ProfilingItem.requestApi() - response: " + response.result);
			}
		}
	}

	/**
	 * 로그인 한 사용자의 캐시된 프로필에 있는 sample 값을 반환한다.
	 *
	 */
	public boolean isSampleUser() {
		// False unless logged in with a non-empty user hash and a cached profile.
		boolean isLogon = LoginFacade.isLogined();
		boolean isSample = false;
		if (isLogon) {
			String userHashKey = UserProfileHelper.getUserHash();
			if (!TextUtils.isEmpty(userHashKey)) {
				UserProfile userProfile = UserProfileHelper.loadUserProfileInCache(userHashKey);
				if (userProfile != null) {
					isSample = userProfile.sample;
				}
			}
		}
		return isSample;
	}

}
