/*
 * Wraps the per-network release statuses together with the latest social status; getId is fixed at
 * 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import java.util.List;

import jp.quatenex.pick.android.model.able.Identifiable;

public class InfoReleaseStatusEx implements Identifiable {
	private static final long serialVersionUID = 4032347242417627772L;

	@Override
	public long getId() { return 0; }
	
	public List<InfoReleaseStatus> infoReleaseStatus;
	public SocialStatus lastSocialStatus;
	
}
