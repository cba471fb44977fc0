/*
 * Carries a server error code and message, and maps the code string to an ErrorCode. Each
 * ErrorCode constant names the exception class for that error.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.exception.InMaintenanceException;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.exception.ServerErrorException;

public class ServerError {

	/** code. */
	public String code;

	public String message;

	public ErrorCode getErrorCode() {
		return ErrorCode.getErrorCode(this.code);
	}

	/**
	 * 리소스 서버에서 응답 코드.
	 *
	 */
	public enum ErrorCode {
		NOT_ACCESSIBLE_SECTION("NotAccessibleSection", NotAccessibelSectionException.class),
		IN_MAINTENACE("InMaintenance", InMaintenanceException.class),
		UNKNOWN("", ServerErrorException.class);

		private String code;

		public Class<? extends Exception> exceptionClass;

		ErrorCode(String code, Class<? extends Exception> clazz) {
			this.code = code;
			this.exceptionClass = clazz;
		}

		public static ErrorCode getErrorCode(String code) {
			for (ErrorCode errorCode : ErrorCode.values()) {
				// Compares case-insensitively in declaration order. A code that matches no
				// constant falls back to UNKNOWN, and so does a null code, because
				// equalsIgnoreCase(null) is false.
				if (errorCode.code.equalsIgnoreCase(code)) {
					return errorCode;
				}
			}
			return ErrorCode.UNKNOWN;
		}
	}
}
