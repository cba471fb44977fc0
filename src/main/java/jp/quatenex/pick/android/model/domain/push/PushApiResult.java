/*
 * Holds a push API response's result code and method name; isSuccess reports true only for the
 * result codes "1" and "-1".
 */
package jp.quatenex.pick.android.model.domain.push;

import java.io.Serializable;

public class PushApiResult implements Serializable {
	private static final long serialVersionUID = -3022384777281320974L;

	public String result;
	public String method;

	/**
	 * Any result other than exactly "1" or "-1" counts as failure.
	 */
	public boolean isSuccess() {
		return (result.equals("1") || result.equals("-1"));
	}
}
