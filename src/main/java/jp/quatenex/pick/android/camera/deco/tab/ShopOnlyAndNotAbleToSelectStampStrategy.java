/*
 * Shop-only tab layout that also forbids selecting stamps.
 */
package jp.quatenex.pick.android.camera.deco.tab;

public class ShopOnlyAndNotAbleToSelectStampStrategy extends ShopOnlyStrategy {
	
	@Override
	public boolean ableToSelectStamp() {
		return false;
	}
}
