/*
 * Holds a shape's name with the drawable resource ids for its thumbnail in the normal and pressed
 * states.
 */
package jp.quatenex.pick.android.camera.crop.model;

public class ShapeCropThumbItem {

    public String name;
    
    public int normalImgResourceId;
    
    public int pressedImgResourceId;
    
    public ShapeCropThumbItem(String name, int normalImgResourceId, int pressedImgResourceId) {
        this.name = name;
        this.normalImgResourceId = normalImgResourceId;
        this.pressedImgResourceId = pressedImgResourceId;
    }
}
