/*
 * Shows a "new" mark view when the launch type is HOME_AS_CAMERA and a preference flag is set.
 * clearNewMark clears that flag and hides the view. The view is looked up only when it is shown,
 * so calling clearNewMark before checkNewMark only clears the flag.
 */
package jp.quatenex.pick.android.camera.shooting.helper;

import android.view.View;

import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.camera.R;

public class FlipHomeNewMarkChecker {
	View homeNewMark;

	CameraPreference preference = CameraPreferenceAsyncImpl.instance();

	private final ViewFindableById viewFindableById;
	public FlipHomeNewMarkChecker(ViewFindableById viewFindableById) {
		this.viewFindableById = viewFindableById;
	}

	public void checkNewMark(CameraLaunchType launchType) {
		if (CameraLaunchType.HOME_AS_CAMERA.equals(launchType) && preference.getFlipHomeNewMarkFlag()) {
			homeNewMark = viewFindableById.findViewById(R.id.home_new_mark);
			homeNewMark.setVisibility(View.VISIBLE);
		}
	}

	public void clearNewMark() {
		preference.clearFlipHomeNewMarkFlag();
		// Still null when checkNewMark never showed the mark.
		if(homeNewMark != null) {
			homeNewMark.setVisibility(View.GONE);
		}
	}
}
