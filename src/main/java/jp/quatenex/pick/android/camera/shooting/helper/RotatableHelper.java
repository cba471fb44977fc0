/*
 * Applies one orientation and animation choice to each rotatable in list or array order; the two
 * overloads differ only in container type.
 */
package jp.quatenex.pick.android.camera.shooting.helper;

import java.util.List;

import jp.quatenex.pick.android.common.widget.Rotatable;

public class RotatableHelper {
	public static void setOrientation(List<Rotatable> rotatables, int orientation, boolean animation) {
    	for(Rotatable rotatable : rotatables) {
    		rotatable.setOrientation(orientation, animation);	
    	}
    }
    
    public static void setOrientation(Rotatable[] rotatables, int orientation, boolean animation) {
    	for(Rotatable rotatable : rotatables) {
    		rotatable.setOrientation(orientation, animation);	
    	}
    }
}
