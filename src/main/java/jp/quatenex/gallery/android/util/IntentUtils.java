package jp.quatenex.gallery.android.util;

/**
 * Helpers for the intents that start the gallery.
 */
public class IntentUtils {

	/** Whether a requested mime type asks for images ("image/*", "image/jpeg"...). */
	public static boolean isImageType(String mimeType) {
		// Null gives false. The check ignores case, so "IMAGE/PNG" matches.
		return mimeType != null && mimeType.toLowerCase().startsWith("image/");
	}
}
