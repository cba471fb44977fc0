/*
 * Wraps the server's privacy group endpoints: listing groups, creating, updating and deleting a
 * group, and listing a group's members. Request bodies are serialised with GSONHandler using no
 * builder options, and responses are unwrapped from the ServerResponse envelope. The two GET
 * methods pass the map given to useEtag to their GetApi, so useEtag must be called first for it to
 * reach them.
 */
package jp.quatenex.pick.android.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupEdit;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupResponse;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroupWrite;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

public class PrivacyAPI {
    protected static final TypeToken<ServerResponse<ListContainer<PrivacyGroup>>> privacyGroupListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<PrivacyGroup>>>() {
    };
    protected static final TypeToken<ServerResponse<ListContainer<GraphUser>>> graphUserListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<GraphUser>>>() {
    };
    protected static final TypeToken<ServerResponse<PrivacyGroupResponse>> privacyGroupResponseTypeToken = new TypeToken<ServerResponse<PrivacyGroupResponse>>() {
    };

    /**
     * Set only through useEtag and handed to both GET requests. It is null until then.
     */
    private HashMap<String, String> etagMap;

    public void useEtag(HashMap<String, String> etagMap) {
        this.etagMap = etagMap;
    }

    public ListContainer<PrivacyGroup> getPrivacyGroupList(final Map<String, String> paramMap) {
        final GetApi<ServerResponse<ListContainer<PrivacyGroup>>> api = GetApi.newInstance();
        api.useEtag(etagMap);
        api.setPath("/privacyGroup");
        GetRequestParam params = new GetRequestParam() {
            @Override
            public String getQueryString() {
                // A null or empty map gives an empty query. Otherwise each entry is written as
                // "key=value&" in the map's keySet order, so {size=20} becomes "?size=20&" with
                // the trailing separator kept.
                String queryString = "";
                if (paramMap != null && !paramMap.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("?");
                    for (String key : paramMap.keySet()) {
                        builder.append(key).append("=").append(paramMap.get(key)).append("&");
                    }
                    queryString = builder.toString();
                }
                return queryString;
            }
        };
        ServerResponse<ListContainer<PrivacyGroup>> response = api.execute(params, privacyGroupListContainerTypeToken);
        return response.result;
    }

    public long createPrivacyGroup(String groupName, List<String> addUserHashList) {
        // A blank group name returns 0 without any request, so a result of 0 also covers "not
        // created".
        if (StringUtils.isBlank(groupName)) {
            return 0;
        }

        final String json = GSONHandler.valueOf(new PrivacyGroupWrite(groupName, addUserHashList), null);
        final JsonApi<ServerResponse<Long>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/privacyGroup");
        JsonRequestParam params = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        // The Long result is unboxed on return, so a null result throws NullPointerException.
        ServerResponse<Long> response = jsonApi.execute(params, GSONHandler.LONG);
        return response.result;
    }

    public PrivacyGroupResponse updatePrivacyGroup(long groupId, String groupName, List<String> addUserHashList, List<String> removeUserHashList) {
        // A group id of 0 returns null and sends nothing.
        if (groupId == 0) {
            return null;
        }

        // 공개그룹 수정
        final String json = GSONHandler.valueOf(new PrivacyGroupEdit(groupId, groupName, addUserHashList, removeUserHashList), null);
        final JsonApi<ServerResponse<PrivacyGroupResponse>> jsonApi = JsonApi.newInstance();
        // The update is sent as a POST to "/privacyGroup/v2", not to a path carrying the group id.
        // The id travels inside the PrivacyGroupEdit body along with the user hashes to add and
        // remove.
        jsonApi.setPath("/privacyGroup/v2");
        JsonRequestParam params = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        ServerResponse<PrivacyGroupResponse> response = jsonApi.execute(params, privacyGroupResponseTypeToken);
        return response.result;
    }

    public boolean deletePrivacyGroup(long groupId) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        api.setPath("/privacyGroup/" + groupId);
        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    public ListContainer<GraphUser> getPrivacyGroup(final long groupId, final Map<String, String> paramMap) {
        GetApi<ServerResponse<ListContainer<GraphUser>>> api = GetApi.newInstance();
        api.useEtag(etagMap);
        api.setPath("/privacyGroup/" + groupId);
        GetRequestParam params = new GetRequestParam() {
            @Override
            public String getQueryString() {
                StringBuilder builder = new StringBuilder();
                // Every query starts with "listSize=0". Extra entries follow as "&key=value", so
                // groupId 3 with {lastId=7} requests "/privacyGroup/3" with
                // "?listSize=0&lastId=7".
                builder.append("?listSize=").append(0);
                String queryString;
                // Both branches return the builder's text. The map only decides whether entries
                // are appended before that.
                if (paramMap != null && !paramMap.isEmpty()) {
                    for (String key : paramMap.keySet()) {
                        builder.append("&").append(key).append("=").append(paramMap.get(key));
                    }
                    queryString = builder.toString();
                } else {
                    queryString = builder.toString();
                }
                return queryString;
            }
        };
        ServerResponse<ListContainer<GraphUser>> response = api.execute(params, graphUserListContainerTypeToken);
        return response.result;
    }
}
