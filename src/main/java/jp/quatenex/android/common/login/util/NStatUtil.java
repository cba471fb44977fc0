/*
 * Records a click event for an area and item through the Nstat session, only when both the session
 * factory and a session exist.
 */
package jp.quatenex.android.common.login.util;

import jp.quatenex.android.commons.nstat.EventCollector;
import jp.quatenex.android.commons.nstat.NstatFactory;

/**
 * Nstat共通Util
 */
public class NStatUtil {

	public static void click(String area, String item) {
			if (NstatFactory.getSessionFactory() != null && NstatFactory.getSession() != null) {
				try {
					// Any failure while recording is swallowed, so statistics never disturb the
					// caller.
					EventCollector.click(NstatFactory.getSession(),
							NstatFactory.newEvent(area,item));
				} catch (Exception e) {
					// 無視する。
				}
			}
	}

}
