/*
 * Holds one app-wide record of the current share: the caption, the image path, a lazily loaded
 * bitmap, and the services already posted to. getInstance creates the object once. setCaption
 * pushes the change to registered ShareChangeListeners through update, while setImagePath and the
 * posted-list methods do not notify. clearResource frees the bitmap and empties the posted list,
 * so the next getBitmap reloads the image.
 */
package jp.quatenex.pick.android.share.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

import jp.quatenex.pick.android.share.listener.ShareChangeListener;
import jp.quatenex.pick.android.share.util.SharingUtils;

public class Share {
    
    /**
     * volatile lets the unlocked null check in getInstance see a fully built object that another
     * thread published.
     */
    private static volatile Share instance;
    
    private Context context;

    private ArrayList<ShareChangeListener> shareChangeListeners;
    
    private Bitmap bitmap;
    private String caption;
    private String imagePath = null;
    
    private ArrayList<SocialService> alreadyPostedSocialList;
    
    public static Share getInstance(Context context){
        if(instance == null) {
            synchronized (Share.class){
            if(instance == null) {
                // Only the application context is kept, because the singleton outlives any caller
                // that passes an activity.
                instance = new Share(context.getApplicationContext());
            }
            }
        }
        return instance;
        
    }
    
    private Share(Context context) {
        this.context = context;
        shareChangeListeners = new ArrayList<ShareChangeListener>();
        alreadyPostedSocialList = new ArrayList<SocialService>();
        bitmap = null;
        caption = null;
        imagePath = null;
    }
    

    public void addShareChangeListener(ShareChangeListener listener) {
        shareChangeListeners.add(listener);
    }

    public void removeShareChangeListener(ShareChangeListener listener) {
        shareChangeListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, on the caller's thread.
     */
    protected void update() {
        Iterator<ShareChangeListener> itr = shareChangeListeners.iterator();
        while(itr.hasNext()) {
            itr.next().onShareChanged(this);
        }
    }


    /**
     * Loads the image on the first call and caches it. A failed load throws and leaves the field
     * null, so the next call tries again.
     */
    public Bitmap getBitmap() throws FileNotFoundException, OutOfMemoryError{
        if(bitmap == null){
            bitmap = SharingUtils.getBitmapFormPickCamera(context);
        }
		return bitmap;	
    }
    

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        update();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public ArrayList<SocialService> getAlreadyPostedSocialServiceList() {
        return alreadyPostedSocialList;
    }

    public void clearAlreadyPostedSocialList() {
        alreadyPostedSocialList.clear();
    }
     
    public void addAlreadyPostedSocial(SocialService service) {
        alreadyPostedSocialList.add(service);
    }
    
     /**
      * recycle frees the pixel memory before the reference is dropped, and the bitmap must not be
      * drawn after this call.
      */
     public void clearResource() {
         if(bitmap != null) {
            bitmap.recycle();
         }
        bitmap = null;
        alreadyPostedSocialList.clear();
    }
}
