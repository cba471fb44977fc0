/*
 * Calls the user and profile endpoints: recommended users, users who gave points, follower and
 * followee lists, two user searches, profile lookup by hash or by name, profile editing and
 * profile image deletion. Each method builds a fresh GetApi, JsonApi or DeleteApi, sets its path
 * and query string, runs it with a shared Gson TypeToken and returns the response's result. The
 * profile calls also pass builder options carrying the static gender, blood and status type
 * adapters; the list and search calls pass none.
 */
package jp.quatenex.pick.android.api;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileEdit;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.BloodType;
import jp.quatenex.pick.android.model.type.GenderType;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

public class UserProfileAPI {
	/** Non-Country code (1000) */
	public final static int CODE_NON_COUNTRY = 1000;
	/** 거주지정보 미등록경우 */
	public final static int CODE_NON_RESIDENCE = 0;
	/** japan country code (1062) */
	public final static int CODE_JAPAN_COUNTRY = 1062;
	/** COUNTRY 값이 없을 경우 */
	public final static String STRING_NON_COUNTRY = "Country";
	
	/** server에서 온 포멧을 치환하기 위한 type adapter */
	protected static final List<BaseTypeAdapter<?>> typeAdapterList;
	
	static {
		// Filled once when the class loads and shared by every profile request, so a change to it
		// reaches all of them.
		typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();
		typeAdapterList.add(new GenderType.GenderTypeAdapter());
		typeAdapterList.add(new BloodType.BloodTypeAdapter());
		typeAdapterList.add(new StatusType.StatusTypeAdapter());
	}
	
	/**
	 * Tokens are anonymous subclasses so Gson keeps the generic ServerResponse and ListContainer
	 * types at runtime.
	 */
	protected final static TypeToken<ServerResponse<ListContainer<UserRecommend>>> userRecommendListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<UserRecommend>>>() {};
		
	protected final static TypeToken<ServerResponse<ListContainer<GraphUser>>> graphUserListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<GraphUser>>>() {};
	
	protected final static TypeToken<ServerResponse<ListContainer<BaseUser>>> baseUserListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<BaseUser>>>() {};
	
	protected final static TypeToken<ServerResponse<UserProfile>> userProfileTypeToken = 
		new TypeToken<ServerResponse<UserProfile>>() {};
	
