package jp.quatenex.pick.android.camera.test;

import jp.quatenex.pick.android.camera.activity.CameraActivity;

/**
 * Developer screen: the camera fragment in its fragment activity, opened on its own from
 * CameraMainTestActivity.
 */
public class TestFragmentActivity extends CameraActivity {
}
