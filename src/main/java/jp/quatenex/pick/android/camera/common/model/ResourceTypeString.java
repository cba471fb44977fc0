/*
 * Maps each resource kind to eight Android string resource ids for download failure, editing,
 * detail and access error messages. The constructor takes its arguments in the order the fields
 * are declared, so a new constant must list its ids in that same order.
 */
package jp.quatenex.pick.android.camera.common.model;

import jp.quatenex.pick.R;

public enum ResourceTypeString {


	/**
	 * Here itemAvailableInEdit is given the select_stamp_on_shop_only string, and downloadDesc the
	 * stamp_download_description string.
	 */
	STAMP_STRING(R.string.stamp_download_fail, 
				R.string.stamp_edit_title, R.string.stamp_edit_cancel, R.string.stamp_edit_desc, 
				R.string.stamp_download_detail, R.string.select_stamp_on_shop_only, 
				R.string.stamp_not_accessible_error, R.string.stamp_download_description), 
	
	;

	public final int downloadFail;
	public final int editTitile;
	public final int editCancel;
	public final int editDesc;
	public final int downloadDetail;
	public final int itemAvailableInEdit;
	public final int notAccessibleError;
	public final int downloadDesc;

	ResourceTypeString(int downloadFail, int editTitile, int editCancel, int editDesc,
			int downloadDetail, int itemAvailableInEdit, int notAccessibleError, int downloadDesc) {
		this.downloadFail = downloadFail;
		this.editTitile = editTitile;
		this.editCancel = editCancel;
		this.editDesc = editDesc;
		this.downloadDetail = downloadDetail;
		this.itemAvailableInEdit = itemAvailableInEdit;
		this.notAccessibleError = notAccessibleError;
		this.downloadDesc = downloadDesc;
	}

}
