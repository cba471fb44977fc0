/*
 * Connectivity queries through the system ConnectivityManager, plus text helpers that spot an HTML
 * page in a response body and read a stream into one string. The no-argument network checks use
 * PickApplication.getContext(). The class keeps no state between calls.
 */
package jp.quatenex.pick.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.quatenex.pick.android.PickApplication;

/**
 * 인터넷 연결 상태 확인 및 관련 함수를 포함한다.
 *
 */
public class NetworkUtils {
	/**
	 * Both tags are searched for in the lower-cased response, so upper-case markup also matches.
	 */
	private static final String HTML_START_TAG = "<html";
	private static final String HTML_END_TAG = "</html>";
	/**
	 * 현재 Wifi에 연결되어 있는지 여부를 반환한다.
	 * @return 연결된 상태이면 true를, 그렇지 않으면 false를 반환한다.
	 */
	public static boolean isWifiNetwork() {
        Context ctx = PickApplication.getContext( );
        
        final ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        // Only the active network is checked. No active network, or an active mobile one, gives
        // false.
        if (nwInfo != null && ConnectivityManager.TYPE_WIFI == nwInfo.getType()) {
            return true;            
        }
        
        return false;

	}
	
	/**
	 * 인터넷 연결이 현재 되어 있는지 여부를 반환한다.
	 * @return 연결되어 있을시 true, 그렇지 않을 시 false.
	 */
	public static boolean isNetworkAvailable() {
		Context ctx = PickApplication.getContext( );
		return isNetworkAvailable(ctx);
	}
	
	public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        boolean isMobileConn = false;
        NetworkInfo networkMobile = null;
        // An exception here is swallowed and the type counts as not connected, so a device without
        // that radio simply adds nothing.
        try {
        	networkMobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
        }
        if(null != networkMobile) {
        	// isConnectedOrConnecting also counts a link that is still coming up as available.
        	isMobileConn = networkMobile.isConnectedOrConnecting();
        }

        boolean isWifiConn = false;
        NetworkInfo networkWifi = null;
        try {
        	networkWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
        }
        if(null != networkWifi) {
        	isWifiConn = networkWifi.isConnectedOrConnecting();
        }
        
        boolean isWimax = false;
        NetworkInfo networkInfoWimax = null;
        try {
        	networkInfoWimax = connectivity .getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        } catch (Exception e) {
        }
        if(null != networkInfoWimax) {
        	isWimax = networkInfoWimax.isConnectedOrConnecting();
        }
        // True if any one of mobile, Wi-Fi or WiMAX is connected or connecting.
        if( isWifiConn || isMobileConn || isWimax ) return true;
        
        return false;
    }
	
	/**
	 * @param responseString
	 * 
	 * @return boolean true html response
	 */
	public static boolean isHtmlResponse(String responseString) {
		// Empty or null text gives false. Otherwise both tags must appear anywhere, for example
		// "<HTML><body>x</body></HTML>" gives true, while "<html>" alone gives false.
		return (!TextUtils.isEmpty(responseString) &&
				responseString.toLowerCase(Locale.US).contains(HTML_START_TAG) &&
				responseString.toLowerCase(Locale.US).contains(HTML_END_TAG));
	}
	
	public static String convertStreamToString(InputStream is, String encoding) {
		InputStreamReader isr = null;
		BufferedReader reader = null;
		
		StringBuffer sb = new StringBuffer("");
		String line = null;
		try {
			isr = new InputStreamReader(is, encoding);
			reader = new BufferedReader(isr);
			// readLine drops line endings and nothing is added back, so "a\nb" comes out as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the caller's InputStream, so the stream cannot be
			// used after this method returns.
			if(null != isr) {
				try{
					isr.close();
				} catch(Exception e){
				}
			}
			
			if(null != reader) {
				try{
					reader.close();
				} catch(Exception e){
				}
			}
		} 
		return sb.toString();
	}	
}
