/*
 * Describes one named shape: its width and height, whether it may be flipped left to right, and
 * the PathItem commands that draw it.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import java.io.Serializable;
import java.util.List;

/**
 * 하나의 쉐입을 대표하는 정보를 나타냅니다.
 */
public class ShapeItem implements Serializable {

    private static final long serialVersionUID = 5189334304324451261L;

    public String name;
    
    public int width;
    
    public int height;
    
    public boolean flipFlag;    // 좌우 반전 가능 여부
    
    public List<PathItem> pathList;
    
    public ShapeItem(String name, int width, int height, List<PathItem> pathList, boolean flipFlag) {
        this.name = name;
        this.width = width;
        this.height = height;
        // The path list is stored as given, not copied, so it stays shared with the caller.
        this.pathList = pathList;
        this.flipFlag = flipFlag;
    }
    
    public ShapeItem() {
        
    }
}
