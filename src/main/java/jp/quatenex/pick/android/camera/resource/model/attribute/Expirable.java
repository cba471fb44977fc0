/*
 * Declares expiry checks for resources, plus a shared constant for the expiry-warning period.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

public interface Expirable {

	static public final int EXPIRE_WARN_AVAILABLE_DAY = 7;

	public boolean isReallyExpired();

	public boolean needToExpire();
	
	public boolean needToShowExpireWarnning();

}
