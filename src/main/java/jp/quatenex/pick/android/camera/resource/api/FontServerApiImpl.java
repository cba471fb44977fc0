/*
 * Fetches the font overview JSON through a caching JSON client and keeps the parsed fonts for
 * later reads. load wraps the caller's listener in a FontLoadListener and passes it to the client
 * with the built URL. When the JSON is ready, the inner listener parses it, stores the fonts in
 * list and only then signals onDataLoaded. An empty font array is thrown as
 * InvalidResponseException instead of being stored.
 */
package jp.quatenex.pick.android.camera.resource.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontListContainer;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;

public class FontServerApiImpl implements FontServerApi {
	static final LogObject LOG = new LogObject("njapp");
	HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
	String fontUrl = "/font/v2/overview";
	/**
	 * Public, and replaced as a whole on each successful parse; it starts empty, so getList
	 * returns an empty list before the first load completes.
	 */
	public List<Font> list = new ArrayList<Font>();
	boolean loadedFromLocalResource = false;

	/**
	 * Joins the current server's base with the path, then applies the suffix: base plus
	 * /font/v2/overview, followed by whatever SuffixedUrlBuilder appends.
	 */
	String getUrl() {
		StringBuilder urlBuilder = new StringBuilder(128);
		urlBuilder.append(ServerTypeHelper.getserverType().getServer()).append(fontUrl);
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(urlBuilder.toString());
	}

	/**
	 * A new Gson is built for each parse; its date format expects a timestamp such as
	 * yyyy-MM-ddTHH:mm:ss followed by a numeric zone offset.
	 */
	static Gson buildGsonBuilder() {
		return new GsonBuilder()
			.registerTypeAdapter(BasicPreference.LocaleType.class, new TypeEnumAdapter())
		    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		    .create();
	}
	
	@Override
	public void load(OnLoadListener listener) {
		// Fails fast on a null listener, since both callbacks below call it unconditionally.
		AssertException.assertNotNull(listener);
		HandyJsonClientWithCache.OnLoadJsonListener onLoadJsonListener = new FontLoadListener(listener);
		handyJsonClientWithCache.load(getUrl(), onLoadJsonListener);
	}
	
	class FontLoadListener implements HandyJsonClientWithCache.OnLoadJsonListener {
		private final OnLoadListener listener;
		
		FontLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}
		
		public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
			HandyProfiler profiler = new HandyProfiler(LOG);
			Gson gson = buildGsonBuilder();
			Type type = new TypeToken<ResultContainer<FontListContainer>>() {}.getType();
	        ResultContainer<FontListContainer> resultContainer = gson.fromJson(jsonWithEtag.reader, type);
			profiler.tockWithDebug(("FontServerDaoImpl.onReadyToParse"));
			// Checked before the assignment so that an empty response never overwrites a list
			// loaded earlier.
			if (resultContainer.result.fonts.isEmpty()) {
				String errorMsg = "server data empty";
				throw new InvalidResponseException(errorMsg);
			}
			list = resultContainer.result.fonts;
			// Called after list is set, so the listener can read getList immediately.
			listener.onDataLoaded();
			
			
		}

		public void onException(Exception e) {
			listener.onException(e);
		}		
	}
	
	@Override
	public List<Font> getList() {
		return list;
	}
	
	/**
	 * Lets Gson turn the API's locale string into a LocaleType through getLocaleTypeFromApi rather
	 * than by enum constant name.
	 */
	public static class TypeEnumAdapter implements JsonDeserializer<BasicPreference.LocaleType> {
		@Override
		public BasicPreference.LocaleType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			return BasicPreference.LocaleType.getLocaleTypeFromApi(json.getAsString());
		}
	}		
}
