/*
 * Keeps the logged-in state: a user hash in the "loginInfo" shared preferences and an auth cookie
 * store saved through CookieLoader. isLogined requires a hash plus an NJID_AUT cookie.
 * getAuthCookieEntry finds that cookie by a case-insensitive name match, and it also backs the
 * LoginData cookie accessors, equals and toString. isTimeToUpdateAuthCookie tells callers when
 * that cookie is within TIME_TO_UPDATE_DATE days of expiring, and updateAuthCookieValue rewrites
 * cookie values and then saves both parts.
 */
package jp.quatenex.android.common.login.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.quatenex.android.common.login.cookie.CookieLoader;
import jp.quatenex.android.common.login.cookie.CookieLoaderImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class PersistentLoginInfo implements LoginInfo {
	
	private static final LogObject LOG = new LogObject("login");
		
	public static final String NJID_AUT_COOKIE = "NJID_AUT";
	private static final String PREFS_LOGIN_INFO = "loginInfo";
	private static final String PREF_USER_HASH = "userHash";
	
	public String userHash;
	
	public CookieStore authCookie;
	
	private Context context;
	
	private CookieLoader cookieLoader;
	
	static final int TIME_TO_UPDATE_DATE = 15; // days
	
	public PersistentLoginInfo(Context context) {
		this.context = context;
		cookieLoader = new CookieLoaderImpl(context);
	}

	/**
	 * Two objects are equal when their toString texts (login state, hash, cookie expiry) match. If
	 * both are PersistentLoginInfo, the NJID_AUT cookies' strings must also match, unless either
	 * cookie is missing.
	 */
	@Override
	public boolean equals(Object o) {
		LoginInfo lhs = (LoginInfo) o; 
		if (!toString().equals(lhs.toString()))
			return false;
		
		if (o instanceof PersistentLoginInfo) {
			PersistentLoginInfo lhs1 = (PersistentLoginInfo) o;
			Cookie lhsCookie = lhs1.getAuthCookieEntry();
			Cookie rhsCookie = getAuthCookieEntry();
			if (lhsCookie == null || rhsCookie == null)
				return true; // 이전에 이미 끊어진 경우는 같다고 판정
			
			return lhsCookie.toString().equals(rhsCookie.toString());
		}
		
		return true;
	}

	@Override
	public void load() {
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		
		// The cookie store and the hash are stored separately, so one may be present without the
		// other, and isLogined then reports logged out.
		authCookie = cookieLoader.load();
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LOGIN_INFO, mode);
		userHash = prefs.getString(PREF_USER_HASH, null);
		
		if(AppConfig.isDebug()) {
			LOG.debug("Loaded userHash : " + userHash);
		}
	}
	
	public void save() {
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		
		cookieLoader.save(authCookie);
		
		//preference에서 데이타를 읽거나 넣으려면 editor로 해당데이타를 수정한후 반드시 commit()을 해주어야 적용됩니다.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_LOGIN_INFO, mode).edit();
		prefs.putString(PREF_USER_HASH, userHash);
		prefs.commit();
		
		if(AppConfig.isDebug()) {
			LOG.debug("Saved userHash : " + userHash);
		}
	}
	
	@Override
	public void clear() {
		if(AppConfig.isDebug()) {
			LOG.debug("PersistentLoginInfo clear");
		}
		
		userHash = null;
		authCookie = null;
		// With both fields null, save hands a null store to CookieLoader and removes the hash key,
		// because putString with null acts as remove.
		save();
		
	}
	
	@Override
	public boolean isLogined() {
		return !StringUtils.isBlank(userHash) && authCookie != null && getAuthCookieEntry() != null;
	}
	
	@Override
	public String getUserHash() {
		return userHash;
	}
	
	@Override
	public CookieStore getLoginCookieStore() {
		return getAuthCookie();
	}
	
	/**
	 * NJID_AUT
	 */
	@Override
	public Cookie getLoginCookie() {
		return getAuthCookieEntry();
	}
	
	@Override
	public CookieStore getAuthCookie() {
		return authCookie;
	}
	
	public Cookie getAuthCookieEntry() {
		Cookie resultCookie = null;
		if (authCookie != null && authCookie.getCookies() != null) {
			for (Cookie ck : authCookie.getCookies()) {
				if (NJID_AUT_COOKIE.equalsIgnoreCase(ck.getName())) {
					resultCookie = ck;
					break;
				}
			}
		}
		return resultCookie;
	}
	
	/**
	 * Requires authCookie to be non-null, as after a load that found stored cookies. Each existing
	 * cookie whose name maps to a non-empty value is re-added as a BasicClientCookie with that
	 * value and the old domain, expiry, path and version. Keys that name no existing cookie are
	 * ignored. In a BasicCookieStore, the new cookie replaces the old one with the same name,
	 * domain and path. For example, {"NJID_AUT": "abc", "X": ""} changes only NJID_AUT.
	 */
	public void updateAuthCookieValue(HashMap<String, String> cookiekv) {
		if(AppConfig.isDebug()) {
			LOG.debug("updateAuthCookieValue");
		}
		
		for (Cookie ck : authCookie.getCookies()) {
			String value = cookiekv.get(ck.getName());
			if (value != null && value.length() > 0){
				BasicClientCookie bck = new BasicClientCookie(ck.getName(), value);
				bck.setDomain(ck.getDomain());
				bck.setExpiryDate(ck.getExpiryDate());
				bck.setPath(ck.getPath());
				bck.setVersion(ck.getVersion());
				authCookie.addCookie(bck);
				if(AppConfig.isDebug()) {
					LOG.debug("updateAuthCookieValue:" + ck.getName());
				}
			}
		}
		
		save();
	}
	
	public void updateAuthCookieValue(String name, String value) {
	}
	
	/**
	 * Compares the expiry against now plus 15 days: a cookie expiring in 10 days gives true, and
	 * one expiring in 20 days gives false. A missing NJID_AUT cookie also gives true. A cookie
	 * with no expiry first gets now plus 30 days, so it gives false.
	 */
	public boolean isTimeToUpdateAuthCookie() {
		Cookie auth = getAuthCookieEntry();
		if (auth != null) {
			checkCookieExpiryValidation(auth);
			Calendar limitDate = Calendar.getInstance();
			limitDate.add(Calendar.DATE, TIME_TO_UPDATE_DATE);
			
			Date now = limitDate.getTime();
			Date expireDate = auth.getExpiryDate();
			if(AppConfig.isDebug()) {
				LOG.debug(String.format("isTimeToUpdateAuthCookie : %s, cookie check limit : %s, cookie expire : %s", now.after(expireDate), now, expireDate));
			}
			
			return now.after(expireDate);
			
		}
		return true;
	}
	
	/**
	 * Casts the entry to BasicClientCookie to set the expiry, then persists only the cookie store,
	 * not the hash.
	 */
	public void checkCookieExpiryValidation(Cookie auth) {
		// expire date 가 없으면 현 시점부터 30일 뒤로 갱신하도록 한다.
		if (auth.getExpiryDate() == null) {
			Calendar limitDate = Calendar.getInstance();
			limitDate.add(Calendar.DATE, 30);
			((BasicClientCookie)auth).setExpiryDate(limitDate.getTime());
			
			cookieLoader.save(authCookie);
			
			if(AppConfig.isDebug()) {
				LOG.debug("expire date is null. update : " + auth.getExpiryDate());
			}
			
		}
	}
	
	@Override
	public String toString() {
		Cookie auth = getAuthCookieEntry();
		return String.format("isLogined : %s, userHash : %s, authCookie : %s", isLogined(), userHash, auth != null ? auth.getExpiryDate() : null);
	}

	/**
	 * The isLogined check runs first, so userHash is non-blank by the time equals is called on it.
	 */
	@Override
	public boolean isLoginedUser(String hash) {
		return isLogined() && userHash.equals(hash);
	}
}
