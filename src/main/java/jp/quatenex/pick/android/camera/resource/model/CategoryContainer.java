/*
 * Wraps a list of categories and reports empty exactly when that list has no entries.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.common.model.BaseModel;

public class CategoryContainer extends BaseModel {
	
	public List<Category> categories = new ArrayList<Category>();
	
    public boolean isEmpty() {
    	return categories.isEmpty();
    }
}
