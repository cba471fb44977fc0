package jp.quatenex.pick.android.share.listener;

/**
 * Callbacks for showing, changing and dismissing a status dialog. Two overloads take the message
 * as a string resource id, the rest take it as text.
 */
public interface DialogHandler {

	/**
	 * handle the call of 'showStatusChangeDetail'.
	 * 
	 * @param strResId : Status message
	 * @param iconResId : Icon
	 * @param useProgressBar :if true, progress bar is shown
	 * @param autoHideTime :if positive value, dismissed time
	 */
	void showStatusChangeDialog(int strResId, int iconResId, boolean useProgressBar, int autoHideTime);

	/**
	 * handle the call of 'showStatusChangeDetail'.
	 * 
	 * @param status : Status message
	 * @param iconResId : Icon
	 * @param useProgressBar :if true, progress bar is shown
	 * @param autoHideTime :if positive value, dismissed time
	 */
	void showStatusChangeDialog(String status, int iconResId, boolean useProgressBar, int autoHideTime);

	/**
	 * handle the call of 'showStatusChangeDetail'.
	 * 
	 * @param status : Status message
	 * @param iconResId : Icon
	 * @param useProgressBar :if true, progress bar is shown
	 * @param showCancel :if true, cancel button is shown
	 * @param autoHideTime :if positive value, dismissed time
	 */
	void showStatusChangeDialog(String status, int iconResId, boolean useProgressBar, boolean showCancel, int autoHideTime);

	/**
	 * change info of status client dialog. if resId is same to current resID,
	 * just update dialog otherwise, change dialog strResId : Status message
	 * iconResId : Icon
	 */
	void changeStatusChangeDialog(int strResId, int iconResId, boolean useProgressBar, int autoHideTime);

	/**
	 * change info of status client dialog. if resId is same to current resID,
	 * just update dialog otherwise, change dialog status : Status message
	 * iconResId : Icon
	 */
	void changeStatusChangeDialog(String status, int iconResId, boolean useProgressBar, int autoHideTime);

	/**
	 * dismiss
	 * 
	 * @param autoHideTime
	 *            : 자동으로 사라지는 시간 (양수일경우)
	 */
	void dismissStatusChangeDialog(int autoHideTime);

	/**
	 * release resource of AccountUi
	 */
	void releaseStatusChangeDialog();

	/**
	 * dismiss
	 */
	void dismissStatusChangeDialog();

}
