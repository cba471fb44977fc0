/*
 * Builds the JSON request body for a share upload and parses the server's JSON reply into a
 * ShareResponseInfo. The request lists each social service with its type code, access token, and
 * an optional secret and user id; tokens can be encrypted first. The reply's result code is always
 * read. The four failure lists are filled only when that code refines to SHARE_FAIL.
 */
package jp.quatenex.pick.android.share.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.common.model.DeviceInfo;
import jp.quatenex.pick.android.common.util.SecurityUtil;
import jp.quatenex.pick.android.share.model.ShareResponseInfo;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.share.net.ErrorMessage;
import jp.quatenex.pick.android.share.net.ServerResultCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	private static final String TAG = "JSONUtils";
	private static final LogObject LOG = new LogObject(TAG);
	
	private static final String PARAM_DEVICE_ID = "deviceId";
	private static final String PARAM_CAPTION = "caption";
	private static final String PARAM_SNS_LIST = "snsList";
	private static final String PARAM_SNS_TYPECODE = "snsTypeCode";
	private static final String PARAM_ACCESS_TOKEN = "accessToken";
	private static final String PARAM_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	private static final String PARAM_USER_ID = "userId";
	
	private static final String RESPONSE_RESULT = "result";
	private static final String RESPONSE_BLOCKED_LIST = "blockedList";
	private static final String RESPONSE_EXPIRED_LIST = "expiredList";
	private static final String RESPONSE_RATE_LIMIT_LIST = "rateLimitList";
	private static final String RESPONSE_SHARE_FAIL_LIST = "shareFailList";
	
	/**
	 * Produces {"deviceId", "caption", "snsList": [{"snsTypeCode", "accessToken", optional
	 * "accessTokenSecret", optional "userId"}, ...]}. The secret and user id are added only when
	 * not blank. On a JSONException, whatever was put into root so far is returned.
	 */
	public static String createJsonData(Context context, List<SocialService> socialServiceList, String caption, boolean encryptAccessToken) {
		JSONObject root = new JSONObject();

		try {
			root.put(PARAM_DEVICE_ID, DeviceInfo.getUUID());
			root.put(PARAM_CAPTION, caption);
			JSONArray socialServiceListArr = new JSONArray();

			Iterator<SocialService> iter = socialServiceList.iterator();
			while (iter.hasNext()) {
				SocialService socialService = iter.next();
				
				LOG.debug("request service for sharing : " + socialService.getSocialType().toString() + ", encrypt=" + encryptAccessToken);
				
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(PARAM_SNS_TYPECODE, SocialServiceConverter.convertSocialTypeToAcronym(socialService.getSocialType()));
				
				String accessToken = socialService.getAccessToken();
				if (encryptAccessToken) {
					accessToken = encrypt(accessToken);
				}
				jsonObj.put(PARAM_ACCESS_TOKEN, accessToken);
				
				String accessTokenSecret = socialService.getAccessTokenSecret();
				if (StringUtils.isNotBlank(accessTokenSecret)) {
					if (encryptAccessToken) {
						accessTokenSecret = encrypt(accessTokenSecret);
					}
					jsonObj.put(PARAM_ACCESS_TOKEN_SECRET, accessTokenSecret);				
				}
				
				if (StringUtils.isNotBlank(socialService.getUserId())) {
					jsonObj.put(PARAM_USER_ID, socialService.getUserId());
				}
				socialServiceListArr.put(jsonObj);
				
			}
			root.put(PARAM_SNS_LIST, socialServiceListArr);

			// the JSON carries access tokens, so only its size is logged
			LOG.debug("create Json: " + socialServiceListArr.length() + " services");
		} catch (JSONException e) {
			LOG.debug("JSONException:" + e.getMessage());
		}
		
		return root.toString();
	}
	
	/**
	 * result stays -1 when the text is not valid JSON or lacks an int "result". If a failure list
	 * key is missing, jObject.get throws and the catch keeps the result already read. Lists set
	 * before that point remain set. For example, a SHARE_FAIL reply without "blockedList" returns
	 * its result with no lists set.
	 */
	public static ShareResponseInfo parseJsonData(String json) {
		ShareResponseInfo sInfo = new ShareResponseInfo();

		int result = -1;
		try {
			JSONObject jObject = new JSONObject(json);
			result = jObject.getInt(RESPONSE_RESULT);
			sInfo.setResult(result);
			
			// Failure lists are read only for ServerResultCode.SHARE_FAIL; any other result leaves
			// them unset.
			if (ErrorMessage.getRefinedErrorCode(result) == ServerResultCode.SHARE_FAIL) {
				sInfo.setBlockedList(getBlockedList(jObject));
				sInfo.setExpiredList(getExpiredList(jObject));
				sInfo.setRatelimitList(getRatelimitList(jObject));
				sInfo.setShareFailList(getShareFailList(jObject));
			}
			
			LOG.debug("parseJsonData result :" + result);
		} catch (JSONException e) {
			LOG.error("JSONException :" + e.getMessage());
			sInfo.setResult(result);
		}
		
		return sInfo;
	}

	/**
	 * A key whose value is not an array, such as JSON null, gives an empty list. add(i, ...)
	 * appends in order, since i always equals the list's current size.
	 */
	private static ArrayList<String> getBlockedList(JSONObject jObject) throws JSONException {
		ArrayList<String> blockedList = new ArrayList<String>();

		if (jObject.get(RESPONSE_BLOCKED_LIST) instanceof JSONArray) {
			JSONArray blockedArr = jObject.getJSONArray(RESPONSE_BLOCKED_LIST);
			if (blockedArr != null) {
				for (int i = 0; i < blockedArr.length(); i++) {
					blockedList.add(i, blockedArr.getString(i));
				}
			}
		}
		
		return blockedList;
	}
	
	/**
	 * Same rules as getBlockedList, applied to "expiredList".
	 */
	private static ArrayList<String> getExpiredList(JSONObject jObject) throws JSONException {
		ArrayList<String> expiredList = new ArrayList<String>();
		
		if (jObject.get(RESPONSE_EXPIRED_LIST) instanceof JSONArray) {
			JSONArray expiredArr = jObject.getJSONArray(RESPONSE_EXPIRED_LIST);
			if (expiredArr != null) {
				for (int i = 0; i < expiredArr.length(); i++) {
					expiredList.add(i, expiredArr.getString(i));
				}
			}
		}
		
		return expiredList;
	}

	/**
	 * Same rules as getBlockedList, applied to "rateLimitList".
	 */
	private static ArrayList<String> getRatelimitList(JSONObject jObject) throws JSONException {
		ArrayList<String> rateLimitList = new ArrayList<String>();
		
		if (jObject.get(RESPONSE_RATE_LIMIT_LIST) instanceof JSONArray) {
			JSONArray rateLimitArr = jObject.getJSONArray(RESPONSE_RATE_LIMIT_LIST);
			if (rateLimitArr != null) {
				for (int i = 0; i < rateLimitArr.length(); i++) {
					rateLimitList.add(i, rateLimitArr.getString(i));
				}
			}
		}
		
		return rateLimitList;
	}

	/**
	 * Same rules as getBlockedList, applied to "shareFailList".
	 */
	private static ArrayList<String> getShareFailList(JSONObject jObject) throws JSONException {
		ArrayList<String> shareFailList = new ArrayList<String>();
		
		if (jObject.get(RESPONSE_SHARE_FAIL_LIST) instanceof JSONArray) {
			JSONArray shareFaildArr = jObject.getJSONArray(RESPONSE_SHARE_FAIL_LIST);
			if (shareFaildArr != null) {
				for (int i = 0; i < shareFaildArr.length(); i++) {
					shareFailList.add(i, shareFaildArr.getString(i));
				}
			}
		}
		
		return shareFailList;
	}

	/**
	 * Blank or null input is returned unchanged. A 100-character token is encrypted whole. A
	 * 150-character token becomes the encryption of characters 0 to 99 followed by the last 50
	 * characters as they are.
	 */
	private static String encrypt(String str) {
		if (StringUtils.isBlank(str)) {
			return str;
		}
		
		// only the first 100 characters are encrypted, the rest is appended as is
		if (str.length() <= 100) {
			str = SecurityUtil.encrypt(str);
		} else {
			str = SecurityUtil.encrypt(str.substring(0, 100)) + str.substring(100);
		}
		
		return str;
	}
}
