/*
 * Wraps the tag, tag-home and country endpoints. Most methods build a fresh GetApi, set a path and
 * an anonymous GetRequestParam whose query string captures the method's arguments, run it with one
 * of the static Gson TypeTokens and return the response's result. The isCountryTag flag is fixed
 * at construction and switches two calls between tag and country paths. An optional ETag map set
 * through useEtag is passed on by the home, search and popular-country calls, so useEtag must be
 * called before them to take effect.
 */
package jp.quatenex.pick.android.api;

import java.util.HashMap;

import android.net.Uri;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.TagSuggestContainer;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagHeader;
import jp.quatenex.pick.android.model.domain.tag.TagHome;
import jp.quatenex.pick.android.model.domain.tag.TagRanker;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

public class TagAPI {
	
	/**
	 * Built once and shared by every instance; the anonymous subclass lets Gson read the nested
	 * generic type at runtime.
	 */
	protected final static TypeToken<ServerResponse<TagHeader>> tagHeaderTypeToken = 
		new TypeToken<ServerResponse<TagHeader>>() {};
	
	protected final static TypeToken<ServerResponse<ListContainer<TagRanker>>> tagRankerListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<TagRanker>>>() {};
	
	protected final static TypeToken<ServerResponse<ListContainer<Tag>>> tagListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<Tag>>>() {};
	
	protected final static TypeToken<ServerResponse<TagSuggestContainer>> suggestTagContainerTypeToken = 
		new TypeToken<ServerResponse<TagSuggestContainer>>() {};

	protected final static TypeToken<ServerResponse<ListContainer<TagHome>>> tagHomeListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<TagHome>>>() {};
	
	protected final static TypeToken<ServerResponse<ListContainer<TagCountry>>> tagCountryListContainerTypeToken = 
		new TypeToken<ServerResponse<ListContainer<TagCountry>>>() {};

	/**
	 * Null until useEtag is called; only the reference is stored, so later changes the caller
	 * makes to the map are seen by the next requests.
	 */
	private HashMap<String,String> etagMap;
	
	/**
	 * Read only by getTagGnbCount and getTagRanking, where it picks a "/country/" path instead of
	 * the tag path; the other methods ignore it.
	 */
	protected final boolean isCountryTag;
	
	public TagAPI() {
		isCountryTag = false;
	}
	public TagAPI(boolean bcountry)
	{
		isCountryTag = bcountry;
	}

	public void useEtag(HashMap<String,String> map)
	{
		etagMap = map;
	}

