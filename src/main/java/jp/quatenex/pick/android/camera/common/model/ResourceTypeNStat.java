/*
 * Holds, for each resource kind, four stat codes as strings, one each for section detail, download
 * cancel, download error and the shop tab header.
 */
package jp.quatenex.pick.android.camera.common.model;

public enum ResourceTypeNStat {

	/**
	 * The arguments fill the fields in the order they are declared.
	 */
	STAMP_NSTAT("cmr_sds", "cmr_sdc", "cmr_sde", "cmr_ssm"),
	FRAME_NSTAT("cmr_fdl", "cmr_fdw", "cmr_fdf", "cmr_fsm"),
	
	;
	
	public final String sectionDetail;
	public final String sectionDownloadCancel;
	public final String sectionDownloadError;
	public final String shopTabHeader;
	
	ResourceTypeNStat(String sectionDetail, String sectionDownloadCancel,
			String sectionDownloadError, String shopTabHeader) {
		this.sectionDetail = sectionDetail;
		this.sectionDownloadCancel = sectionDownloadCancel;
		this.sectionDownloadError = sectionDownloadError;
		this.shopTabHeader = shopTabHeader;
	}
	
}
