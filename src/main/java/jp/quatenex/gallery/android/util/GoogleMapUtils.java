package jp.quatenex.gallery.android.util;

/**
 * Whether the Google Maps (v1) library is present on the device, so that the photo info can be
 * shown with its map.
 */
public class GoogleMapUtils {

	public static boolean isAvailable() {
		try {
			// Only the class's presence is tested; none of the library is used here.
			Class.forName("com.google.android.maps.MapActivity");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}
}
