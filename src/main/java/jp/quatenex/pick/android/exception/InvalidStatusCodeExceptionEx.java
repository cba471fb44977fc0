/*
 * Status-code exception that also carries a free-form string and neighbouring post ids, and turns
 * its actualCode into a localized message through ErrorCode. ExceptionViewHelper.showError maps
 * the same code to a ViewType.
 */
package jp.quatenex.pick.android.exception;

import android.content.Context;
import android.content.res.Resources;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.pick.android.constant.ErrorCode;

public class InvalidStatusCodeExceptionEx extends InvalidStatusCodeException {

	private static final long serialVersionUID = 8234036818542728070L;

	/**
	 * Used as the format argument in the user-block messages. The post ids are set only by the
	 * five-argument constructor and stay 0 otherwise.
	 */
	public String etc;
	public long prevPostId;
	public long nextPostId;

	public InvalidStatusCodeExceptionEx(String msg) {
		super(msg);
	}

	public InvalidStatusCodeExceptionEx(String msg, int actualCode) {
		super(msg, actualCode);
	}

	public InvalidStatusCodeExceptionEx(String msg, String etc, int actualCode) {
		super(msg, actualCode);
		this.etc = etc;
	}

	public InvalidStatusCodeExceptionEx(String msg, String etc, long prevPostId, long nextPostId, int actualCode) {
		super(msg, actualCode);
		this.etc = etc;
		this.prevPostId = prevPostId;
		this.nextPostId = nextPostId;
	}

	/**
	 * The block codes format messageResId with etc, once for PICK and FEEDBACK and twice for
	 * FOLLOW and POINTED. Other codes use the plain string when messageResId is non-zero. Any
	 * lookup or format failure returns the empty string.
	 */
	public String getErrorMessage(Context context) {
		String message = "";

		ErrorCode error = ErrorCode.valueOf(actualCode);
		try {
			switch (error) {
			case CODE_USER_BLOCK_PICK:
				message = context.getResources().getString(error.messageResId, etc);
				break;
			case CODE_USER_BLOCK_FEEDBACK:
				message = context.getResources().getString(error.messageResId, etc);
				break;
			case CODE_USER_BLOCK_FOLLOW:
				message = context.getResources().getString(error.messageResId, etc, etc);
				break;
			case CODE_USER_BLOCK_POINTED:
				message = context.getResources().getString(error.messageResId, etc, etc);
				break;
			default:
				if (error.messageResId != 0) {
					message = context.getResources().getString(error.messageResId);
				}
				break;
			}
		} catch (Resources.NotFoundException e) {
			//DO NOTHING!!
		} catch (Exception e) {
			//DO NOTHING!!
		}
		return message;
	}

	@Override
	public String toString() {
		return "InvalidStatusCodeExceptionRe [etc=" + etc + ", actualCode=" + actualCode + ", getMessage()="
				+ getMessage() + "]";
	}
}
