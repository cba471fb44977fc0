/*
 * Holds a numeric id and a list of stamp section summaries, and is empty whenever that list is
 * empty, including the default empty list.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.Collections;
import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.attribute.EmptyCheckable;

public class StampSectionSummariesContainer implements EmptyCheckable {
    
    public int id;
    public List<StampSectionSummary> sectionSummaries = Collections.emptyList();

    @Override
    public boolean isEmpty() {
        return sectionSummaries.isEmpty();
    }
    
}
