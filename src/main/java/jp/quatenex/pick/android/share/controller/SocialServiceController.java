package jp.quatenex.pick.android.share.controller;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.share.AuthManager;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;
import jp.quatenex.pick.android.share.model.Facebook;
import jp.quatenex.pick.android.share.model.Renren;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.share.model.Twitter;
import jp.quatenex.pick.android.share.model.Weibo;

/**
 * 하나의 SNS 계정(SocialService)을 연결/해제하고 공유 대상 여부(activation)를 바꾼다.
 * 인증은 AuthManager 가 하고, 결과는 BaseShareActivity / BaseShareFragmentActivity 를 통해
 * onAuthSuccess, onAuthError 로 돌아온다.
 */
public class SocialServiceController {
	private final Activity owner;
	private final AuthManager authManager;
	private final SocialService socialService;
	private boolean successDialog = true;
	private boolean failDialog = true;

	public SocialServiceController(Activity owner, AuthManager authManager, SocialService socialService) {
		this.owner = owner;
		this.authManager = authManager;
		this.socialService = socialService;
	}

	/**
	 * 공유에 쓰는 SNS 마다 컨트롤러를 만들고 저장된 계정 정보를 읽는다.
	 */
	public static Map<SocialType, SocialServiceController> createControllers(Activity owner, AuthManager authManager,
			SocialServiceChangeListener listener) {
		Map<SocialType, SocialServiceController> controllers = new LinkedHashMap<SocialType, SocialServiceController>();
		List<SocialType> socialTypes = SocialHelper.getSocialTypeList();
		for (SocialType socialType : socialTypes) {
			SocialService socialService = createSocialService(owner, socialType, listener);
			if (socialService != null) {
				socialService.load();
				controllers.put(socialType, new SocialServiceController(owner, authManager, socialService));
			}
		}
		return controllers;
	}

	private static SocialService createSocialService(Activity owner, SocialType socialType, SocialServiceChangeListener listener) {
		switch (socialType) {
			case FACEBOOK:
				return new Facebook(owner, listener);
			case TWITTER:
				return new Twitter(owner, listener);
			case WEIBO:
				return new Weibo(owner, listener);
			case RENREN:
				return new Renren(owner, listener);
			default:
				return null;
		}
	}

	public SocialType getSocialType() {
		return socialService.getSocialType();
	}

	public SocialService getData() {
		return socialService;
	}

	public boolean isConnected() {
		return SocialHelper.checkConnected(socialService);
	}

	public boolean isActivated() {
		return socialService.isActivated();
	}

	public void toggleActivation() {
		socialService.setActivation(!socialService.isActivated());
		socialService.save();
	}

	public void enableSuccessDialog(boolean enable) {
		this.successDialog = enable;
	}

	public void enableFailDialog(boolean enable) {
		this.failDialog = enable;
	}

	/** SNS 인증 화면을 띄운다. */
	public void connectSocialService() {
		socialService.setProcessing(true);
		authManager.callAuth(getSocialType());
	}

	public void onAuthSuccess(String token, String tokenSecret) {
		socialService.setAccessToken(token == null ? "" : token);
		socialService.setAccessTokenSecret(tokenSecret == null ? "" : tokenSecret);
		socialService.setActivation(true);
		socialService.save();
		socialService.setProcessing(false);
		SnsType snsType = SnsType.get(getSocialType());
		if (successDialog && snsType != null) {
			snsType.showAuthSuccessMsg(owner);
		}
	}

	public void onAuthError() {
		socialService.setProcessing(false);
		SnsType snsType = SnsType.get(getSocialType());
		if (failDialog && snsType != null) {
			snsType.showAuthFailMsg(owner);
		}
	}

	/** 토큰을 지우고 연결을 끊는다. */
	public void disconnect() {
		authManager.logout(getSocialType());
		socialService.setActivation(false);
		socialService.setAccessToken("");
		socialService.setAccessTokenSecret("");
		socialService.save();
	}
}
