/*
 * Wraps a server stamp response: a category container, created non-null, plus an optional server
 * error; emptiness defers to the result.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.common.model.BaseModel;

public class StampResultContainer extends BaseModel {

	public CategoryContainer	result	= new CategoryContainer();
	public ServerError  		error;
	
	public boolean isEmpty() {
		
		return result.isEmpty();
	}
	
}
