/*
 * Wraps the server's favorite endpoints: adding or removing a country, tag or user favorite, and
 * fetching each kind of favorite list. Add and remove serialize a Favorite (type code plus id) to
 * JSON and send it through JsonApi. The list reads go through GetApi with the caller's ETag map.
 * Every method returns the result field of the parsed ServerResponse. The static type tokens let
 * Gson rebuild the nested generic response types.
 */
package jp.quatenex.pick.android.api;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.favorite.Favorite;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagHome;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

public class FavoriteAPI {

    /**
     * The anonymous subclass keeps the full generic type ServerResponse<ListContainer<TagHome>> at
     * runtime, which erasure would otherwise drop before Gson could use it; the two tokens below
     * work the same way for TagCountry and GraphUser.
     */
    protected static final TypeToken<ServerResponse<ListContainer<TagHome>>> tagHomeListContainer = new TypeToken<ServerResponse<ListContainer<TagHome>>>() {
    };
    protected static final TypeToken<ServerResponse<ListContainer<TagCountry>>> tagCountryListContainer = new TypeToken<ServerResponse<ListContainer<TagCountry>>>() {
    };
    protected static final TypeToken<ServerResponse<ListContainer<GraphUser>>> graphUserListContainer = new TypeToken<ServerResponse<ListContainer<GraphUser>>>() {
    };

    /**
     * Read from ListViewHelper once per instance; getUserFavorites uses it only as the listSize
     * fallback.
     */
    protected final int DEFAULT_LIST_COUNT = ListViewHelper.getListItemSize();

    /**
     * Each constant carries the code written into the Favorite body, e.g. USER sends "U" and
     * COUNTRY sends "C".
     */
    public static enum FavoriteType {
        COUNTRY("C"), TAG("T"), USER("U");

        String typeCode;

        FavoriteType(String code) {
            typeCode = code;
        }

        public String getTypeCode() {
            return typeCode;
        }
    }

    /**
     * Builds the Favorite from the type code and id, serializes it before the request so
     * getJsonString returns a fixed string, and sends it to /favorite/add. The Boolean result is
     * auto-unboxed into boolean, so a null result throws NullPointerException.
     */
    public boolean addFavorite(FavoriteType type, String id) {
        final Favorite favorite = new Favorite(type.getTypeCode(), id);

        final String json = GSONHandler.valueOf(favorite);

        JsonApi<ServerResponse<Boolean>> jsonPostApi = JsonApi.newInstance();
        jsonPostApi.setPath("/favorite/add");

        JsonRequestParam param = new JsonRequestParam() {

            @Override
            public boolean isPostMethod() {
                // true makes JsonApi send this body as a POST.
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        ServerResponse<Boolean> response = jsonPostApi.execute(param, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * Sends the same Favorite body as addFavorite, but to /favorite/remove and with isPostMethod
     * returning false, so JsonApi decides the HTTP method from that flag.
     */
    public boolean removeFavorite(FavoriteType type, String id) {
        final Favorite favorite = new Favorite(type.getTypeCode(), id);
        final String json = GSONHandler.valueOf(favorite);

        JsonApi<ServerResponse<Boolean>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/favorite/remove");

        JsonRequestParam params = new JsonRequestParam() {

            @Override
            public boolean isPostMethod() {
                return false;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        ServerResponse<Boolean> result = jsonApi.execute(params, GSONHandler.BOOLEAN);
        return result.result;
    }

    /**
     * The eTag map goes to useEtag before the path is set; the request carries no parameter
     * object, so no query string is built.
     */
    public ListContainer<TagHome> getTagFavorites(HashMap<String, String> eTag) {
        GetApi<ServerResponse<ListContainer<TagHome>>> getApi = GetApi.newInstance();
        getApi.useEtag(eTag);
        getApi.setPath("/favorite/tag");
        ServerResponse<ListContainer<TagHome>> response = getApi.execute(null, tagHomeListContainer);
        return response.result;
    }

    public ListContainer<TagCountry> getTagCountryFavorites(HashMap<String, String> eTag) {
        GetApi<ServerResponse<ListContainer<TagCountry>>> getApi = GetApi.newInstance();
        getApi.useEtag(eTag);
        getApi.setPath("/favorite/country");
        ServerResponse<ListContainer<TagCountry>> response = getApi.execute(null, tagCountryListContainer);
        return response.result;
    }

    /**
     * The only favorites read that takes query parameters; paramMap may be null, in which case no
     * query string is sent at all.
     */
    public ListContainer<GraphUser> getUserFavorites(final Map<String, String> paramMap, HashMap<String, String> eTag) {
        GetApi<ServerResponse<ListContainer<GraphUser>>> getApi = GetApi.newInstance();
        getApi.useEtag(eTag);
        getApi.setPath("/favorite/user");

        GetRequestParam getRequestParam = new GetRequestParam() {

            @Override
            public String getQueryString() {
                // A null map yields an empty query, so not even listSize is sent and the server's
                // own default applies.
                if (paramMap == null) {
                    return "";
                }
                StringBuilder queryStr = new StringBuilder();
                queryStr.append("?listSize=");
                // A caller-supplied listSize is used and then removed from the caller's map, so
                // the loop below does not append it a second time; this mutates the map passed in.
                // Example: {listSize=20, page=2} gives "?listSize=20&page=2", while an empty map
                // gives "?listSize=" followed by DEFAULT_LIST_COUNT.
                if (paramMap.containsKey("listSize") == true) {
                    queryStr.append(paramMap.get("listSize"));
                    paramMap.remove("listSize");
                } else {
                    queryStr.append(DEFAULT_LIST_COUNT);
                }
                // The remaining entries are appended as key=value in the map's iteration order,
                // with no encoding applied here.
                for (String keyValue : paramMap.keySet()) {
                    queryStr.append("&").append(keyValue).append("=").append(paramMap.get(keyValue));
                }
                return queryStr.toString();
            }
        };

        ServerResponse<ListContainer<GraphUser>> response = getApi.execute(getRequestParam, graphUserListContainer);
        return response.result;
    }
}