	/** 
	 * 추천 유저 리스트 얻어오기 
	 * 
	 * [Format]
	 *  - Resource Uri : /recommendWithRecentPost
	 *  - Http Method : Get
	 *  
	 * [In Parameter]
	 *  - listSize : 페이지 싸이즈
	 *  - score : 점수
	 *  - compareUserHash : 시퀀스 아이디
	 *  
	 * [Out Parameter]
	 *  - ListContainer<UserRecommend> : 추천 유저 리스트
	 */
	public ListContainer<UserRecommend> getRecommendUserList(final long score, final String compareUserHash, final int listSize) {
		final GetApi<ServerResponse<ListContainer<UserRecommend>>> getApi = GetApi.newInstance();
		getApi.setPath("/recommendWithRecentPost");
		
		GetRequestParam parmas = new GetRequestParam() {
			public String getQueryString() {
				final StringBuilder builder = new StringBuilder();
				builder.append("?listSize=").append(listSize);
				builder.append("&score=").append(score);
				// compareUserHash is left out when null or empty, so a first page sends only
				// listSize and score; listSize 20, score 0 and no hash give
				// "?listSize=20&score=0".
				if (!TextUtils.isEmpty(compareUserHash)) {
					builder.append("&compareUserHash=").append(compareUserHash);
				}
				return builder.toString();
			}
		};
		
		final ServerResponse<ListContainer<UserRecommend>> response = getApi.execute(parmas, userRecommendListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 포인트를 준 유저 목록 얻어오기
	 * 
	 * [Format]
	 *  - Resource Uri : /user/pointed
	 *  - Http Method : Get
	 *  
	 * [Out Parameter]
	 *  - extract <GraphUser>
	 */
	public ListContainer<GraphUser> getPointed() {
		final GetApi<ServerResponse<ListContainer<GraphUser>>> getApi = GetApi.newInstance();
		getApi.setPath("/user/pointed");
		
		final ServerResponse<ListContainer<GraphUser>> response = getApi.execute(null, graphUserListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 프로필 팔로워 유저 정보 얻어오기 
	 */
	public ListContainer<GraphUser> getFollowerList(final String userHash, final Map<String, String> paramMap, final int listSize) {
		final GetApi<ServerResponse<ListContainer<GraphUser>>> getApi = GetApi.newInstance();
		// userHash goes straight into the path, so a null hash yields "/followers/null".
		getApi.setPath("/followers/" + userHash);
		
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				final StringBuilder builder = new StringBuilder();
				builder.append("?listSize=");
				// A "listSize" key in paramMap wins over the listSize argument and is removed from
				// the caller's map, so the loop below does not repeat it and a later call with the
				// same map uses the argument. paramMap must be non-null. Example:
				// {"listSize":"30","cursor":"9"} gives "?listSize=30&cursor=9".
				if (paramMap.containsKey("listSize")) {
					builder.append(paramMap.get("listSize"));
					paramMap.remove("listSize");
				} else {
					builder.append(listSize);
				}
				
				// Every remaining entry is appended as is, in the map's iteration order.
				for (String key : paramMap.keySet()) {
					builder.append("&").append(key).append("=").append(paramMap.get(key));
				}
				
				return builder.toString();
			}
		};
		
		ServerResponse<ListContainer<GraphUser>> response = getApi.execute(params, graphUserListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 프로필 팔로위 유저 정보 얻어오기 
	 */
	public ListContainer<GraphUser> getFolloweeList(final String userHash, final Map<String, String> paramMap, final int listSize) {
		final GetApi<ServerResponse<ListContainer<GraphUser>>> getApi = GetApi.newInstance();
		getApi.setPath("/followees/" + userHash);
		
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				final StringBuilder builder = new StringBuilder();
				// Same listSize rule as getFollowerList, including removing the key from the
				// caller's map.
				builder.append("?listSize=");
				if (paramMap.containsKey("listSize")) {
					builder.append(paramMap.get("listSize"));
					paramMap.remove("listSize");
				} else {
					builder.append(listSize);
				}
				
				for (String key : paramMap.keySet()) {
					builder.append("&").append(key).append("=").append(paramMap.get(key));
				}
				return builder.toString();
			}
		};
		
		final ServerResponse<ListContainer<GraphUser>> response = getApi.execute(params, graphUserListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 
	 * Pick 사용자 검색
	 * 
	 * [Format]
	 *  - Resource Uri : /user/search
	 *  - Http Method : GET
	 *  
	 * [In Parameter]
	 *  - listSize : 리스트 사이즈
	 *  - query : 검색할 유저이름
	 *  - compareUserNick : pagination key
	 *  
	 * [Out Parameter]
	 *  - extract<BaseUser>
	 */
	public ListContainer<BaseUser> getPickUserSearchList(final String userNick, final String compareUserNick, final int listSize) {
		final GetApi<ServerResponse<ListContainer<BaseUser>>> getApi = GetApi.newInstance();
		getApi.setPath("/user/search");
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// userNick comes URL encoded from the caller, and a null nick is sent as "null".
				String query = "?listSize=" + listSize + "&query=" + userNick;
				// compareUserNick is added only when non-empty; listSize 20, nick "abc" and no
				// compare nick give "?listSize=20&query=abc".
				if (!TextUtils.isEmpty(compareUserNick)) {
					query += ("&compareUserNick=" + compareUserNick);
				}
				return query;
			}
		};
		
		final ServerResponse<ListContainer<BaseUser>> response = getApi.execute(params, baseUserListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 
	 * Pick 사용자 검색
	 * 
	 * [Format]
	 *  - Resource Uri : /user/normalizedSearch
	 *  - Http Method : GET
	 *  
	 * [In Parameter]
	 *  - listSize : 리스트 사이즈
	 *  - query : 검색할 유저이름 (URL 인코딩)
	 *  - compareSequenceId : pagination key
	 *  
	 * [Out Parameter]
	 *  - extract<GraphUser>
	 */
	public ListContainer<GraphUser> getNormalizedSearchList(final String userNick, final int compareSequenceId, final int listSize) {
		final GetApi<ServerResponse<ListContainer<GraphUser>>> getApi = GetApi.newInstance();
		getApi.setPath("/user/normalizedSearch");
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				StringBuilder builder = new StringBuilder();
				builder.append("?listSize=").append(listSize);
				
				// The one-argument URLEncoder.encode uses the platform default charset and throws
				// NullPointerException for a null userNick, so the nick must be set.
				String encodedUserNick = URLEncoder.encode(userNick);
				builder.append("&query=").append(encodedUserNick);
				builder.append("&compareSequenceId=").append(compareSequenceId);
				
				return builder.toString();
			}
		};
		
		final ServerResponse<ListContainer<GraphUser>> response = getApi.execute(params, graphUserListContainerTypeToken);
		
		return response.result;
	}
	
	/**
	 * 프로필 정보 얻어오기 
	 */
	public UserProfile getUserProfileInformation(final String userHash) {
		// Defaults ask for details but no cover image, and the next overload adds no news
		// confirmation.
		return getUserProfileInformation(userHash, true, false);
	}
	
	/**
	 * 프로필 정보 얻어오기 
	 */
	public UserProfile getUserProfileInformation(final String userHash, final boolean detail, final boolean coverImage) {
		return getUserProfileInformation(userHash, detail, coverImage, false);
	}
	
	/**
	 * 프로필 정보 얻어오기
	 */
	public UserProfile getUserProfileInformation(final String userHash, final boolean detail, final boolean coverImage, final boolean confirmNews) {
		final GetApi<ServerResponse<UserProfile>> getApi = GetApi.newInstance();
		// A non-empty hash that isn't the logged-in user's selects "/user/profile/<hash>"; the
		// logged-in user's own hash or an empty one selects "/user/profile" with no hash.
		if (!LoginFacade.isLoginedUser(userHash) && true != StringUtils.isEmpty(userHash)) {
			getApi.setPath("/user/profile/" + userHash);
		} else {
			getApi.setPath("/user/profile");
		}
		getApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
			
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// The flags are sent as "true" or "false" and fakeCountry is always true; detail
				// true and the others false give
				// "?detailFlag=true&fakeCountry=true&userCoverFlag=false&confirmNewsFlag=false".
				return "?detailFlag=" + detail + "&fakeCountry=true&userCoverFlag=" + coverImage + "&confirmNewsFlag=" + confirmNews;
			}
		};
		
		ServerResponse<UserProfile> response = getApi.execute(params, userProfileTypeToken);
		
		return response.result;
	}
	
