/*
 * Summary of one stamp section, used for listing in the home screen and the shop. populate turns
 * the ids in representativeStamps into thumbnail-type downloadable entries and the ids in
 * representativeStampsForShop into full-size entries, each tied to this section's id. The stamp
 * list starts empty and is replaced for manual sections via setStamps. Colour, sample-image and
 * thumbnail getters fall back to other values when their preferred data is missing.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.util.ImageUrlRuleUtil;
import jp.quatenex.pick.android.camera.resource.helper.ColorParser;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;

public class StampSectionSummary extends AbstractSectionSummary {
    
    private static final long serialVersionUID = -7032402471665154448L;
    
    public long id;
    
    private String backgroundColorInHome;
    
    private String smallSampleImage1;
    private String smallSampleImage2;
    
    public List<String> representativeStamps = new ArrayList<String>();
    public List<String> representativeStampsForShop = new ArrayList<String>();
    
    public List<DownloadableRepresentativeStamp> downloadableRepresentativeStamps = new ArrayList<DownloadableRepresentativeStamp>();
    public List<DownloadableRepresentativeStamp> downloadableRepresentativeStampsForShop = new ArrayList<DownloadableRepresentativeStamp>();
    
    List<Stamp> stamps = new ArrayList<Stamp>();
    
    public StampSectionSummary() {
        super();
    }
    
    public StampSectionSummary(long id) {
        super();
        this.id = id;
    }
    
    /**
     * An empty home colour string falls back to the inherited background colour code; otherwise
     * the string is parsed.
     */
    public int getBackgroundColorInHomeCode() {
        if (StringUtils.isEmpty(backgroundColorInHome)) {
            return getBackgroundColorCode();
        }
        
        return ColorParser.getColor(backgroundColorInHome);
    }
    
    @Override
    public List<String> getRepresentativeNames() {
        return representativeStamps;
    }
    
    /**
     * Appends without clearing: three representative ids yield three entries, and a second call
     * yields six, so this must run once per instance.
     */
    public void populate() {
        for (String stampId : representativeStamps) {
            downloadableRepresentativeStamps.add(new DownloadableRepresentativeStamp(id, stampId, Stamp.UrlType.THUMBNAIL));
        }
        for (String stampId : representativeStampsForShop) {
            downloadableRepresentativeStampsForShop.add(new DownloadableRepresentativeStamp(id, stampId, Stamp.UrlType.NONE));
        }
    }
    
    public List<Stamp> getStamps() {
        return stamps;
    }
    
    /**
     * Null is ignored so the current list, by default an empty one, stays in place; a non-null
     * list is stored as given, not copied.
     */
    public void setStamps(List<Stamp> stamps) {
        if (stamps != null) {
            this.stamps = stamps;
        }
    }
    
    public String getSmallSampleUrl1() {
        return ImageUrlRuleUtil.getSampleUrl(id, getResourceType(), smallSampleImage1);
    }
    
    public String getSmallSampleUrl2() {
        return ImageUrlRuleUtil.getSampleUrl(id, getResourceType(), smallSampleImage2);
    }
    
    /**
     * Only true when both sample image names are non-blank; the URL getters build a URL regardless
     * of this check.
     */
    public boolean hasSmallSamples() {
        return !StringUtils.isBlank(smallSampleImage1) && !StringUtils.isBlank(smallSampleImage2);
    }
    
    @Override
    public long getSectionId() {
        return id;
    }
    @Override
    public ResourceType getResourceType() {
        return ResourceType.STAMP;
    }
    @Override
    public String getRepresentativeThumbnailUrl() {
        // Prefers the first representative entry, which exists only after populate, then the first
        // stamp's server thumbnail, and otherwise returns null.
        if (downloadableRepresentativeStamps.size() > 0) {
            return downloadableRepresentativeStamps.get(0).getThumbImageUrl();
        } else if (stamps.size() > 0) {
            return stamps.get(0).getServerThumbImageUrl();
        }
        return null;
    }
}
