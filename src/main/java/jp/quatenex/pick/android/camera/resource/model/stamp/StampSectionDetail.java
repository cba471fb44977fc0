/*
 * Detail of one stamp section whose stamps are treated as manual downloads. populate stamps each
 * entry with this section's id and detail-control flag, marks it MANUAL, and records up to four
 * stamp ids as representative names.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;

public class StampSectionDetail extends AbstractSectionDetail {
    
    private static final long serialVersionUID = 3729867617864871687L;
    
    public long id;
    
    public String representativeId;
    
    public List<Stamp> stamps = new ArrayList<Stamp>();
    
    @Override
    public void populate() {
        int i = 0;
        for (Stamp stamp : stamps) {
            stamp.populate(id, detailControlEnabled);
            stamp.setDownloadType(DownloadType.MANUAL);
            // The pre-increment makes i run 1, 2, 3, …, so only the first four stamps are added;
            // with six stamps, the ids of stamps one to four are recorded. Calling populate again
            // would append them a second time.
            if (++i < 5) {
                representativeNames.add(stamp.id);
            }
        }
    }
    
    public List<DateTimeFont> getDateTimeFonts() {
        // Builds a new list by concatenating each stamp's details in stamp order.
        List<DateTimeFont> dateTimeFonts = new ArrayList<DateTimeFont>();
        for (Stamp stamp : stamps) {
            dateTimeFonts.addAll(stamp.details);
        }
        return dateTimeFonts;
    }
    
    @Override
    public long getId() {
        return id;
    }
    @Override
    public ResourceType getResourceType() {
        return ResourceType.STAMP;
    }
    @Override
    public List<String> getRepresentativeNames() {
        return representativeNames;
    }
    @Override
    public String getRepresentativeName() {
        // Returns the single representative id field, not an entry from the list filled by
        // populate.
        return representativeId;
    }
    
    @Override
    public String getRepresnetativeUrl() {
        // Builds the full-size URL (UrlType.NONE) from the inherited section id and the
        // representative id.
        return Stamp.getServerFullPath(getSectionId(), Stamp.UrlType.NONE, representativeId);
    }
}
