package jp.quatenex.common.android.safefilter.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.ServerType;

/**
 * Network test for the network-failure view: checks whether the API server can be reached and,
 * when something else answers in its place (a carrier's content filter page), tells the user that
 * a safe filter blocks the app.
 */
public class NetworkTestUtils {
	private static final String TEST_PATH = "/push/count";
	private static final int TIMEOUT = 5000;

	private static ServerType serverType = ServerType.RELEASE;

	public static void setServerType(ServerType serverType) {
		NetworkTestUtils.serverType = serverType;
	}

	public static void showFailView(final FragmentActivity activity, final View failView) {
		final String url = serverType.getApiServer() + TEST_PATH;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Boolean filtered = isFiltered(url);
				if (filtered == null || !filtered) {
					return;
				}
				failView.post(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							Toast.makeText(activity, R.string.alert_network_error_safefilter, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}, "NetworkTest").start();
	}

	/**
	 * True when a server answered but not with the API's JSON envelope, false when the API
	 * answered, null when nothing could be reached.
	 */
	static Boolean isFiltered(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setInstanceFollowRedirects(false);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return true;
			}
			InputStream in = connection.getInputStream();
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			in.close();
			return !(body.trim().startsWith("{") && body.contains("\"error\""));
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
