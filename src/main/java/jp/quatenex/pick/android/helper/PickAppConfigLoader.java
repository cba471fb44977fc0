/*
 * Reads optional key-value settings from a properties file at the root of external storage and
 * exposes each one as a typed getter with a built-in fallback. The constructor calls load, which
 * replaces the Properties object and logs a summary built by toString, which itself calls most of
 * the getters. The getters read the shared Properties on every call rather than caching, so values
 * from a later load reach all later calls. If the file is missing or unreadable, the Properties
 * stay empty and each getter returns its default, which for server and phase lookups is the
 * RELEASE constant.
 */
package jp.quatenex.pick.android.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.pick.android.api.ServerType;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;

/**
 * PickApp의 설정 파일 로더
 * 
 * 서버 분리, 인터벌 조정 등의 앱 설정을 코드 변경 없이 수행하기 위해서 설정 파일을 로드한다.
 * 파일은 sd카드에 있어야 한다.
 * 파일 명은 다음과 같다.
 * $externalStorage/pick-app-config.properties 
 * 
 * 파일의 예시는 다음과 같다.
 * -----------------------------------
 * debug = true
 * api_server = release
 * api_server_host = http://host:port   (선택: api_server 가 가리키는 서버의 주소를 바꾼다)
 * obs_server_host = http://host:port   (선택: 이미지 저장소 주소)
 * mig_server_host = http://host:port   (optional: the image resizer's (MIG) address)
 * lan_server = release
 * bbs_help_server = release
 * imageview_post_list_size = 90
 * listview_post_list_size = 20
 * phase = release
 * login_phase = release
 * login_server_host = http://host:port/   (optional: the login server's address)
 * nstat_server_host = host:port   (optional: where usage statistics go)
 * db_cache_clear_interval = 720
 * camera_server = release
 * camera_server_host = http://host:port/path/   (optional: the camera resource files' address)
 * camera_api_server = release
 * camera_api_server_host = http://host:port/path   (optional: the camera resource API's address)
 * stamp_history_max = 20
 * login_cookie_expiry_date = 5
 * deco_process_killable = true
 * force_landscape_flag = false
 * 
 * 특정 프로퍼티가 없으면 RELEASE 모드의 속성을 같는다. 
 *  
 */
public class PickAppConfigLoader {
	/**
	 * Default name for every server and phase lookup when its key is absent. The getters
	 * upper-case and trim the value first, so this name already matches.
	 */
	public static final String RELEASE_SERVER = "RELEASE";

	/**
	 * Resolved against the external storage directory in load, not against the app's private
	 * files.
	 */
	public static final String DEFAULT_CONFIG_FILE_NAME = "pick-app-config.properties";

	public static final String KEY_DEBUG = "debug";
	public static final String KEY_API_SERVER = "api_server";
	public static final String KEY_API_SERVER_HOST = "api_server_host";
	public static final String KEY_OBS_SERVER_HOST = "obs_server_host";
	public static final String KEY_MIG_SERVER_HOST = "mig_server_host";
	public static final String KEY_LAN_SERVER = "lan_server";
	public static final String KEY_BBS_HELP_SERVER = "bbs_help_server";
	public static final String KEY_IMAGEVIEW_POST_LIST_SIZE = "imageview_post_list_size";
	public static final String KEY_LISTVIEW_POST_LIST_SIZE = "listview_post_list_size";
	public static final String KEY_PHASE = "phase";
	public static final String KEY_LOGIN_PHASE = "login_phase";
	public static final String KEY_LOGIN_SERVER_HOST = "login_server_host";
	public static final String KEY_NSTAT_SERVER_HOST = "nstat_server_host";
	public static final String KEY_LOGIN_COOKIE_EXPIRY_DATE = "login_cookie_expiry_date";
	public static final String KEY_DB_CACHE_CLEAR_INTERVAL = "db_cache_clear_interval";
	public static final String KEY_STAMP_HISTORY_MAX = "stamp_history_max";
	public static final String KEY_CAMERA_SERVER = "camera_server";
	public static final String KEY_CAMERA_API_SERVER = "camera_api_server";
	public static final String KEY_CAMERA_SERVER_HOST = "camera_server_host";
	public static final String KEY_CAMERA_API_SERVER_HOST = "camera_api_server_host";
	public static final String KEY_IMAGE_LOGGER_LEVEL = "image_logger_level";
	public static final String KEY_DECO_PROCESS_KILLABLE = "deco_process_killable";
	public static final String KEY_FORCE_LANDSCAPE_FLAG = "force_landscape_flag";

