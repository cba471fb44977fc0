/*
 * Describes a stamp section with its metadata, stamps and sample image names. populate pushes the
 * section id and detail-control flag into each stamp and marks each as a MANUAL download, so it
 * must run after stamps is filled and covers only the stamps present at that time. getDateFonts
 * flattens every stamp's details into one list. Sample URLs are built by ImageUrlRuleUtil from the
 * section id with ResourceType.STAMP.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.model.attribute.ZipDownloadable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail.SampleImageType;
import jp.quatenex.pick.android.camera.deco.util.ImageUrlRuleUtil;
import jp.quatenex.pick.android.common.model.BaseModel;

public class ManualSection extends BaseModel implements Serializable, ZipDownloadable {
    /**
     * packageSize starts at -1 and keeps it until a size is assigned.
     */
    public static final long INVALID_SIZE = -1;

    private static final long serialVersionUID = 3729867617864871687L;

    public long id;

    public String productId;

    public String representativeId;

    public int version;

    public String name;

    public String description;

    public String author;

    public int availableDays;

    public SaleType saleType;

    public Date newMarkDate;

    public String link;

    public Date downloadableDate;

    public long packageSize = INVALID_SIZE;

    public String copyright;

    public List<Stamp> stamps = new ArrayList<Stamp>();

    public AppAdvertiseMeta advertisedApp = new AppAdvertiseMeta();

    public boolean detailControlEnabled = true;

    public List<String> sampleImageList = new ArrayList<String>();

    private SampleImageType sampleImageType;

    public SampleImageType getSampleImageType() {
        // A null type falls back to TYPE1, so thumbnail URLs always get a sample type.
        return sampleImageType == null ? SampleImageType.TYPE1 : sampleImageType;
    }

    public int getSampleImageListSize() {
        return sampleImageList.size();
    }

    public String getSampleTumbnailImage(int index) {
    	// index must lie between 0 and getSampleImageListSize() - 1, or sampleImageList.get throws
    	// IndexOutOfBoundsException.
    	return ImageUrlRuleUtil.getThmbnailSampleUrl(id, ResourceType.STAMP, getSampleImageType(), sampleImageList.get(index));
    }

    public String getSampleImage(int index) {
    	return ImageUrlRuleUtil.getSampleUrl(id, ResourceType.STAMP, sampleImageList.get(index));
    }

    public void setSampleImageType(SampleImageType type) {
        sampleImageType = type;
    }

    public void populate() {
        for (Stamp stamp : stamps) {
            stamp.populate(id, detailControlEnabled);
            stamp.downloadType = DownloadType.MANUAL;
        }
    }

    public List<DateFont> getDateFonts() {
        // Builds a new list on each call, keeping the stamp order and then each stamp's detail
        // order, so changing it does not change the stamps.
        List<DateFont> dfList = new ArrayList<DateFont>();
        for (Stamp stamp : stamps) {
            dfList.addAll(stamp.details);
        }
        return dfList;
    }


    public boolean isDownloadableExpired() {
        // The expiry decision rests entirely on SectionDateHelper and downloadableDate.
        return SectionDateHelper.isDownloadableExpired(downloadableDate);
    }

    @Override
    public long getId() {
        return id;
    }

    private int lastProgress = 0;

    @Override
    public int getLastProgress() {
        return lastProgress;
    }

    @Override
    public void setLastPorgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }
}
