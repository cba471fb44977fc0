/*
 * Passes an UnauthorizedException to the context when that context implements
 * UnauthorizedExceptionHandler, and returns whether it did. A null exception, or a context without
 * the interface, gives false.
 */
package jp.quatenex.android.common.helper;

import android.content.Context;

import jp.quatenex.android.common.exception.UnauthorizedException;

public class UnauthorizedExceptionHelper {

	public static boolean processIfExceptionRaised(Exception exception, Context context) {
		if (exception instanceof UnauthorizedException) {
			if (context instanceof UnauthorizedExceptionHandler) {
				((UnauthorizedExceptionHandler) context).onUnauthorizedException();
				return true;
			}
		}
		return false;
	}
}
