/*
 * Implemented by a Context that wants to react to an UnauthorizedException.
 */
package jp.quatenex.android.common.helper;

public interface UnauthorizedExceptionHandler {

	void onUnauthorizedException();
	
}
