/*
 * Maps an Intent action string to a flow type. getFlowTypeFromAction asks each constant in
 * declaration order and returns the first whose isRelevant accepts the action, falling back to
 * DEFAULT when none does. Reordering the constants would change the result if two of them ever
 * accepted the same action.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.content.Intent;
import android.provider.MediaStore;

import jp.quatenex.android.commons.lang.StringUtils;

public enum FlowType {
	DEFAULT() {
		@Override
		boolean isRelevant(String action) {
			// Matches an empty action; any unmatched non-empty action also ends up at DEFAULT
			// through the fallback.
			return StringUtils.isEmpty(action);
		}
	},
	EXTERN_CAMERA {
		final static String ACTION_IMAGE_CAPTURE = COMMON_PREFIX
				+ "IMAGE_CAPTURE";

		@Override
		boolean isRelevant(String action) {
			// Accepts the app's own capture action and both standard MediaStore camera actions.
			return ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action);
		}
	},
	EXTERN_IMAGE_EDIT {
		final static String ACTION_IMAGE_EDIT = COMMON_PREFIX + "EDIT";

		@Override
		boolean isRelevant(String action) {
			return Intent.ACTION_EDIT.equals(action) || ACTION_IMAGE_EDIT.equals(action);
		}
	},
	EXTERN_SHARE {
		final static String ACTION_IMAGE_SHARE = COMMON_PREFIX + "SEND";

		@Override
		boolean isRelevant(String action) {
			return Intent.ACTION_SEND.equals(action) || ACTION_IMAGE_SHARE.equals(action);
		}
	},
	EXTERN_DIRECT_IMAGE_EDIT {
		final static String ACTION_IMAGE_DIRECT_EDIT = COMMON_PREFIX + "DIRECT_EDIT";

		@Override
		boolean isRelevant(String action) {
			return ACTION_IMAGE_DIRECT_EDIT.equals(action);
		}
	},
	EXTERN_DIRECT_IMAGE_EDIT_FREE_RATIO {
		final static String ACTION_IMAGE_DIRECT_EDIT_FREE_RATION = COMMON_PREFIX + "DIRECT_EDIT_FREE_RATIO";

		@Override
		boolean isRelevant(String action) {
			return ACTION_IMAGE_DIRECT_EDIT_FREE_RATION.equals(action);
		}
	};
	
	/**
	 * Prefix for the app-specific action names each constant builds, for example COMMON_PREFIX
	 * plus "EDIT".
	 */
	final static String COMMON_PREFIX = "jp.quatenex.linecamera.android.";

	public static FlowType getFlowTypeFromAction(String action) {
		FlowType[] values = FlowType.values();
		for (FlowType flowType : values) {
			if (flowType.isRelevant(action)) {
				return flowType;
			}
		}
		return DEFAULT;
	}

	abstract boolean isRelevant(String action);
}
