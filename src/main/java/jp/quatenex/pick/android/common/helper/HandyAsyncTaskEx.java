package jp.quatenex.pick.android.common.helper;

/**
 * The HandyAsyncTaskEx of com.meltavex, taking this package's command.
 */
public class HandyAsyncTaskEx extends com.meltavex.api.connect.android.common.HandyAsyncTaskEx {

	public HandyAsyncTaskEx(HandyAsyncCommandEx asyncCommand) {
		super(asyncCommand);
	}
}