	public TagHeader getTagGnbCount(final int tagId) {
		final GetApi<ServerResponse<TagHeader>> getApi = GetApi.newInstance();
		// Country mode uses "/country/gnb"; otherwise the path is "/tag/gnb", with the singular
		// "tag".
		if (true == isCountryTag)
			getApi.setPath("/country/gnb");
		else
			getApi.setPath("/tag/gnb");
		
		// set param
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				return "?tagId=" + tagId;
			}
		};
		
		// execute
		final ServerResponse<TagHeader> response = getApi.execute(params, tagHeaderTypeToken);
		
		return response.result;
	}
	
	public ListContainer<TagRanker> getTagRanking(final int tagId, final long compareId) {
		final GetApi<ServerResponse<ListContainer<TagRanker>>> getApi = GetApi.newInstance();
		// A tagId of 0 sends profiling with no description, while tagId 7 sends the description
		// "7".
		final String description = (tagId == 0) ? null : String.valueOf(tagId);
		getApi.setProfiling(true, description);
		if (true == isCountryTag)
			getApi.setPath("/country/ranking");
		else
			getApi.setPath("/tags/ranking");
		
		GetRequestParam param = new GetRequestParam() {
			public String getQueryString() {
				// withMyRanking is always requested; tagId 5 and compareId 0 give
				// "?tagId=5&compareId=0&withMyRanking=true".
				return "?tagId=" + tagId + "&compareId=" + compareId + "&withMyRanking=true";
			}
		};
		
		final ServerResponse<ListContainer<TagRanker>> response = getApi.execute(param, tagRankerListContainerTypeToken);
		
		return response.result;
	}
	
	public ListContainer<Tag> getFrequentlyUsedTags() {
		final GetApi<ServerResponse<ListContainer<Tag>>> getApi = GetApi.newInstance();
		getApi.setPath("/tags/frequentlyused");
		
		final ServerResponse<ListContainer<Tag>> response = getApi.execute(null, tagListContainerTypeToken);
		
		return response.result;
	}
	
	public ListContainer<Tag> getRecommendTags() {
		final GetApi<ServerResponse<ListContainer<Tag>>> getApi = GetApi.newInstance();
		getApi.setPath("/tags/recommended");
		
		final ServerResponse<ListContainer<Tag>> response = getApi.execute(null, tagListContainerTypeToken);
		
		return response.result;
	}

	public TagSuggestContainer getSuggestTags(final String srchWord) {
		final GetApi<ServerResponse<TagSuggestContainer>> getApi = GetApi.newInstance();
		getApi.setPath("/tags/suggestion");
		
		GetRequestParam param = new GetRequestParam() {
			public String getQueryString() {
				// srchWord comes URL encoded from the caller; a null word is sent as the text "null".
				return "?srchWord=" + srchWord;
			}
		};
		
		ServerResponse<TagSuggestContainer> response = getApi.execute(param, suggestTagContainerTypeToken);
		
		return response.result;
	}

	public boolean getTagVaildate(final String tagName) {
		final GetApi<ServerResponse<Boolean>> getApi = GetApi.newInstance();
		getApi.setPath("/tag/validate");
		
		GetRequestParam param = new GetRequestParam() {
			public String getQueryString() {
				// tagName comes URL encoded from the caller.
				return "?tag=" + tagName;
			}
		};
		
		ServerResponse<Boolean> response = getApi.execute(param, GSONHandler.BOOLEAN);
		
		// The Boolean result is unboxed on return, which throws NullPointerException if the
		// response carries no result.
		return response.result;
	}
	
	public ListContainer<TagHome> getTagHome(final long lastId, final int listSize)
	{
		final GetApi<ServerResponse<ListContainer<TagHome>>> getApi = GetApi.newInstance();
		getApi.setProfiling(true, null);
		// Passes the map given to useEtag, which is null if useEtag was never called.
		getApi.useEtag(etagMap);
		getApi.setPath("/tags/home");
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// lastId is the paging key; lastId 0 and listSize 20 give
				// "?nextSequenceId=0&listSize=20".
				return "?nextSequenceId=" + lastId + "&listSize=" + listSize;
			}
		};
		
		ServerResponse<ListContainer<TagHome>> response = getApi.execute(params, tagHomeListContainerTypeToken);
		
		return response.result;
	}

	public ListContainer<TagHome> getTagHomeSearch(final String srchWord, final long lastId, final int listSize)
	{
		final GetApi<ServerResponse<ListContainer<TagHome>>> getApi = GetApi.newInstance();
		// Shares the ETag map with getTagHome but, unlike it, turns on no profiling.
		getApi.useEtag(etagMap);
		getApi.setPath("/tags/search");
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// srchWord is URL encoded here, like the user search in UserProfileAPI.
				return "?srchWord=" + Uri.encode(srchWord) + "&nextSequenceId=" + lastId + "&listSize=" + listSize;
			}
		};
		
		ServerResponse<ListContainer<TagHome>> response = getApi.execute(params, tagHomeListContainerTypeToken);
		
		return response.result;
	}
	
	public ListContainer<TagCountry> getPopularCountry(final int listSize)
	{
		final GetApi<ServerResponse<ListContainer<TagCountry>>> getApi = GetApi.newInstance();
		// Profiling with no description, as in getTagHome.
		getApi.setProfiling(true, null);
		getApi.useEtag(etagMap);
		getApi.setPath("/country/popular");
		GetRequestParam params = new GetRequestParam() {
			public String getQueryString() {
				// The country list takes only a size; listSize 10 gives "?listSize=10".
				return "?listSize=" + listSize;			}
		};
		
		ServerResponse<ListContainer<TagCountry>> response = getApi.execute(params, tagCountryListContainerTypeToken);
		
		return response.result;		
	}
}
