package jp.quatenex.pick.android.share.fragmentactivity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import jp.quatenex.common.share.AuthManager;
import jp.quatenex.common.share.OnAuthListener;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.listener.ShareChangeListener;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;
import jp.quatenex.pick.android.share.model.Share;

/**
 * SNS 공유를 하는 FragmentActivity 화면의 기반 클래스 (BaseShareActivity 와 같음). SNS 마다 SocialServiceController 를 만들고, 인증
 * (AuthManager) 결과를 해당 컨트롤러로 전달한다.
 */
public abstract class BaseShareFragmentActivity extends BaseFragmentActivity implements ShareChangeListener, SocialServiceChangeListener, OnAuthListener {
	protected AuthManager authManager;
	protected Map<SocialType, SocialServiceController> socialServiceControllers;
	/** 연결을 요청한 SNS. 연결이 확인되면 화면에서 null 로 돌린다. */
	protected SocialType lastConnectSocialService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authManager = new AuthManager(this, this);
		authManager.onCreate(savedInstanceState);
		socialServiceControllers = SocialServiceController.createControllers(this, authManager, this);
		Share.getInstance(this).addShareChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		authManager.onResume();
	}

	@Override
	protected void onPause() {
		authManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Share.getInstance(this).removeShareChangeListener(this);
		authManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		authManager.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		authManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(SocialType socialType, String token, String tokenSecret, String openId) {
		SocialServiceController controller = socialServiceControllers.get(socialType);
		if (controller != null) {
			controller.onAuthSuccess(token, tokenSecret);
		}
	}

	@Override
	public void onPermissionUpdated(SocialType socialType, String token, List<String> permissions) {
		SocialServiceController controller = socialServiceControllers.get(socialType);
		if (controller != null && controller.isConnected()) {
			controller.getData().setAccessToken(token);
			controller.getData().save();
		}
	}

	@Override
	public void onError(SocialType socialType) {
		SocialServiceController controller = socialServiceControllers.get(socialType);
		if (controller == null) {
			return;
		}
		if (controller.isConnected()) {
			onUpdatePermissionFailed(socialType);
		} else {
			controller.onAuthError();
		}
	}

	/** 이미 연결된 SNS 의 권한 요청이 실패한 경우 */
	protected void onUpdatePermissionFailed(SocialType socialType) {
	}

	/** SNS 연결을 끊는다. */
	public void disconnect(SocialType socialType, boolean showDialog) {
		SocialServiceController controller = socialServiceControllers.get(socialType);
		if (controller != null) {
			controller.disconnect();
			if (showDialog) {
				ToastUx.show(R.string.share_logout);
			}
		}
	}
}
