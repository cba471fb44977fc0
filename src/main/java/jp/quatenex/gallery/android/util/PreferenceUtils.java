/*
 * Reads and writes gallery settings in the private SharedPreferences file "GALLERY_INFO". Every
 * method opens the file through the static context, so setContext must run first, or any call
 * throws NullPointerException. Each setter writes with commit(), which saves to disk synchronously
 * on the calling thread, and the boolean it returns is ignored. Each getter supplies its own
 * default until a value has been stored.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import jp.quatenex.gallery.android.GalleryConstFields;

import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.SortType;

public class PreferenceUtils {

    private static final String GALLERY_INFO = "GALLERY_INFO";
    
    /**
     * Holds whatever Context was passed for as long as the class is loaded. A later setContext
     * replaces it.
     */
    private static Context context;
    
    public static void setContext(Context context) {
        PreferenceUtils.context = context;
    }
    
    public static SortType getSortTypePref() {
        SharedPreferences prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE);
        // The sort type is stored by enum ordinal and defaults to TAKEN. Reordering SortType's
        // constants would change what already-saved numbers mean.
        return SortType.fromInt(
                prefs.getInt("sortType", SortType.TAKEN.ordinal())
        );
    }
    
    public static void setSortTypePref(SortType sortType) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
        prefs.putInt("sortType", sortType.ordinal());
        prefs.commit();
    }
    
    public static int getMaxSelectCountPref() {
      SharedPreferences prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE);
      // Returns Integer.MAX_VALUE until a value has been stored.
      return prefs.getInt("maxSelectCount", Integer.MAX_VALUE);
    }
    
    public static void setMaxSelectCountPref(int maxSelectCount) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putInt("maxSelectCount", maxSelectCount);
      prefs.commit();
    }
    
    public static int getLimitSelectCountPref() {
      SharedPreferences prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE);
      return prefs.getInt("limitSelectCount", Integer.MAX_VALUE);
    }

    /**
     * The parameter is named maxSelectCount, but it is stored under "limitSelectCount", the key
     * read by getLimitSelectCountPref.
     */
    public static void setLimitSelectCountPref(int maxSelectCount) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putInt("limitSelectCount", maxSelectCount);
      prefs.commit();
    }
    
    public static boolean isMultiSelect() {
        // Defaults to true, so multiselect is on until it is explicitly turned off.
        return context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).getBoolean("multiselect", true);
    }
    
    public static void setMultiSelect(boolean isMultiSelect) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putBoolean("multiselect", isMultiSelect);
      prefs.commit();
    }
    
    public static GalleryMode getMode() {
      SharedPreferences prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE);
      // The mode is stored by its string value rather than its ordinal and defaults to IMAGE. The
      // saved string must still be one that fromValue recognises.
      return GalleryMode.fromValue(prefs.getString("galleryMode", GalleryMode.IMAGE.getValue()));
    }
    
    public static void setMode(GalleryMode mode) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putString("galleryMode", mode.getValue());
      prefs.commit();
    }
    
    public static String getPageType() {
      // Returns an empty string until a page type is stored, and getProjectId below works the same
      // way.
      return context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).getString("globalPageType", "");
    }
    
    public static void setPageType(String pageType) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putString("globalPageType", pageType);
      prefs.commit();
    }
    
    public static String getProjectId() {
      return context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).getString("projectId", "");
    }
    
    public static void setProjectId(String projectId) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putString("projectId", projectId);
      prefs.commit();
    }
    
    public static int getLineCameraRequestCode() {
      // GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED is the request code returned until one is stored.
      return context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).getInt("lineCameraRequestCode", GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
    }
    
    public static void setLineCameraRequestCode(int requestCode) {
      SharedPreferences.Editor prefs = context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).edit();
      prefs.putInt("lineCameraRequestCode", requestCode);
      prefs.commit();
    }
    
    public static void setResetReserved(boolean isReserved) {
       SharedPreferences.Editor editor = context.getSharedPreferences(GALLERY_INFO,Context.MODE_PRIVATE).edit();
       editor.putBoolean("resetReserved", isReserved);
       editor.commit();
    }
    
    public static boolean getResetReserved() {
        // Defaults to false until setResetReserved stores a value.
        return context.getSharedPreferences(GALLERY_INFO, Context.MODE_PRIVATE).getBoolean("resetReserved", false);
     }
    
    
}
