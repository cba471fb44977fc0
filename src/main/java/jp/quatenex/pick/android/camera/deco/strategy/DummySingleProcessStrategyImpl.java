/*
 * Inherits everything from SingleProcessStrategyImpl but reports DummyImageDecoActivity as the
 * decoration activity class.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import jp.quatenex.pick.android.camera.test.DummyImageDecoActivity;

public class DummySingleProcessStrategyImpl extends SingleProcessStrategyImpl {

	@Override
	public Class<? extends Activity> getDecoActivityClass() {
		return DummyImageDecoActivity.class;
	}
}
