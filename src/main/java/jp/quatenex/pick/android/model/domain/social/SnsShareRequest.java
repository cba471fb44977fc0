/*
 * Groups a device id, an optional caption and the list of SnsList entries to share to. All fields
 * start null, and getId is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.pick.android.model.able.Identifiable;

public class SnsShareRequest implements Serializable, Identifiable {
	private static final long serialVersionUID = -7076250588701762432L;

	/**   단말 아이디 */
	public String deviceId;

	/**   SNS 연동 목록 */
	public List<SnsList> snsList;
	
	public String caption;

	@Override
	public long getId() {
		return 0;
	}
}
