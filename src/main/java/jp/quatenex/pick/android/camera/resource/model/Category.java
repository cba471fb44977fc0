/*
 * Serializable category model that holds an id and a list of section summaries.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.common.model.BaseModel;

public class Category extends BaseModel implements Serializable {
	private static final long serialVersionUID = -1498639168646944482L;

	public String id;
	
    public List<SectionSummary> sectionSummaries = new ArrayList<SectionSummary>();
    
    /**
     * Starts true. Because it is volatile, a change written by one thread is seen by other threads
     * reading the flag.
     */
    public volatile boolean isAllDataReady = true;
}
