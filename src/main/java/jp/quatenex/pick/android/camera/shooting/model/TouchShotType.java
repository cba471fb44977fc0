/*
 * Touch-shot settings that cycle OFF, ON, TWO_SEC_ON and back to OFF through getNextShot. Each one
 * carries drawables for two button placements, the self-timer it implies, an optional tooltip, and
 * a code string. getType turns a stored name back into a constant.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.camera.R;

public enum TouchShotType {
	OFF(R.drawable.camera_selector_more_touch_shot_off_btn, R.drawable.camera_selector_top_touch_shot_off_btn, TimerType.SEC_OFF, null,"touchoffbutton") {
		@Override
		public TouchShotType getNextShot() {
			return ON;
		}
	},

	ON(R.drawable.camera_selector_more_touch_shot_on_btn, R.drawable.camera_selector_top_touch_shot_on_btn, TimerType.SEC_OFF, TooltipType.TOOLTIP_CAMERA_TOUCH_SHOT,"touchonbutton") {
		@Override
		public TouchShotType getNextShot() {
			return TWO_SEC_ON;
		}
	},

	TWO_SEC_ON(R.drawable.camera_selector_more_touch_two_sec_on_btn, R.drawable.camera_selector_top_touch_shot_two_sec_on_btn, TimerType.SEC_2, TooltipType.TOOLTIP_CAMERA_TOUCH_SHOT_2SEC_TIMER,"touch2secbutton") {
		@Override
		public TouchShotType getNextShot() {
			return OFF;
		}
	};

	public final int moreResId;
	public final int topResId;
	/**
	 * SEC_OFF for OFF and ON. Only TWO_SEC_ON adds the 2-second delay.
	 */
	public final TimerType timerType;
	/**
	 * Null for OFF, which has no tooltip, and isTooltipAvailable checks for exactly that.
	 */
	public final TooltipType tooltipType;
	public final String nStatItemCode;

	TouchShotType(int resId, int topResId, TimerType timerType, TooltipType tooltipType,String nStatItemCode) {
		this.moreResId = resId;
		this.topResId = topResId;
		this.timerType = timerType;
		this.tooltipType = tooltipType;
		this.nStatItemCode = nStatItemCode;
	}

	/**
	 * Matches the constant name ignoring case, so "two_sec_on" yields TWO_SEC_ON. A null or
	 * unknown name falls through to OFF, because equalsIgnoreCase(null) returns false.
	 */
	public static TouchShotType getType(String typeName) {
		for (TouchShotType type : TouchShotType.values()) {
			if (type.toString().equalsIgnoreCase(typeName)) {
				return type;
			}
		}

		return OFF;
	}

	public boolean isTouchShotMode() {
		return this != OFF;
	}

	public boolean isTooltipAvailable() {
		return tooltipType != null;
	}

	/**
	 * Each constant overrides this to give its successor, so three calls return to the starting
	 * value.
	 */
	public abstract TouchShotType getNextShot();
}
