/*
 * Top-level object that Gson fills with the shape list read from JSON.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import java.util.List;

public class ShapeItemContainer {

    public List<ShapeItem> shapeList;
}
