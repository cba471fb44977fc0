/*
 * Plain holder for a profile's mid, display name and picture URL.
 */
package jp.quatenex.android.common.login.model;

public class LineProfileInfo {
	public String mid;
	public String displayName;
	public String pictureUrl;
}
