package jp.quatenex.pick.android.common.helper;

import jp.quatenex.pick.android.common.attribute.Cancelable;

/**
 * The HandyAsyncTaskEx of com.meltavex, taking this package's command.
 */
public class HandyAsyncTaskEx extends com.meltavex.api.connect.android.common.HandyAsyncTaskEx implements Cancelable {

	public HandyAsyncTaskEx(HandyAsyncCommandEx asyncCommand) {
		super(asyncCommand);
	}

	/** Cancels the task, interrupting its background work. */
	@Override
	public void cancel() {
		// The no-argument cancel of Cancelable becomes the base class's cancel with interruption
		// allowed.
		cancel(true);
	}
}
