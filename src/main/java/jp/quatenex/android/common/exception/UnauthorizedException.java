/*
 * Unchecked marker exception that UnauthorizedExceptionHelper routes to a handling context.
 */
package jp.quatenex.android.common.exception;

public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = -7722012410239683164L;

}
