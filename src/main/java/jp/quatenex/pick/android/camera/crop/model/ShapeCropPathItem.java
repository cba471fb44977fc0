package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Path;

/**
 * 쉐입 크롭을 위한 패스를 나타내는 클래스입니다.
 */
public class ShapeCropPathItem {

    public Path path;
    
    /** 기본으로 생성되는 쉐입의 크롭 영역의 폭입니다. */
    public int width  = 0;
    
    /** 기본으로 생성되는 쉐입의 크롭 영역의 높이 입니다. */
    public int height = 0;
    
    public ShapeCropPathItem() {
        
    }
    
    /**
     * The path is copied, so editing the caller's path afterwards leaves this item unchanged.
     */
    public ShapeCropPathItem(Path path, int width, int height) {
        this.path = new Path(path);
        this.width = width;
        this.height = height;
    }
    
    /**
     * An item is usable only with a non-empty path and positive width and height; the default
     * constructor yields an invalid item.
     */
    public boolean isValidItem() {
        return (path != null && !path.isEmpty() && width > 0 && height > 0);
    }
}
