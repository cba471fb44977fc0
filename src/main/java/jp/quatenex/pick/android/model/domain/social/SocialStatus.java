/*
 * Holds a list of IssuedStatus entries and a sequence string for one social status snapshot; getId
 * is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import java.util.List;

import jp.quatenex.pick.android.model.able.Identifiable;

public class SocialStatus implements Identifiable {
	private static final long serialVersionUID = -5054439321071483641L;

	 
	@Override
	public long getId() { return 0; }
	
	public List<IssuedStatus> issuedStatus;

	public String sequence;
	
}
