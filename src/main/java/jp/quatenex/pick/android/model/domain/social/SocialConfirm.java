/*
 * Holds a social-link confirmation: network name and id, pickName, the old and new names, and a
 * SocialStatusCode outcome. getId is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.type.SocialStatusCode;

public class SocialConfirm implements Identifiable {
	private static final long serialVersionUID = 8440667805022354597L;
	
	@Override
	public long getId() { return 0; }
	
	public String snsName;
	public String snsId;
	public String pickName;
	public String oldName;
	public String newName;
	
	public SocialStatusCode statusCode;

}
