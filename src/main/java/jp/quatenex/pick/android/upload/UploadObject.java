/*
 * Serializable record of one queued post: its id, the PostWrite, and the bitmap held as raw bytes
 * with width, height and config so it can be rebuilt. UploadManager loads it from the upload
 * directory and saves it again after a failed post.
 */
package jp.quatenex.pick.android.upload;

import android.graphics.Bitmap;

import java.io.Serializable;

import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StoreUtils;

public class UploadObject implements Serializable {

    /**
     * 0 means not loaded; UploadManager treats an id still at 0 after load() as a failed load.
     */
    public int id = 0;
    public PostWrite postWrite;
    public int widthBitmap, heightBitmap;
    public Bitmap.Config configBitmap;
    public byte[] byteBitmap;

    public UploadObject() {
        super();
    }

    /**
     * Width, height and config are kept beside the bytes because getMakeBitmap() needs all four to
     * rebuild the image.
     */
    public UploadObject(int id, PostWrite postWrite, Bitmap bitmap) {
        super();
        this.id = id;
        this.postWrite = postWrite;
        this.widthBitmap = bitmap.getWidth();
        this.heightBitmap = bitmap.getHeight();
        this.configBitmap = bitmap.getConfig();
        byteBitmap = ImageUtils.fastBitmapToByte(bitmap);
    }

    /**
     * Builds a new bitmap on each call, or returns null when no bytes are stored; callers recycle
     * it.
     */
    public Bitmap getMakeBitmap() {
        return (null == byteBitmap) ? null : ImageUtils.fastByteToBitmap(byteBitmap, widthBitmap, heightBitmap, configBitmap);
    }

    public boolean save(String path) {
        return StoreUtils.saveObject(path, this);
    }

    /**
     * Replaces every field with those of the object read from path; returns false and leaves
     * fields unchanged when nothing was read or it has another type.
     */
    public boolean load(String path) {
        boolean result = false;
        Object object = StoreUtils.loadObject(path);
        if (null != object && (object instanceof UploadObject)) {
            UploadObject uploadObject = (UploadObject) object;
            this.id = uploadObject.id;
            this.postWrite = uploadObject.postWrite;
            this.widthBitmap = uploadObject.widthBitmap;
            this.heightBitmap = uploadObject.heightBitmap;
            this.configBitmap = uploadObject.configBitmap;
            this.byteBitmap = uploadObject.byteBitmap;
            result = true;
        }
        return result;
    }

    /**
     * Kept fixed so stored objects stay readable when the class changes compatibly.
     */
    private static final long serialVersionUID = -381101848182493770L;
}
