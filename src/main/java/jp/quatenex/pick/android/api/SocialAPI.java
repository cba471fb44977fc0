/*
 * Fetches a device's social link status and its SNS friend lists from the server with GET
 * requests. Each method builds a fresh GetApi, sets a path, runs it with a Gson TypeToken and
 * returns the response's result. Both friend-list calls build their query string through
 * buildParam and pass the status and post type adapters through builder options; getStatus passes
 * none. The static adapter list and tokens are built once in the static block and shared by every
 * call.
 */
package jp.quatenex.pick.android.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.PageableListContainer;
import jp.quatenex.pick.android.model.container.SocialFriendContainer;
import jp.quatenex.pick.android.model.container.SocialPageableListContainer;
import jp.quatenex.pick.android.model.domain.social.SocialFriend;
import jp.quatenex.pick.android.model.domain.social.SocialStatus;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * SNS 친구목록 제공 
 */
public class SocialAPI {

	/**
	 * Sent as listSize by buildParam on both friend-list requests; nothing on the client caps the
	 * returned list to this size.
	 */
	public static final int DEFAULT_INVITE_FRIEND_LIST_SIZE = 100;
	
	/**
	 * Shared mutable list handed to the Gson builder options of both friend-list calls, so adding
	 * an adapter here changes how both responses are parsed.
	 */
	protected static final List<BaseTypeAdapter<?>> typeAdapterList;
	
	/**
	 * Each token is an anonymous subclass so Gson keeps the full generic type, ServerResponse
	 * wrapping the payload, at runtime.
	 */
	protected final static TypeToken<ServerResponse<SocialStatus>> socialStatusTypeToken;
	
	protected final static TypeToken<ServerResponse<SocialFriendContainer>> socialFriendContainerTypeToken;

	protected final static TypeToken<ServerResponse<SocialPageableListContainer>> socialPageableListContainerTypeToken;
	
	static {
		typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();
		typeAdapterList.add(new StatusType.StatusTypeAdapter());
		typeAdapterList.add(new PostType.PostTypeAdapter());
		
		socialStatusTypeToken = new TypeToken<ServerResponse<SocialStatus>>() {};
		socialFriendContainerTypeToken = new TypeToken<ServerResponse<SocialFriendContainer>>() {};
		socialPageableListContainerTypeToken = new TypeToken<ServerResponse<SocialPageableListContainer>>() {};
	}
	
	public SocialStatus getStatus(final String deviceId) {
		// handling protocol
		final GetApi<ServerResponse<SocialStatus>> snsListApi = GetApi.newInstance();
		// Locale.US keeps the formatting independent of the device locale; deviceId is inserted as
		// is, so a null id becomes the text "null" in the path.
		snsListApi.setPath(String.format(Locale.US, "/social/status/%s", deviceId));
		
		// execute
		final ServerResponse<SocialStatus> response = snsListApi.execute(null, socialStatusTypeToken);
		
		return response.result;
	}

	public PageableListContainer<SocialFriend> getFriendsList(SnsType snsTypeCode, String accessToken, String accessTokenSecret) {
		String param = buildParam(snsTypeCode, accessToken, accessTokenSecret, null);
		
		// handling protocol
		final GetApi<ServerResponse<SocialFriendContainer>> getApi = GetApi.newInstance();
		getApi.setPath("/social/friends" + param);
		getApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		
		// execute
		ServerResponse<SocialFriendContainer> response = getApi.execute(null, socialFriendContainerTypeToken);
		
		final PageableListContainer<SocialFriend> result;
		// A null snsTypeCode never reaches this switch, because buildParam already dereferences
		// snsTypeCode.code and fails first.
		switch (snsTypeCode) {
		// 페이스북은 초대 타입을 제외한 친구 목록을 사용한다.
		case FACEBOOK:
			result = response.result.getFriendListWithoutInviteType();
			break;
		default:
			result = response.result.getFriendList();
			break;
		}
		
		return result;
	}

	public SocialPageableListContainer getFriendsSnsList(SnsType snsTypeCode, String accessToken, String accessTokenSecret, int page) {
		// The page is turned into text here, so buildParam adds it to this request; page 3 adds
		// "&page=3".
		String param = buildParam(snsTypeCode, accessToken, accessTokenSecret, String.valueOf(page));
		
		// handling protocol
		final GetApi<ServerResponse<SocialPageableListContainer>> getApi = GetApi.newInstance();
		getApi.setPath("/social/friends/sns" + param);
		getApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		
		// execute
		final ServerResponse<SocialPageableListContainer> response = getApi.execute(null, socialPageableListContainerTypeToken);
		
		return response.result;
	}

	/**
	 * Example: a type whose code is c, token "abc", an empty secret and page "2" give
	 * "?snsTypeCode=c&accessToken=abc&page=2&listSize=100". Values that StringUtils.isEmpty
	 * reports as empty are left out, snsTypeCode must be non-null and listSize always comes last.
	 */
	private String buildParam(SnsType snsTypeCode, String accessToken, String accessTokenSecret, String page) {
		StringBuilder sb = new StringBuilder();

		sb.append("?snsTypeCode=").append(snsTypeCode.code);
		if (!StringUtils.isEmpty(accessToken)) {
			sb.append("&accessToken=").append(accessToken);
		}
		if (!StringUtils.isEmpty(accessTokenSecret)) {
			sb.append("&accessTokenSecret=").append(accessTokenSecret);
		}
		if (!StringUtils.isEmpty(page)) {
			sb.append("&page=").append(page);
		}
		sb.append("&listSize=").append(String.valueOf(DEFAULT_INVITE_FRIEND_LIST_SIZE));
		
		return sb.toString();
	}
}
