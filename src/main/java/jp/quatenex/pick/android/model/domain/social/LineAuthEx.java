/*
 * Serializable copy of a LINE SDK token set with conversion in both directions: the constructor
 * copies from LineAuth, and valueOf builds a fresh LineAuth back. snsType defaults to LINE and
 * maps to the JSON key snsTypeCode.
 */
package jp.quatenex.pick.android.model.domain.social;

import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.able.Identifiable;
import com.google.gson.annotations.SerializedName;
import jp.quatenex.pick.android.util.StringUtils;

public class LineAuthEx implements Identifiable { 
	private static final long serialVersionUID = 7323191901365007741L;

	public boolean infoReleaseYn;

	public long expire;

	public String mid;

	public String accessToken;

	public String refreshToken;

	@SerializedName("snsTypeCode")
	public SnsType snsType = SnsType.LINE;

	public String snsName;

	public LineAuthEx() {
		// no operation
	}

	public LineAuthEx(boolean infoReleaseYn, LineAuth auth) {
		this.infoReleaseYn = infoReleaseYn;
		// With a null auth only infoReleaseYn is set; the tokens stay null and expire stays 0, so
		// isValid returns false.
		if (auth != null) {
			this.mid = auth.getMid();
			this.accessToken = auth.getAccessToken();
			this.expire = auth.getExpire();
			this.refreshToken = auth.getRefreshToken();
		}
	}

	@Override
	public long getId() {
		return 0;
	}

	/**
	 * Both mid and accessToken must be non-blank; refreshToken and expire are not checked.
	 */
	public boolean isValid() {
		return !StringUtils.isBlank(mid) && !StringUtils.isBlank(accessToken);
	}

	public static LineAuth valueOf(LineAuthEx src) {
		// Null in gives null out; otherwise the four token fields are copied, while snsName and
		// infoReleaseYn are not carried over.
		LineAuth dst = (src == null) ? null : new LineAuth();
		if (src != null) {
			dst.setMid(src.mid);
			dst.setAccessToken(src.accessToken);
			dst.setRefreshToken(src.refreshToken);
			dst.setExpire(src.expire);
		}
		return dst;
	}
}