	/**
	 * 프로필 정보 얻어오기
	 */
	public UserProfile getUserProfileInformationByName(final String userNick) {
		return getUserProfileInformationByName(userNick, true);
	}
	
	/**
	 * 프로필 정보 얻어오기
	 */
	public UserProfile getUserProfileInformationByName(final String userNick, final boolean detail) {
		UserProfile response = null;
		// A blank name returns null without any request, so callers must handle a null profile.
		if(StringUtils.isBlank(userNick)) {
			return response;
		}
		
		String encodedUserNick = URLEncoder.encode(userNick);
		final GetApi<ServerResponse<UserProfile>> getApi = GetApi.newInstance();
		// The nick is encoded with the platform default charset and placed in the path, which
		// thereby already opens the query string.
		getApi.setPath("/user/profileByName?userName=" + encodedUserNick);
		getApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// Continues with "&" because the path above already holds "?userName="; detail
				// true adds "&detailFlag=true&fakeCountry=true".
				return "&detailFlag=" + detail + "&fakeCountry=true";
			}
		};
		
		ServerResponse<UserProfile> serverResponse = getApi.execute(params, userProfileTypeToken);
		response = serverResponse.result;
		
		return response;
	}

	/**
	 * 프로필 수정정보 업로드  
	 */
	public UserProfile modifyUserProfile(UserProfile userProfile) {
		// The profile is wrapped in UserProfileEdit and serialized once, using the same adapters
		// that read the reply, before the request is built; the param object below only hands back
		// that string, and its isPostMethod answers false.
		UserProfileEdit userProfileEdit = new UserProfileEdit(userProfile);
		final String json = GSONHandler.valueOf(userProfileEdit, new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		
		// handling protocol
		final JsonApi<ServerResponse<UserProfile>> jsonApi = JsonApi.newInstance();
		// fakeCountry is fixed in the path here because this JSON request carries no query-string
		// parameter.
		jsonApi.setPath("/user/profile?fakeCountry=true");
		jsonApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		
		// execute
		JsonRequestParam params = new JsonRequestParam() {
			
			public boolean isPostMethod() {
				return false;
			}
			
			public String getJsonString() {
				return json;
			}
		};
		
		ServerResponse<UserProfile> response = jsonApi.execute(params, userProfileTypeToken);
		
		return response.result;
	}
	
	public UserProfile deleteUserProfileImage(String userHash) {
		// handle protocol
		final DeleteApi<ServerResponse<UserProfile>> api = DeleteApi.newInstance();
		// userHash is placed in the path as is, and the reply is decoded as a UserProfile with the
		// shared adapters.
		api.setPath("/user/profileImage/" + userHash);
		
		api.setBuilderOptions(new GSONHandler.BuilderOptions() {
			public FieldNamingStrategy getFieldNamingStrategy() {
				return null;
			}
			
			public List<BaseTypeAdapter<?>> getTypeAdapterList() {
				return typeAdapterList;
			}
		});
		
		// execute
		ServerResponse<UserProfile> response = api.execute(null, userProfileTypeToken);
		
		return response.result;
	}
}
