/*
 * Static helpers that read the logged-in account through LoginFacade, returning "" rather than
 * null, and a two-level cache of UserProfile objects keyed by user hash. Lookups check an
 * in-process ConcurrentHashMap first, then the CacheProxy bean under "userProfile_" plus the hash.
 */
package jp.quatenex.pick.android.helper;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.login.Account;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.util.StringUtils;

public final class UserProfileHelper {

	/**
	 * The %s receives the nickname, which is "" when no one is logged in.
	 */
	private static final String FORMAT_URL = "http://photo-share.example/%s";

	private static final String userProfileCacheKeyPrefix = "userProfile_";

	private static final CacheProxy.Category cacheCategory = CacheProxy.Category.USER_PROFILE;

	private static final ConcurrentHashMap<String, UserProfile> userProfileCocurrentMap = new ConcurrentHashMap<String, UserProfile>();

	public static String getAccountMid(){
		Account account = LoginFacade.getAccount();
		// Stays "" when there is no account.
		String mid = "";
		if(account != null){
			mid = account.getMid();
			
			Base.LOG.debug("UserProfileHelper.getAccountMid() - mid: " + mid);
		}
		return mid;
	}

	public static String getUserHash(){
		String userHash = LoginFacade.getUserHash();
		if(userHash == null){
			userHash = "";
		}
		return userHash;
	}

	public static String getUserNick(){
		String userNick = "";
		Account account = LoginFacade.getAccount(); 
		if(account != null){
			userNick = account.getNickname();
			if(userNick == null){
				userNick = "";
			}
		}
		return userNick;
	}

	public static String getUserPageUrl(){
		String nick = getUserNick();
		return String.format(Locale.US, FORMAT_URL, nick);
	}

	public static UserProfile loadUserProfileInCache(String userHash){

		if(true == StringUtils.isEmpty(userHash)){
			return null;
		}

		UserProfile userProfile = null; 
		//load from cocurrentMap
		if(userProfileCocurrentMap.containsKey(userHash)){
			userProfile = userProfileCocurrentMap.get(userHash);
		}else{	
			CacheProxy cacheProxy = BeanContainerImpl.instance().getBean(CacheProxy.class);
			userProfile = (UserProfile)cacheProxy.getFromCache(cacheCategory, userProfileCacheKeyPrefix + userHash);
		}
		return userProfile;
	}

	public static void saveUserProfileInCache(UserProfile userProfile){
		if(userProfile == null){
			return;
		}

		// userHash must not be null, because ConcurrentHashMap rejects null keys.
		if(userProfileCocurrentMap.containsKey(userProfile.userHash)){
			clearUserProfileCache(userProfile.userHash);
		}

		//save in cocurrentMap
		userProfileCocurrentMap.put(userProfile.userHash, userProfile);

		//save in cacheProxy
		CacheProxy cacheProxy = BeanContainerImpl.instance().getBean(CacheProxy.class);
		// The same object is both held in the map and passed to CacheProxy under the prefixed key.
		cacheProxy.putInQueue(cacheCategory, userProfileCacheKeyPrefix + userProfile.userHash, userProfile);

	}

	/**
	 * 메모리 캐시를 제거한다.
	 */
	public static boolean clearUserProfileCache(String userHash) {
		// Removes only the in-memory entry; the CacheProxy entry stays, so loadUserProfileInCache
		// can still return it from there. Returns true only when an entry existed, and false for
		// an empty hash.
		UserProfile userProfile = null;
		if(!StringUtils.isEmpty(userHash)){
			userProfile = userProfileCocurrentMap.remove(userHash);
		}
		return (userProfile != null);
	}

}
