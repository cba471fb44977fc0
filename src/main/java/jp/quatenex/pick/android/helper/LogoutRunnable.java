package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.helper.cache.CacheAdministrator;
import jp.quatenex.pick.android.push.C2DMFacade;
import jp.quatenex.pick.android.upload.UploadLocalProvider;

/**
 * 로그아웃한다.
 */
public class LogoutRunnable implements Runnable {

	/** 계정 로그아웃 후 로그인 화면으로 이동하기 위한 Flag */
	private boolean redirectLoginFlag = false;
	private Context owner;
	private String lastUserHash;

	BeanContainer container = BeanContainerImpl.instance();

	public LogoutRunnable(Context owner, boolean redirectLoginFlag) {
		this.owner = owner;
		this.redirectLoginFlag = redirectLoginFlag;
	}

	public LogoutRunnable(Context owner) {
		this(owner, false);
	}

	public LogoutRunnable(Context owner, String lastUserHash) {
		this(owner, false);
		this.lastUserHash = lastUserHash;
	}

	@Override
	public void run() {
		UploadLocalProvider uploadLocalProvider = UploadLocalProvider.getInstance();
		// 생성 중인 업로드 아이템 삭제
		uploadLocalProvider.clear();

		C2DMFacade facade = new C2DMFacade(owner);
		facade.logout();

		// 캐시 삭제
		clearApiCache();

		// 썸네일 타입 정보 초기화
		setDefaultThumbnailShownFlag();

		String userHash;
		// A hash given by the caller takes priority over the current login hash.
		if (StringUtils.isEmpty(lastUserHash) == false) {
			userHash = lastUserHash;
		} else {
			userHash = LoginFacade.getUserHash();
		}
		MainFrameFragmentActivity.setLastLoginHash(userHash);

		// 아직 로그인되지 않은 상태
		boolean notLoggedIn = !LoginFacade.isLogined();

		LoginFacade.logout();

		if (owner instanceof Activity) {
			Activity activity = (Activity) owner;

			// 화면 이동
			Intent intent = new Intent(activity, MainFrameFragmentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// 로그인 상태였던 경우에만 로그인 화면 이동 여부를 설정한다.
			if (notLoggedIn == false) {
				// The login redirect flag is set only when a user was logged in, so logging out
				// again does not change it.
				MainFrameFragmentActivity.setDoLoginWhenOnCreate(redirectLoginFlag);
			}

			owner.startActivity(intent);

            /**
             * NOTE : 로그아웃 시, 해당되는 Activity 가 MainFrameFragmentActivity 일 경우엔
             *        finish() 하지 않는다. 그외 다른 Activity 가 실행 되었을 경우엔 해당 화면을 종료한다.
             */
            if (!(activity instanceof MainFrameFragmentActivity)) {
                // MainFrameFragmentActivity itself is kept; CLEAR_TOP brings it back to the front.
                activity.finish();
            }


        }
	}

	private void clearApiCache() {
		new CacheAdministrator<Object>(owner, null, 0).deleteAllCaches();

	}

	private void setDefaultThumbnailShownFlag() {
		if (owner instanceof MainFrameFragmentActivity) {
			((MainFrameFragmentActivity) owner).clearThumbnailTypeInfo();
		}
	}
}
