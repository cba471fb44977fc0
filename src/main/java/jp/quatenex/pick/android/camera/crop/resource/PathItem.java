/*
 * Represents one path drawing command: a PathType tied to an Android Path operation, plus the
 * points that command reads; buildPath appends that command to a Path.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 패스를 구성하기 위한 정보를 가지는 
 */
public class PathItem implements Serializable {

    private static final long serialVersionUID = 8598026740610707689L;

    /**
     * Each constant reads from the start of pointList, so M and L need one point, QC two, CC three
     * and Z none; a shorter list throws from List.get.
     */
    public static enum PathType {
        M {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem item = pointList.get(0);
                path.moveTo(item.xPos, item.yPos);
            }
        },
        L {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem item = pointList.get(0);
                path.lineTo(item.xPos, item.yPos);
            }
        },
        QC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem item_1 = pointList.get(0);
                PointItem item_2 = pointList.get(1);
                // The first point is the end point and the second is the control point, so the
                // list stores the end point first.
                path.quadTo(item_2.xPos, item_2.yPos, item_1.xPos, item_1.yPos);
            }
        },
        CC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem item_1 = pointList.get(0);
                PointItem item_2 = pointList.get(1);
                PointItem item_3 = pointList.get(2);
                // The same ordering holds here: the first point is the end, and the second and
                // third are the two control points.
                path.cubicTo(item_2.xPos, item_2.yPos, 
                        item_3.xPos, item_3.yPos, 
                        item_1.xPos, item_1.yPos);
            }
        },
        Z {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                path.close();
            }
        };
        
        public abstract void buildPath(Path path, List<PointItem> pointList);
    }
    
    public PathType pathType;
    public List<PointItem> pointList;

    public PathItem() {
    }

    public PathItem(PathType pathType, List<PointItem> pointList) {
        this.pathType = pathType;
        // The list is copied, so later changes to the caller's list do not affect this item.
        this.pointList = new ArrayList<PointItem>(pointList);
    }
}
