/*
 * Caches save settings in memory in front of SavePreferenceImpl, as a singleton whose constructor
 * needs setContext to have run first. Values that depend on PhotoType live in arrays indexed by
 * ordinal, and the rest in single fields. A null slot means not loaded, and the getter then reads
 * through impl. Setters assign the cache at once and let HandyExecutor store the value and then
 * send a SAVE_PREFERENCE broadcast. refresh reloads everything from storage through the same
 * executor.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import jp.quatenex.pick.android.camera.common.model.SharingPhotoResolutionType;
import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapSaver;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class SavePreferenceAsyncImpl implements SavePreference, Refreshable {

	static SavePreferenceAsyncImpl instance;
	SavePreferenceImpl impl;
	static Context context;

	private SavePreferenceAsyncImpl() {
		impl = new SavePreferenceImpl(context);
	}

	public static SavePreferenceAsyncImpl instance() {
		if (instance == null) {
			instance = new SavePreferenceAsyncImpl();
		}
		return instance;
	}

	public static void setContext(Context context) {
		SavePreferenceAsyncImpl.context = context;
	}

	/**
	 * Holds one slot per PhotoType, so ORIGINAL sits at index 0 and DECORATED at index 1. volatile
	 * covers the array reference that refresh replaces, not the individual slots.
	 */
	volatile Boolean[] saveAllowedArray = new Boolean[PhotoType.values().length];

	@Override
	public boolean isSaveAllowed(PhotoType photoType) {
		if (saveAllowedArray[photoType.ordinal()] == null) {
			saveAllowedArray[photoType.ordinal()] = impl.isSaveAllowed(photoType);
		}
		return saveAllowedArray[photoType.ordinal()];
	}

	/**
	 * Inside the task the broadcast follows the store, so listeners are notified only after impl
	 * holds the new value. The cache line below runs without waiting for either.
	 */
	@Override
	public void setSaveAllowed(final PhotoType photoType, final boolean isAllowed) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setSaveAllowed(photoType, isAllowed);

				sendBroadcast();
			}
		});
		saveAllowedArray[photoType.ordinal()] = isAllowed;
	}

	volatile SaveLocationType saveLocationType;

	@Override
	public SaveLocationType getSaveLocationType() {
		// If impl returns null, the field stays empty and storage is read again on the next call.
		if (saveLocationType == null) {
			saveLocationType = impl.getSaveLocationType();
		}
		return saveLocationType;
	}

	@Override
	public void setSaveLocationType(final SaveLocationType type) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setSaveLocationType(type);

				sendBroadcast();
			}
		});
		saveLocationType = type;
	}

	/**
	 * Uses the same ordinal layout as saveAllowedArray. A null resolution from impl leaves the
	 * slot empty, so it is read again next time.
	 */
	volatile ResolutionType[] photoResolutionTypeArray = new ResolutionType[PhotoType.values().length];

	@Override
	public ResolutionType getPhotoResolution(PhotoType photoType) {
		if (photoResolutionTypeArray[photoType.ordinal()] == null) {
			photoResolutionTypeArray[photoType.ordinal()] = impl.getPhotoResolution(photoType);
		}
		return photoResolutionTypeArray[photoType.ordinal()];
	}

	@Override
	public void setPhotoResolution(final PhotoType photoType, final ResolutionType resolution) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setPhotoResolution(photoType, resolution);

				sendBroadcast();
			}
		});
		photoResolutionTypeArray[photoType.ordinal()] = resolution;
	}

	volatile SharingPhotoResolutionType sharingPhotoResolutionType;

	@Override
	public SharingPhotoResolutionType getSharingPhotoResolution() {
		if (sharingPhotoResolutionType == null) {
			sharingPhotoResolutionType = impl.getSharingPhotoResolution();
		}
		return sharingPhotoResolutionType;
	}

	@Override
	public void setSharingPhotoResolution(final SharingPhotoResolutionType resolution) {

		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setSharingPhotoResolution(resolution);

				sendBroadcast();
			}
		});
		sharingPhotoResolutionType = resolution;
	}

	/**
	 * Builds new arrays locally and assigns each one whole, so a reader sees either the old array
	 * or the complete new one, never one being refilled. CameraBitmapSaver.updateSaveDirectory is
	 * called right after saveLocationType is reloaded. Unlike the setters, refresh sends no
	 * broadcast.
	 */
	public void refresh() {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				Boolean[] newSaveAllowedArray = new Boolean[SavePreference.PhotoType.values().length];
				for (PhotoType photoType : PhotoType.values()) {
					newSaveAllowedArray[photoType.ordinal()] = impl.isSaveAllowed(photoType);
				}
				saveAllowedArray = newSaveAllowedArray;

				saveLocationType = impl.getSaveLocationType();
				CameraBitmapSaver.updateSaveDirectory();

				ResolutionType[] newPhotoResolutionTypeArray = new ResolutionType[SavePreference.PhotoType.values().length];
				for (PhotoType photoType : PhotoType.values()) {
					newPhotoResolutionTypeArray[photoType.ordinal()] = impl.getPhotoResolution(photoType);
				}
				photoResolutionTypeArray = newPhotoResolutionTypeArray;

				sharingPhotoResolutionType = impl.getSharingPhotoResolution();

				saveTakenPhotoGPSInfo = impl.isTakenPhotoGPSInfoSaving();
				saveEditedPhotoGPSInfo = impl.isEditedPhotoGPSInfoSaving();
			}
		});
	}

	public void sendBroadcast() {
		SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.SAVE_PREFERENCE);
	}

	/**
	 * null until the first read, a setter or refresh fills it.
	 */
	Boolean saveTakenPhotoGPSInfo;

	@Override
	public boolean isTakenPhotoGPSInfoSaving() {
		if (saveTakenPhotoGPSInfo == null) {
			saveTakenPhotoGPSInfo = impl.isTakenPhotoGPSInfoSaving();
		}
		return saveTakenPhotoGPSInfo;
	}

	@Override
	public void setTakePhotoGPSInfoSaving(final boolean enable) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setTakePhotoGPSInfoSaving(enable);

				sendBroadcast();
			}
		});
		saveTakenPhotoGPSInfo = enable;
	}

	Boolean saveEditedPhotoGPSInfo;

	@Override
	public boolean isEditedPhotoGPSInfoSaving() {
		if (saveEditedPhotoGPSInfo == null) {
			saveEditedPhotoGPSInfo = impl.isEditedPhotoGPSInfoSaving();
		}
		return saveEditedPhotoGPSInfo;
	}

	@Override
	public void setEditedPhotoGPSInfoSaving(final boolean enable) {
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setEditedPhotoGPSInfoSaving(enable);

				sendBroadcast();
			}
		});
		saveEditedPhotoGPSInfo = enable;
	}

}
