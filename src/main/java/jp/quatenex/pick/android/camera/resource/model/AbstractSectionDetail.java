/*
 * A downloadable section as the server describes it, built on the shop data of
 * AbstractMarketAwareSection. Unset fields keep the defaults given here: unknown size, manual
 * download, an empty advertised app, type1 samples. Subclasses supply the id, the resource type,
 * the representative items and populate. Sample image urls are built by ImageUrlRuleUtil from the
 * section id, the resource type and the sample file name. The last download progress is kept here
 * for the ZipDownloadable side.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.util.ImageUrlRuleUtil;
import jp.quatenex.pick.android.camera.resource.model.attribute.ZipDownloadable;

/**
 * Detail of a downloadable section as the resource server sends it; populate must run after
 * parsing.
 */
public abstract class AbstractSectionDetail extends AbstractMarketAwareSection implements ZipDownloadable {
    private static final long serialVersionUID = 1L;

    /** -1 marks an unknown package size. */
    public static final long INVALID_SIZE = -1;

    public int version;
    public String description;
    public String author;
    public String copyright;
    public int availableDays;
    /**
     * Stays INVALID_SIZE when the answer carries no size.
     */
    public long packageSize = INVALID_SIZE;
    public DownloadType downloadType = DownloadType.MANUAL;
    /**
     * Never null by default, so readers need no null check unless a parse replaces it.
     */
    public AppAdvertiseMeta advertisedApp = new AppAdvertiseMeta();
    public boolean detailControlEnabled = true;
    public List<String> sampleImageList = new ArrayList<String>();
    /**
     * Null reads as TYPE1 through getSampleImageType.
     */
    private SampleImageType sampleImageType;
    protected List<String> representativeNames = new ArrayList<String>();
    private int lastProgress = 0;

    public abstract void populate();

    public abstract ResourceType getResourceType();

    public abstract List<String> getRepresentativeNames();

    public abstract String getRepresentativeName();

    public abstract String getRepresnetativeUrl();

    @Override
    public long getSectionId() {
        // The section id is the same number getId returns.
        return getId();
    }

    public SampleImageType getSampleImageType() {
        return sampleImageType == null ? SampleImageType.TYPE1 : sampleImageType;
    }

    public int getSampleImageListSize() {
        return sampleImageList.size();
    }

    public String getSampleTumbnailImage(int index) {
        // index must be within sampleImageList. The thumbnail url also depends on the sample image
        // type; the full image url in getSampleImage does not.
        return ImageUrlRuleUtil.getThmbnailSampleUrl(getSectionId(), getResourceType(), getSampleImageType(), sampleImageList.get(index));
    }

    public String getSampleImage(int index) {
        return ImageUrlRuleUtil.getSampleUrl(getSectionId(), getResourceType(), sampleImageList.get(index));
    }

    public boolean isDownloadableExpired() {
        // SectionDetailBoHelper.checkResult rejects a section when this is true and the section
        // check is on.
        return SectionDateHelper.isDownloadableExpired(downloadableDate);
    }

    @Override
    public int getLastProgress() {
        // Starts at 0 and holds whatever setLastPorgress stored last.
        return lastProgress;
    }

    @Override
    public void setLastPorgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }

    public enum SampleImageType {
        /**
         * value is the lowercase name of each type.
         */
        TYPE1("type1"), TYPE2("type2");

        public final String value;

        private SampleImageType(String value) {
            this.value = value;
        }
    }
}
