/*
 * Names the four sides of a frame image, each paired with a lowercase side name that getDirection
 * returns.
 */
package jp.quatenex.pick.android.camera.resource.model;

public enum FrameImageDirectionType {
    LEFT("left"), TOP("top"), RIGHT("right"), BOTTOM("bottom");
    
    
    public String direction;
    
    private FrameImageDirectionType(String direction) {
        this.direction = direction;
    }
    
    public String getDirection() {
        return direction;
    }
}
