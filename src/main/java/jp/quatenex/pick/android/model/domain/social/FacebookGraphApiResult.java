/*
 * Maps a Graph API response: id on success, or a nested error with message, type and numeric code.
 * Both start null.
 */
package jp.quatenex.pick.android.model.domain.social;

import java.io.Serializable;

public class FacebookGraphApiResult implements Serializable {
	private static final long serialVersionUID = -5624568059975987227L;

	public String id = null;
	
	public Error error = null;
	
	public static final class Error {
		public String message = null;
		public String type = null;
		public long code = 0L;
	}
}
