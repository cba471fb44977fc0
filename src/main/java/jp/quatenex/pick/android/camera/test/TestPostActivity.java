/*
 * Test screen that shows the reentryImageDeco flag from its launching intent in a toast. Back
 * returns RESULT_CANCELED with that flag set to true, and OK jumps back to CameraMainTestActivity,
 * ending the input scenario.
 */
package jp.quatenex.pick.android.camera.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.pick.android.camera.activity.BaseActivity;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

/**
 * 리엔트리로 넘어왔는지 체크하는 로직
 * 
 */
public class TestPostActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_post_layout);
		
		// Defaults to false when the caller did not supply the extra.
		boolean reentryImageDeco = this.getIntent().getBooleanExtra("reentryImageDeco", false);
		CustomToastHelper.show("PARAM_REENTRY_IMAGE_DECO : " + reentryImageDeco);
	}
	
	/**
	 * 백버튼으로 데코로 돌어갈 경우 리엔트리 플래그를 세팅하고 리턴한다
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("reentryImageDeco", true);
		// setResult must run before super.onBackPressed, which finishes the activity and delivers
		// the result.
		setResult(RESULT_CANCELED, intent);
		
		super.onBackPressed();
	}
	
	// 처음 페이지로 이동한다 - 입력시나리오 종료
	public void onClickOkBtn(View v) {
		Intent intent = new Intent(this, CameraMainTestActivity.class);
		// CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
		// CameraMainTestActivity in the task and delivers this intent to that instance instead of
		// recreating it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
