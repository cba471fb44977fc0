/*
 * Holds per-section state for a resource type: folding, the new-mark read date, the download
 * status with its date and available days, and the lock and must-item flags. writeToParcel writes
 * the fields in a fixed order, and the Parcel constructor reads them back in the same order.
 * getDownloadStatus derives an effective status from three things: the stored field, the expiry
 * check in ExpirableHelper and the shared SectionSummaryStateHolder. getRawDownloadStatus returns
 * the stored field unchanged. The expiry queries differ only in the extra days they pass to
 * ExpirableHelper.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.SectionSummaryStateHolder;
import jp.quatenex.pick.android.camera.resource.helper.ExpirableHelper;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;
import jp.quatenex.pick.android.camera.resource.model.attribute.Expirable;

public class SectionMeta implements Expirable, Serializable, Parcelable {

	private static final long serialVersionUID = -3501919387330770726L;

	public static final Parcelable.Creator<SectionMeta> CREATOR
		= new Parcelable.Creator<SectionMeta>() {

		public SectionMeta createFromParcel(Parcel in) {
			return new SectionMeta(in);
		}

		public SectionMeta[] newArray(int size) {
			return new SectionMeta[size];
		}
	};

	static final LogObject LOG = new LogObject("njapp");

	private long sectionId;

	/**
	 * Defaults to -1 until it is set.
	 */
	public int sectionIndex = -1;

	public boolean folded = false;

	public String foldedItemName;

	/**
	 * Defaults to the epoch (time 0), as downloadedDate does.
	 */
	public Date lastReadDateOfNewMark = new Date(0);

	private DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

	public Date downloadedDate = new Date(0);

	public int availableDays = 0;

	public boolean locked = false;

	public boolean mustItemValidated = false;

	private ResourceType resourceType;

	/**
	 * Must read in exactly the order writeToParcel writes; changing either method needs the same
	 * change in the other.
	 */
	public SectionMeta(Parcel in) {
		sectionId = in.readLong();
		sectionIndex = in.readInt();
		folded = in.readByte() != 0;
		foldedItemName = in.readString();
		lastReadDateOfNewMark = (Date) in.readSerializable();
		downloadStatus = in.readParcelable(DownloadStatus.class.getClassLoader());
		downloadedDate = (Date) in.readSerializable();
		availableDays = in.readInt();
		locked = in.readByte() != 0;
		mustItemValidated = in.readByte() != 0;
		resourceType = in.readParcelable(ResourceType.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sectionId);
		dest.writeInt(sectionIndex);
		dest.writeByte((byte) (folded ? 1 : 0));
		dest.writeString(foldedItemName);
		dest.writeSerializable(lastReadDateOfNewMark);
		dest.writeParcelable(downloadStatus, flags);
		dest.writeSerializable(downloadedDate);
		dest.writeInt(availableDays);
		dest.writeByte((byte) (locked ? 1 : 0));
		dest.writeByte((byte) (mustItemValidated ? 1 : 0));
		dest.writeParcelable(resourceType, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Unlike the other constructors, this one assigns the id directly, so no debug log is written
	 * for id 0.
	 */
	public SectionMeta(long sectionId, ResourceType resourceType) {
		this.sectionId = sectionId;
		this.resourceType = resourceType;
	}

	public SectionMeta(long sectionId, ResourceType resourceType, boolean folded) {
		setSectionId(sectionId);
		this.resourceType = resourceType;
		this.folded = folded;
	}

	public SectionMeta(long sectionId, ResourceType resourceType, Date lastReadDateOfNewMark) {
		setSectionId(sectionId);
		this.resourceType = resourceType;
		this.lastReadDateOfNewMark = lastReadDateOfNewMark;
	}

	public SectionMeta(long sectionId, ResourceType resourceType,
			DownloadStatus status, Date downloadedDate, int availableDays) {
		setSectionId(sectionId);
		this.resourceType = resourceType;
		this.downloadStatus = status;
		this.downloadedDate = downloadedDate;
		this.availableDays = availableDays;
	}

	public SectionMeta(long sectionId, ResourceType resourceType, String foldedItemName) {
		setSectionId(sectionId);
		this.resourceType = resourceType;
		this.foldedItemName = foldedItemName;
	}

	void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public DownloadStatus getDownloadStatus() {
		// A DOWNLOADED section that is expired even with 7 extra days reports NOT_DOWNLOADED. The
		// stored field itself is left unchanged.
		if (DownloadStatus.DOWNLOADED.equals(this.downloadStatus)) {
			// 다운로드된 섹션이 완전히 만료됐으면 다운로드되지 않은 것으로 취급함.
			if (this.isReallyExpired()) {
				return DownloadStatus.NOT_DOWNLOADED;
			}
			return this.downloadStatus;
		}
		// Any status other than DOWNLOADED is reported as DOWNLOADING while the shared holder
		// tracks this id and type as downloading. For example, DOWNLOADED_BUT_EXPIRED then reads
		// as DOWNLOADING.
		if (SectionSummaryStateHolder.instance().isDownloading(getSectionId(), this.resourceType)) {
			// 다운로드 중임이면 허상화된 downloadStatus를 반환함.
			return DownloadStatus.DOWNLOADING;
		}
		return this.downloadStatus;
	}

	/**
	 * Uses the effective status. A DOWNLOADED section expired past the 7 extra days gives false,
	 * and DOWNLOADED_BUT_EXPIRED gives true unless a download is in progress.
	 */
	public boolean isDownloaded() {
		return getDownloadStatus().isDownloaded();
	}

	public DownloadStatus getRawDownloadStatus() {
		return this.downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	@Override
	public boolean isReallyExpired() {
		// Expiry with 7 extra days, which getDownloadStatus uses to demote DOWNLOADED.
		return this.isExpired(7);
	}

	@Override
	public boolean needToExpire() {
		// Needs both expiry with zero extra days and a stored status of DOWNLOADED. It checks the
		// raw field, not the effective status.
		return needToShowExpireWarnning() && downloadStatus.equals(DownloadStatus.DOWNLOADED);
	}

	@Override
	public boolean needToShowExpireWarnning() {
		return this.isExpired(0);
	}

	/**
	 * 만료인지 여부.
	 */
	private boolean isExpired(int additionalDays) {
		// Passes the stored status, availableDays and downloadedDate, with the extra days, to
		// ExpirableHelper, which makes the decision.
		return ExpirableHelper.isExpired(additionalDays, this.downloadStatus, this.availableDays, this.downloadedDate);
	}

	public boolean isDirValidIfDownloaded() {
		// Only a stored DOWNLOADED status requires a directory. Every other status passes,
		// including DOWNLOADED_BUT_EXPIRED.
		if (!DownloadStatus.DOWNLOADED.equals(downloadStatus)) {
			// 다운로드 되지 않았으면 검증할 필요 없음.
			return true;
		}

		// The path is derived from the section id and resource type. Only its existence is
		// checked, not its contents.
		File currentSectionDir = ZipSectionHelper.getSectionDir(getSectionId(), resourceType);
		return currentSectionDir.exists();
	}

	/**
	 * 디버그 빌드에서 sectionId가 0이면 에러 로그를 남김.
	 */
	public long getSectionId() {
		// Logs only; a zero id is still returned.
		if (sectionId == 0L && AppConfig.isDebug()) {
			LOG.error("getSectionId 0");
		}
		return sectionId;
	}

	public void setSectionId(long sectionId) {
		// Logs only; a zero id is still stored.
		if (sectionId == 0L && AppConfig.isDebug()) {
			LOG.error("setSectionId 0");
		}
		this.sectionId = sectionId;
	}

}
