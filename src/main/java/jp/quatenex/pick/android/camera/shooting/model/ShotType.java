/*
 * Two shutter modes, single and continuous. Each carries drawable ids for the button's normal,
 * pressed and disabled looks, plus a code string stored in nClickCode.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;

import jp.quatenex.pick.camera.R;

public enum ShotType {
	SingleShot(R.drawable.camera_take_btn_camera_icon_normal, R.drawable.camera_take_btn_camera_icon_pressed,
			R.drawable.camera_take_btn_camera_icon_disable, "edit"),
			ContinuousShot(R.drawable.camera_take_btn_camera_icon2_normal, R.drawable.camera_take_btn_camera_icon2_pressed,
					R.drawable.camera_take_btn_camera_icon2_disable, "camera");

	private int normalId;
	private int pressedId;
	private int disableId;
	public String nClickCode;



	ShotType(int normalId, int pressedId, int disableId, String nClickCode) {
		this.normalId = normalId;
		this.pressedId = pressedId;
		this.disableId = disableId;
		this.nClickCode = nClickCode;
	}

	/**
	 * The order of addState calls matters, because StateListDrawable uses the first state set that
	 * matches. Pressed is checked before disabled, and the empty set goes last as the fallback.
	 * The negated state_enabled entry matches only when the view is disabled.
	 */
	public StateListDrawable getDrawable(Context context) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressedId));
		drawable.addState(new int[] { -android.R.attr.state_enabled }, context.getResources().getDrawable(disableId));
		drawable.addState(new int[] {}, context.getResources().getDrawable(normalId));
		return drawable;
	}


}
