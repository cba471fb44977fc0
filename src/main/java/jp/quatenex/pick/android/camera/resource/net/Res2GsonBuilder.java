package jp.quatenex.pick.android.camera.resource.net;

import jp.quatenex.pick.android.camera.resource.api.GsonHelper;
import com.google.gson.Gson;

/**
 * Gson for the resource server's answers (dates like 2014-01-31T09:00:00+0900).
 */
public class Res2GsonBuilder {

	public static Gson build() {
		// Resource answers all use GsonHelper's date-parsing setup.
		return GsonHelper.buildDateParsableGson();
	}
}
