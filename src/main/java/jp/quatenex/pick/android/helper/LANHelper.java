/*
 * Holds one process-wide ServerType, RELEASE until setServerType changes it, and getServer returns
 * its LineNoticePhase.
 */
package jp.quatenex.pick.android.helper;

import jp.quatenex.common.android.notice.model.LineNoticePhase;

public class LANHelper {
		
	protected static ServerType serverType = ServerType.RELEASE;

	public static void setServerType(ServerType serverType){
		LANHelper.serverType = serverType;
	}

	public static LineNoticePhase getServer() {
		return serverType.getServer();
	}
	
	
	/**
	 * Each constant is bound to one LineNoticePhase, and RELEASE maps to REAL.
	 */
	public enum ServerType { 
		ALPHA(LineNoticePhase.ALPHA), 
		BETA(LineNoticePhase.BETA), 
		RELEASE(LineNoticePhase.REAL); 
		
		public LineNoticePhase server;
		
		private ServerType(LineNoticePhase server){
			this.server = server;
		}
		
		public LineNoticePhase getServer(){
			return server;
		}
	};
	
}//LANHelper
