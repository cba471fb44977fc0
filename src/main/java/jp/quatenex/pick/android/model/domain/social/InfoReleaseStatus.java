/*
 * Records, per social network, whether the user's info is released, along with the network's name
 * and user id. Gson reads and writes snsType under the JSON key snsTypeCode.
 */
package jp.quatenex.pick.android.model.domain.social;

import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.able.Identifiable;
import com.google.gson.annotations.SerializedName;

public class InfoReleaseStatus implements Identifiable {
	private static final long serialVersionUID = 8004983821075682796L;

	/**
	 * Always 0, so instances cannot be told apart by id.
	 */
	@Override
	public long getId() { return 0; }
	
	public boolean infoReleaseYn;
	
	@SerializedName("snsTypeCode") 
	public SnsType snsType;
	
	public String snsName;
	
	public String snsId;
	
	public InfoReleaseStatus() {
		// ignore
	}
	
	public InfoReleaseStatus(SnsType snsType, boolean infoRelease) {
		this.snsType = snsType;
		this.infoReleaseYn = infoRelease;
	}
	
}
