/*
 * Pairs a social code with a status string, as listed inside SocialStatus; getId is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import jp.quatenex.pick.android.model.able.Identifiable;

public class IssuedStatus implements Identifiable {
	private static final long serialVersionUID = -3177959925041256931L;

	@Override
	public long getId() { return 0; }
	
	public String socialCode;
	public String status;
}
