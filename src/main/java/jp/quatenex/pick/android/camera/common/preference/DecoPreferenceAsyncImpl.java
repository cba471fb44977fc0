/*
 * Keeps the decoration switches cached in memory in front of DecoPreferenceImpl, as a singleton
 * that is created on first use. Each getter fills its Boolean field from storage on the first
 * call. Each setter updates the field at once and hands the store and a DECO_PREFERENCE broadcast
 * to HandyExecutor. setContext must run before the first instance(), because the constructor
 * passes the static context to DecoPreferenceImpl.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class DecoPreferenceAsyncImpl implements DecoPreference, Refreshable {

	static DecoPreferenceAsyncImpl instance;
	DecoPreferenceImpl impl;
	static Context context;

	DecoPreferenceAsyncImpl() {
		impl = new DecoPreferenceImpl(context);
	}

	/**
	 * Builds the instance on the first call only, so a later setContext call does not reach the
	 * impl that already exists.
	 */
	public static DecoPreferenceAsyncImpl instance() {
		if (instance == null) {
			instance = new DecoPreferenceAsyncImpl();
		}
		return instance;
	}

	public static void setContext(Context context) {
		DecoPreferenceAsyncImpl.context = context;
	}

	/**
	 * Reloads all three cached fields from storage through the executor. Until that task has run,
	 * the getters keep returning the previous values.
	 */
	public void refresh() {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				enableLeftStampHandle = impl.getLeftStampHandleEnable();
				enableBottomStampHandle = impl.getBottomStampHandleEnable();
				enableGNBAnimation = impl.getGNBAnimationEnable();
			}
		});
	}

	public void sendBroadcast() {
		SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.DECO_PREFERENCE);
	}

	/**
	 * null means not loaded yet; the getter then reads through impl, which may first run the
	 * migration check.
	 */
	Boolean enableLeftStampHandle;

	public boolean getLeftStampHandleEnable() {
		if (enableLeftStampHandle == null) {
			enableLeftStampHandle = impl.getLeftStampHandleEnable();
		}
		return enableLeftStampHandle;
	}

	/**
	 * The field is assigned right after the task is scheduled, so a get that follows sees the new
	 * value before the write and broadcast have run.
	 */
	public void setLeftStampHandleEnable(final boolean enable) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setLeftStampHandleEnable(enable);

				sendBroadcast();
			}
		});
		enableLeftStampHandle = enable;
	}

	Boolean enableBottomStampHandle;

	public boolean getBottomStampHandleEnable() {
		if (enableBottomStampHandle == null) {
			enableBottomStampHandle = impl.getBottomStampHandleEnable();
		}
		return enableBottomStampHandle;
	}

	public void setBottomStampHandleEnable(final boolean enable) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setBottomStampHandleEnable(enable);

				sendBroadcast();
			}
		});
		enableBottomStampHandle = enable;
	}

	Boolean enableGNBAnimation;

	public boolean getGNBAnimationEnable() {
		if (enableGNBAnimation == null) {
			enableGNBAnimation = impl.getGNBAnimationEnable();
		}
		return enableGNBAnimation;
	}

	public void setGNBAnimationEnable(final boolean enable) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setGNBAnimationEnable(enable);

				sendBroadcast();
			}
		});
		enableGNBAnimation = enable;
	}
}
