/*
 * Keeps one process-wide server type, RELEASE unless setServerType changes it, and maps it to a
 * Phase through the value each enum constant stores.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.android.commons.lang.Phase;

public class AppVersionInfoHelper
{

	public static enum ServerType
	{
		ALPHA(Phase.ALPHA), BETA(Phase.BETA), RELEASE(Phase.RELEASE);

		public Phase server;

		private ServerType(Phase server)
		{
			this.server = server;
		}

		public Phase getServer()
		{
			return this.server;
		}

	}

	/**
	 * Static and mutable, so every later call to getServer sees the last value set.
	 */
	protected static ServerType serverType = ServerType.RELEASE;

	public static void setServerType(ServerType serverType)
	{
		AppVersionInfoHelper.serverType = serverType;
	}

	public static Phase getServer()
	{
		return serverType.server;
	}

}
