package jp.quatenex.common.android.image;

import java.util.List;

/** Holds an ImageBuildableFromList together with the list it works on */
public class ImageBuilder {
	
	/** getNotNullSafeBitmapFromCache(..) 를 제공하는 객체 */
	public ImageBuildableFromList imageBuildableFromList;
	
	/** list of Additional process name to be processed */
	public List<String> urlList;
	
	/**
	 * Fields start null and are set directly by the caller.
	 */
	public ImageBuilder() {
		
	}
	
	public ImageBuilder(ImageBuildableFromList imageBuilder, List<String> list) {
		this.imageBuildableFromList = imageBuilder;
		// The list is stored as given, not copied.
		this.urlList = list;
	}


}
