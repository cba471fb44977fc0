/*
 * Models one stamp, either an image or a date stamp with DateFont details, and builds its image
 * and thumbnail URLs from the section id and stamp id. Size and scale come in raw and effective
 * forms: when MemoryStrategyHelper asks for sampling, width and height are halved and scale
 * doubled, capped at 1. Stamps made from local sources (the drawable constructor and valueOf) are
 * marked not downloadable, and reserveBackgroundDownload skips them as well as MANUAL stamps.
 * populate() sets the section id that URL building and the DateFont back-references depend on.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.MemoryStrategyHelper;
import jp.quatenex.pick.android.common.model.BaseModel;

public class Stamp extends BaseModel implements DownloadableItem {
	
	private static final long serialVersionUID = -3873396785705388420L;

	/**
	 * Suffixes appended after the stamp id: "_a.png" for thumbnails, "_o.png" for originals,
	 * ".png" for shop representative stamps.
	 */
	public final static String BASE_THUMB_IMG_RULE = "_a.png";
	public final static String BASE_ORGINAL_IMG_RULE = "_o.png";
	public final static String BASE_IMG_RULE = ".png";

	public long 				sectionId;
	public String 				id; 
	public String 				imageUri;							// 원본 이미지 
	
	private int     			width;								// 원본 width
	private int  				height;								// 원본 height
	
	private float 				scale;								// 원본 scale
	
	public StampType 			stampType 	= StampType.IMAGE;		// image, date etc..
	public List<DateFont> 		details 	= new ArrayList<DateFont>();
	
	public boolean				detailControlEnabled = true;		// 실제로 받아오는 게 아니라 SectionSummary에서 detailControlEnabled에 따라 set해줌
	
	public DownloadType 		downloadType 	= DownloadType.AUTO;	
	
	// 로컬의 custom 소스를 이미지 스탬프로 사용하기 위해 다운로드 가능하지 않은 상태임을 명시
	// 다운로드 시 체크하여 진행하도록 함 
	public boolean				isDownloadableItem	= true;
	
	public Stamp() {
	}
	
	/**
	 * Stamp for a drawable resource: section 0, id "drawable", scale 1, MANUAL and not
	 * downloadable.
	 */
	public Stamp(int width, int height) {
		this.sectionId = 0;
		this.id = "drawable"; // drawable 리소스를 구분하기 위한 값
		this.width = width;
		this.height = height;
		this.scale = 1;
		this.downloadType = DownloadType.MANUAL;
		isDownloadableItem = false;
	}

	/**
	 * Leaves isDownloadableItem true, so these stamps take part in background downloads unless
	 * MANUAL.
	 */
	public Stamp(long sectionId, String id, int width, int height, float scale, StampType stampType, DownloadType downloadType) {
		this.sectionId = sectionId;
		this.id = id;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.stampType = stampType;
		this.downloadType = downloadType;
	}
	
	public Stamp(DownloadType downloadType) {
		this.downloadType = downloadType;
	}
	
	public int getEffectiveWidth() {
		
		// Example: a 800x600 stamp that needs sampling reports 400 here, while getRawWidth() still
		// returns 800.
		return MemoryStrategyHelper.needToSampleStamp(downloadType, width, height) ? width / 2 : width;
	}

	public int getRawWidth() {
		return width;
	}
	
	public int getEffectiveHeight() {
		
		return  MemoryStrategyHelper.needToSampleStamp(downloadType, width, height)? height / 2 : height;
	}
	
	public int getRawHeight() {
		return height;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

   public float getRawScale() {
        return scale;
    }
	
	public float getEffectiveScale() {
		
		// Doubling scale offsets the halved pixels: scale 0.3 becomes 0.6, while 0.6 would be 1.2
		// and is capped to 1.
		return MemoryStrategyHelper.needToSampleStamp(downloadType, width, height) ? Math.min(1, scale * 2) : scale;
	}
	
	public void setDateFonts(List<DateFont> dateFonts) {
		// Null is ignored so details stays a usable list.
		if (dateFonts != null) {
			details = dateFonts;
		}
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}
	
	public void setScale(float scale) {
	    this.scale = scale;
    }

	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Copies the section id and detail control flag from the owning section and stamps each
	 * DateFont with this section and stamp id.
	 */
	public void populate(long sectionId, boolean detailControlEnabled) {
		this.sectionId = sectionId;
		
		for (DateFont dateFont : details) {
			dateFont.sectionId = sectionId;
			dateFont.stampId = id;
		}
		
		this.detailControlEnabled = detailControlEnabled;
	}
	
	public boolean isDateStamp() {
		return (stampType == StampType.DATE);
	}
	
	public void addStampDateItem(DateFont item) {
		details.add(item);
	}
	
	/**
	 * Builds a stamp from an explicit URL; downloadType stays AUTO, but the not-downloadable flag
	 * keeps it out of background downloads.
	 */
	public static Stamp valueOf(String imgUrl, float scale, int width, int height ) {
	    
	    Stamp stamp = new Stamp();
	    stamp.imageUri = imgUrl;
	    stamp.scale = scale;
	    stamp.width = width;
	    stamp.height = height;
	    stamp.stampType = StampType.IMAGE;
	    stamp.isDownloadableItem = false;
	    
	    return stamp;
	}
	
	private void setImageUrl(String stampId) {
		// Original URL is base URL + stamp id + "_o.png".
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append(stampId);
		sb.append(Stamp.BASE_ORGINAL_IMG_RULE);
		imageUri = sb.toString();
	}

	@Override
	public String getImageUrl() {
		// Built only when no URI was set, so URIs given by valueOf or setImageUri are kept; the
		// built URL is cached, so later changes to sectionId or downloadType do not alter it.
		if (StringUtils.isBlank(imageUri)) {
			setImageUrl(id);
		}
		return imageUri;
	}
	
	@Override
	public String getThumbImageUrl() {
		// Rebuilt on every call, unlike the cached original URL.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append(id);
		sb.append(Stamp.BASE_THUMB_IMG_RULE);
		return sb.toString();
	}
	
	/**
	 * AUTO stamps get an absolute base, server + "stamp/" + sectionId + "/"; others get only a
	 * relative one, e.g. "12/" for section 12.
	 */
	private String getBaseUrl() {
		String url = "";
		if (DownloadType.AUTO.equals(downloadType)) {
			url =  CameraServerHelper.getServer() + "stamp/";
		}
		return url + sectionId + "/";
	}

	/**
	 * Stamps with the same non-null id are equal; when both ids are null the image URIs decide, so
	 * two valueOf stamps with the same URL are equal.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object != null && object instanceof Stamp) {
			Stamp compareObj = (Stamp) object;
			
			result = compareSafely(id, compareObj.id);
			
			if (result) {
			    if (id != null) {
			        result = true;
			    } else {
			        result = compareSafely(imageUri, compareObj.imageUri);
			    }
			}
		}
		return result;
	}
	
	/**
	 * Null-safe string equality: two nulls match, one null never matches.
	 */
	private static boolean compareSafely(String stringA, String stringB) {
		
		boolean result = false;
		
		if (stringA == null) {
			
			if (stringB == null) {
				result = true;
			}
		} else {
			if (stringB != null) {
				result = stringA.equals(stringB);
			}
		}
		
		return result;
	}
	
	@Override
	public void reserveBackgroundDownload(BackgroundImageDownloaderEx bid, boolean isThumbnail, int queueIdx, boolean workOnUIThread) {
		
		// MANUAL is checked first, so such stamps are skipped even when marked downloadable.
		if (DownloadType.MANUAL.equals(downloadType)) {	// 로컬 복사 소스를 받을 수는 없으니 return
			return;
		} else if (!isDownloadableItem) {				// 다운로드 가능 아이템이 아님 ( local 소스를 복사한 다양화된 소스 ) download할 필요 없어 return
			return;
		} else {
		
			if (isThumbnail) {
				bid.reserveDownload(getThumbImageUrl(), 0, queueIdx, true, workOnUIThread);
			} else {
				bid.reserveDownload(getImageUrl(), 0, queueIdx, true, workOnUIThread);
			}
		}
	}
	
	/**
	 * AUTO URLs are already absolute; others get server + "stamp/" prefixed, e.g. a MANUAL stamp
	 * "a" in section 12 with no set URI gives server + "stamp/12/a_o.png".
	 */
	public String getServerImageUrl() {
		if(downloadType == DownloadType.AUTO) {
			return getImageUrl();
		}
		return CameraServerHelper.getServer() + "stamp/" + getImageUrl();
	}
	
	public String getServerThumbImageUrl() {
		if(downloadType == DownloadType.AUTO) {
			return getThumbImageUrl();
		}
		return CameraServerHelper.getServer() + "stamp/" + getThumbImageUrl();
	}
}
