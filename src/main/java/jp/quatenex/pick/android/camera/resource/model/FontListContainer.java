/*
 * Holds a list of fonts, which starts empty rather than null.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.List;

public class FontListContainer {
	
	public List<Font> fonts = new ArrayList<Font>();
}
