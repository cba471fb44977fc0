/*
 * Decides on a Handler whether to kill the deco sub-process; the posted check kills it only when
 * killable is still true and MemoryStrategy asks for it.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.os.Handler;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.common.helper.ProcessHelper;

public class DecoProcessHelper {

	static BeanContainer container = BeanContainerImpl.instance();
	static final LogObject LOG = new LogObject("njapp");
	static boolean killable = true;
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, and
	 * refreshProcess posts its check there.
	 */
	static Handler handler = new Handler();

	static public void setKillable(boolean killable) {
		DecoProcessHelper.killable = killable;
	}

	static public boolean killable() {
		return killable;
	}

	static public void refreshProcess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// killable is read when the post runs, so setKillable(false) before then prevents
				// the kill.
				if (killable() == false) {
					return;
				}
				if (!MemoryStrategy.strategy.getNeedToKillDecoFlag()) {
					return;
				}
				new ProcessHelper().killProcess(ProcessHelper.ProcessType.DECO_SUB);
			}
		});
	}
}
