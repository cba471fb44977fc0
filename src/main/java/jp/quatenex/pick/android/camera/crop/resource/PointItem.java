/*
 * Holds one float x,y coordinate used by PathItem commands; the no-argument constructor leaves
 * both at zero.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import java.io.Serializable;

/**
 * 패스 경로 생성을 위해 사용되는 점 정보를 나타냅니다.
 */
public class PointItem implements Serializable {

    private static final long serialVersionUID = 5820176479239804829L;
    public float xPos;
    public float yPos;
    
    public PointItem(float xPos, float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }
    
    public PointItem() {
        
    }
}