	/**
	 * Holds the last loaded file. load replaces it wholesale, so a key removed from the file
	 * disappears on reload.
	 */
	Properties config;

	public PickAppConfigLoader() {
		load();
	}

	/**
	 * Any exception while opening or parsing is swallowed, leaving an empty or partly filled
	 * Properties, so a missing file quietly means release defaults. The stream is closed in
	 * finally whether or not loading succeeded.
	 */
	public void load() {
		this.config = new Properties();

		FileInputStream fis = null;
		try {
			String pathFileName = Environment.getExternalStorageDirectory().getPath() + File.separator + DEFAULT_CONFIG_FILE_NAME;
			fis = new FileInputStream(new File(pathFileName));
			this.config.load(fis);

			// Logged only after a successful parse, so no summary appears when the file is absent.
			Log.i("njapp", toString());
		} catch (Exception e) {
		} finally
		{
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Builds a one-line summary of the resolved settings for the load log. If formatting or any
	 * getter throws, the trace is printed and an empty string is returned. It calls getServerType
	 * and the camera getters, which apply any host overrides as they run.
	 */
	@Override
	public String toString() {
		String str = "";
		try {
			str = String.format(Locale.US, "DebugMode=%s, phase=%s, ApiServer=%s, CamCDN=%s, CamAPI=%s, LAN=%s, Help=%s, LoginPhase=%s, ListSize=%d, GridSize=%d, DBCacheClear=%d, LoginCookieExp=%d",
					getDebug(),
					getPhase(),
					getServerType(),
					this.getCameraServerType(),
					this.getCameraResourceServerType(),
					this.getLANServerType(),
					this.getBBSHelpServerType(),
					this.getLoginPhase(),
					this.getListViewListSize(), 
					this.getImageViewListSize(),
					this.getDBCacheClearInterval(),
					this.getLoginCookieExpiryDate()
			);

		} catch (Exception e) { 
			e.printStackTrace(); 
		}

		return str;
	}

	public boolean getDebug() {
		// Only the text "true" in any case, after trimming, enables debug, so "yes" or "1" gives
		// false.
		return config.getProperty(KEY_DEBUG, "false").trim().equalsIgnoreCase("true");
	}

	public ServerType getServerType() {
		ServerType type = null;
		try {
			// The value is upper-cased and trimmed before lookup, so " debug" selects DEBUG. An
			// unknown name makes valueOf throw, and the catch falls back to RELEASE.
			type = ServerType.valueOf(config.getProperty(KEY_API_SERVER, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			type = ServerType.RELEASE;
		}
		String apiHost = config.getProperty(KEY_API_SERVER_HOST);
		if (apiHost != null) {
			type.setServer(apiHost.trim(), config.getProperty(KEY_OBS_SERVER_HOST, apiHost).trim());
		}
		return type;
	}

	public LANHelper.ServerType getLANServerType() {
		LANHelper.ServerType type = null;
		try {
			// Same name resolution as getServerType, but with no host override.
			type = LANHelper.ServerType.valueOf(config.getProperty(KEY_LAN_SERVER, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			type = LANHelper.ServerType.RELEASE;
		}
		return type;
	}

	public BBSHelpHelper.ServerType getBBSHelpServerType() {
		BBSHelpHelper.ServerType type = null;
		try {
			type = BBSHelpHelper.ServerType.valueOf(config.getProperty(KEY_BBS_HELP_SERVER, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			type = BBSHelpHelper.ServerType.RELEASE;
		}
		return type;
	}

	public int getImageViewListSize() {
		// Integer.valueOf throws on a missing key (null) or on text that is not a plain integer,
		// including trailing spaces, and the catch keeps 90.
		int value = 90;
		try {
			value = Integer.valueOf(config.getProperty(KEY_IMAGEVIEW_POST_LIST_SIZE));
		}catch(Throwable th) {}
		return value;
	}

	public int getListViewListSize() {
		int value = 20;
		try {
			value = Integer.valueOf(config.getProperty(KEY_LISTVIEW_POST_LIST_SIZE));
		}catch(Throwable th) {}
		return value;
	}

	public Phase getPhase() {
		Phase phase = null;
		try {
			phase = Phase.valueOf(config.getProperty(KEY_PHASE, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			phase = Phase.RELEASE;
		}
		return phase;
	}

	public Phase getLoginPhase() {
		Phase phase = null;
		try {
			phase = Phase.valueOf(config.getProperty(KEY_LOGIN_PHASE, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			phase = Phase.RELEASE;
		}
		return phase;
	}

	/** The login server's address, or null to keep the login phase's own. */
	public String getLoginServerHost() {
		// Trimmed so that stray spaces around the host in the file do not reach callers.
		String host = config.getProperty(KEY_LOGIN_SERVER_HOST);
		return host == null ? null : host.trim();
	}

	/** The image resizer's (MIG) host, or null to keep the code's own. */
	public String getMigServerHost() {
		String host = config.getProperty(KEY_MIG_SERVER_HOST);
		return host == null ? null : host.trim();
	}

	/** The statistics collector's host, or null to keep the statistics phase's own. */
	public String getNstatServerHost() {
		String host = config.getProperty(KEY_NSTAT_SERVER_HOST);
		return host == null ? null : host.trim();
	}

	public int getDBCacheClearInterval() {
		// Stays 720 when the key is missing or unparsable. The value is returned as written, with
		// no unit conversion.
		int value = 720;
		try {
			value = Integer.valueOf(config.getProperty(KEY_DB_CACHE_CLEAR_INTERVAL));
		}catch(Throwable th) {}
		return value;
	}

	public CameraServerHelper.ServerType getCameraServerType() {
		CameraServerHelper.ServerType type = null;
		try {
			type = CameraServerHelper.ServerType.valueOf(config.getProperty(KEY_CAMERA_SERVER, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			type = CameraServerHelper.ServerType.RELEASE;
		}
		// Only the host is replaced on the selected type. Leaving out camera_server_host keeps
		// whatever server that type already holds.
		String host = config.getProperty(KEY_CAMERA_SERVER_HOST);
		if (host != null) {
			type.setServer(host.trim());
		}
		return type;
	}

	public jp.quatenex.pick.android.camera.resource.helper.ServerType getCameraResourceServerType() {
		jp.quatenex.pick.android.camera.resource.helper.ServerType type = null;
		try {
			// Reads camera_api_server and camera_api_server_host, not camera_server; toString
			// labels this value CamAPI.
			type = jp.quatenex.pick.android.camera.resource.helper.ServerType.valueOf(config.getProperty(KEY_CAMERA_API_SERVER, RELEASE_SERVER).toUpperCase(Locale.US).trim());
		} catch (Throwable th) {
			type = jp.quatenex.pick.android.camera.resource.helper.ServerType.RELEASE;
		}
		String host = config.getProperty(KEY_CAMERA_API_SERVER_HOST);
		if (host != null) {
			type.setServer(host.trim());
		}
		return type;
	}

	public int getStampHistoryMax() {
		int max;
		try {
			// Unlike the other numeric getters, the fallback comes from the stamp history type's
			// own maximum rather than from a literal.
			max = Integer.valueOf(config.getProperty(KEY_STAMP_HISTORY_MAX));
		} catch (Throwable th) {
			max = HistoryType.STAMP.max;
		}
		return max;
	}

	public int getLoginCookieExpiryDate() {
		// -1 marks that no valid integer was configured, either because the key is missing or
		// because its text does not parse.
		int days = -1;
		try {
			days = Integer.valueOf(config.getProperty(KEY_LOGIN_COOKIE_EXPIRY_DATE));
		}catch(Throwable th) {}
		return days;
	}

	public boolean getDecoProcessKillable() {
		boolean bKill = true;
		try {
			// Defaults to true; only an explicit value other than "true" (in any case) turns it
			// off.
			bKill = config.getProperty(KEY_DECO_PROCESS_KILLABLE, "true").trim().equalsIgnoreCase("true");
		}catch(Throwable th) {}
		return bKill;
	}

	public boolean getForceLandscapeFlag() {
		boolean bForce = false;
		try {
			
			// Off unless the value is "true" in any case after trimming.
			bForce = config.getProperty(KEY_FORCE_LANDSCAPE_FLAG, "false").trim().equalsIgnoreCase("true");
		}catch(Throwable th) {}
		return bForce;
	}
	
	
}
