/*
 * Settings screen with one checkbox per social service controller built by the base activity. Each
 * box starts from the controller's connected state. Ticking a box starts sign-in and unticking it
 * signs out. When the base activity reports that an account has changed, the matching box is set
 * back in line with the real connection on the UI thread.
 */
package jp.quatenex.pick.android.share.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;

/**
 * 설정 > 외부 서비스 연결: SNS 마다 한 줄, 체크하면 연결하고 해제하면 연결을 끊는다.
 */
public class SharingSettingsDetailActivity extends BaseShareActivity {
	/**
	 * Maps each social type to its checkbox, so change reports can find the row to update.
	 */
	private final Map<SocialType, CheckBox> rows = new HashMap<SocialType, CheckBox>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linecam_share_settings_detail_activity);
		ViewGroup root = (ViewGroup) findViewById(R.id.linecam_share_settings_detail_list);
		// The controllers come from a HashMap, so the order of the rows follows the map's
		// iteration and not a fixed order of services.
		for (final SocialServiceController controller : socialServiceControllers.values()) {
			CheckBox row = new CheckBox(this);
			SnsType snsType = SnsType.get(controller.getSocialType());
			// Falls back to the enum name when SnsType has no entry for the social type.
			row.setText(snsType != null ? snsType.displayName : controller.getSocialType().name());
			row.setChecked(controller.isConnected());
			row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// Also stops the loop when onSocialServiceChanged sets the box itself: a box
					// already matching the connection triggers no connect or disconnect.
					if (checked == controller.isConnected()) {
						return;
					}
					if (checked) {
						// Remembered before sign-in starts, so code that later hears back about
						// the connection can tell which service the user asked for.
						lastConnectSocialService = controller.getSocialType();
						controller.connectSocialService();
					} else {
						// Passing true makes the controller toast once the account has been
						// cleared.
						disconnect(controller.getSocialType(), true);
					}
				}
			});
			root.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rows.put(controller.getSocialType(), row);
		}
	}

	@Override
	protected void restore() {
	}

	@Override
	public void onShareChanged(Share share) {
	}

	@Override
	public void onSocialServiceChanged(final SocialService socialService) {
		// Checkbox changes are posted to the UI thread, since the report may arrive on another
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CheckBox row = rows.get(socialService.getSocialType());
				// While sign-in is still processing, the box is left as the user set it. Otherwise
				// a box just ticked would flip back to unconnected before the result arrives.
				if (row != null && !socialService.isProcessing()) {
					row.setChecked(socialServiceControllers.get(socialService.getSocialType()).isConnected());
				}
			}
		});
	}
}
