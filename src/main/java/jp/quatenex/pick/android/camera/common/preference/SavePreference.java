/*
 * Declares the photo-saving settings: a save flag and a resolution for each photo type, the save
 * location, the sharing resolution and two GPS-info switches. Each PhotoType constant carries the
 * preference key names for its save flag and its resolution, so implementations can look up both
 * from the enum.
 */
package jp.quatenex.pick.android.camera.common.preference;

import jp.quatenex.pick.android.camera.common.model.SharingPhotoResolutionType;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

public interface SavePreference {
	
	/**
	 * ORIGINAL uses a resolution key that differs from OLD_ORIGINAL_PREFERENCE; the older key name
	 * is still defined below.
	 */
	public enum PhotoType {
		ORIGINAL(
				"prefOriginalPhotoSave",
				"newPrefOriginalPhotoResolution"),
		DECORATED(
				"prefDecoratedPhotoSave", 
				"prefDecoratedPhotoResolution"),
		;
		
		public final String saveFlagPreference;
		public final String resolutionPreference;
		
		PhotoType(String saveFlagPreference, String resolutionPreference) {
			this.saveFlagPreference = saveFlagPreference;
			this.resolutionPreference = resolutionPreference;
		}
		
	}
	
	public enum SaveLocationType {
		Internal,
		External, 
	}
	
    /**
     * As an interface field this is implicitly public, static and final.
     */
    public static String OLD_ORIGINAL_PREFERENCE = "prefOriginalPhotoResolution";

	public boolean isSaveAllowed(PhotoType photoType);
	
	public void setSaveAllowed(PhotoType photoType, boolean isAllowed);
	
	public SaveLocationType getSaveLocationType();
	
	public void setSaveLocationType(SaveLocationType type);
	
	public ResolutionType getPhotoResolution(PhotoType photoType);
	
	public void setPhotoResolution(PhotoType photoType, ResolutionType resolution);

	public SharingPhotoResolutionType getSharingPhotoResolution();

	public void setSharingPhotoResolution(SharingPhotoResolutionType type);
	
	public boolean isTakenPhotoGPSInfoSaving();

	public void setTakePhotoGPSInfoSaving(boolean enable);

	public boolean isEditedPhotoGPSInfoSaving();
	
	public void setEditedPhotoGPSInfoSaving(boolean enable);
}
