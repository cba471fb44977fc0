/*
 * Holds one stamp section's listing data, purchase state and price display, and derives sample
 * image URLs and display defaults from those fields. Nullable fields fall back in their getters
 * (NONE background, AUTO download), and the section meta and stamp list setters ignore null, so
 * both stay non-null. populate() turns the representative stamp name lists into
 * DownloadableRepresentativeStamp entries keyed by this section's id, so it must run after those
 * lists are filled; it appends, so it should run once. Purchase checks combine the PAID sale type
 * with the attached purchase meta.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.billing.MarketInfo;
import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable;
import jp.quatenex.pick.android.camera.deco.util.ImageUrlRuleUtil;
import jp.quatenex.pick.android.camera.resource.dao.PurchaseDao;
import jp.quatenex.pick.android.common.model.BaseModel;
import jp.quatenex.pick.camera.R;

public class SectionSummary extends BaseModel {

	public long					id;
	public String				name;
	
	private String				smallSampleImage1;
	private String				smallSampleImage2;
	
	public String				bannerImage;
	private BackgroundType 		backgroundType;
	public boolean 				detailControlEnabled	= true;
	
	public String 				productId;
	public String 				regularPriceProductId;
	public SaleType				saleType;

	public String 				link;
	
	public Date 				downloadableDate;
	public Date 				newMarkDate;
	public boolean 				discounted 				= false;
	
	private PurchaseDao.PurchaseMeta 		purchaseMeta;
	/**
	 * Package-visible; getDownloadType() maps null to AUTO, while StampOverviewContainer.populate
	 * reads this raw field, where null just fails its MANUAL check.
	 */
	DownloadType 				downloadType;
	
	// 대표 스탬프
	public List<String>		representativeStamps = new ArrayList<String>();
	public List<DownloadableRepresentativeStamp> downloadableRepresentativeStamps = new ArrayList<DownloadableRepresentativeStamp>();
	// 상점용 대표 스탬프
	public List<String>		representativeStampsForShop = new ArrayList<String>();
	public List<DownloadableRepresentativeStamp> downloadableRepresentativeStampsForShop = new ArrayList<DownloadableRepresentativeStamp>();

	/**
	 * Default meta with id 0 keeps getSectionMeta() from returning null;
	 * StampOverviewContainer.populate swaps in the stored meta and sets its section id.
	 */
	SectionMeta				sectionMeta = new SectionMeta(0, ResourceType.STAMP);
	
	List<Stamp>				stamps = new ArrayList<Stamp>();
	
	public MarketInfo 			marketInfo;

	public BackgroundType getBackgroundType() {
		if (backgroundType == null) {
			return BackgroundType.NONE;
		}
		return backgroundType;
	}
	
	public void setBackgroundType(BackgroundType backgroundType) {
		this.backgroundType = backgroundType;
	}
		
	/**
	 * True for any attached purchase meta whatever its status; SaleType.PAID.equals keeps a null
	 * saleType from throwing.
	 */
	public boolean isPurchased() {
		return (SaleType.PAID.equals(saleType) && purchaseMeta != null);
	}
	
	public boolean isPurchasedAndValid() {
		// Stricter form: the purchase meta must also be in PURCHASED or RESTORED status.
		return (SaleType.PAID.equals(saleType) && purchaseMeta != null && (purchaseMeta.status == PurchaseTable.Status.PURCHASED || purchaseMeta.status == PurchaseTable.Status.RESTORED));
	}
	
	public PurchaseDao.PurchaseMeta getPurchaseMeta() {
		return purchaseMeta;
	}
	
	public void setPurchaseMeta(PurchaseDao.PurchaseMeta purchaseMeta) {
		this.purchaseMeta = purchaseMeta;
	}
	
	public DownloadType getDownloadType() {
		if (downloadType == null) {
			return DownloadType.AUTO;
		}
		return downloadType;
	}

	public void populate() {
		for (String representativeStamp : representativeStamps) {
			// List entries use the "_a.png" thumbnail suffix, while shop entries below use the
			// plain ".png" suffix.
			downloadableRepresentativeStamps.add(new DownloadableRepresentativeStamp(id, representativeStamp, Stamp.BASE_THUMB_IMG_RULE));
		}
		
		for (String representativeStamp : representativeStampsForShop) {
			downloadableRepresentativeStampsForShop.add(new DownloadableRepresentativeStamp(id, representativeStamp, Stamp.BASE_IMG_RULE));
		}
	}
	
	public SectionMeta getSectionMeta() {
		return sectionMeta;
	}

	public void setSectionMeta(SectionMeta sectionMeta) {
		if (sectionMeta != null) {
			this.sectionMeta = sectionMeta;
		}
	}

	public List<Stamp> getStamps() {
		return stamps;
	}

	public void setStamps(List<Stamp> stamps) {
		if (stamps != null) {
			this.stamps = stamps;
		}
	}
	
	/**
	 * Identity is the id alone: two summaries with id 5 are equal whatever their other fields
	 * hold.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object != null && object instanceof SectionSummary) {
			SectionSummary compareObj = (SectionSummary) object;
			
			if (compareObj.id == id) {
				result = true;
			}
		}
		return result;
	}
	
	public String getBannerUrl() {
		return ImageUrlRuleUtil.getSampleUrl(id, ResourceType.STAMP, bannerImage);
	}
	
	public String getSmallSampleUrl1() {
		return ImageUrlRuleUtil.getSampleUrl(id, ResourceType.STAMP, smallSampleImage1);
	}
	
	public String getSmallSampleUrl2() {
		return ImageUrlRuleUtil.getSampleUrl(id, ResourceType.STAMP, smallSampleImage2);
	}
	
	/**
	 * Both sample file names must be non-blank; one blank name hides both samples.
	 */
	public boolean hasSmallSamples() {
		return !StringUtils.isBlank(smallSampleImage1) && !StringUtils.isBlank(smallSampleImage2);
	}
	
	/**
	 * Three states: no market info gives an ellipsis, market info with a blank current price gives
	 * the error string resource, otherwise the price itself; isPriceWellLoading() is true exactly
	 * in the last case.
	 */
	public String getPriceText(Context context) {
		if (marketInfo == null) {
			return "…";
		} else if (StringUtils.isBlank(marketInfo.currentPrice)) {
			return context.getString(R.string.price_info_error);
		} else {
			return marketInfo.currentPrice;
		}
	}
	
	public boolean isPriceWellLoading() {
		return marketInfo != null && !StringUtils.isBlank(marketInfo.currentPrice);
	}
	
	public String getRegularPriceText() {
		// An empty string, never null, when there is no regular price, so callers can test for
		// emptiness.
		if (marketInfo == null || StringUtils.isBlank(marketInfo.regularPrice)) {
			return "";
		} else {
			return marketInfo.regularPrice;
		}
	}
}
