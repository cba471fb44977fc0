/*
 * Wraps the user block endpoints. Two PUT calls block or unblock a user by hash and return the
 * server's boolean, and a GET pages through the blocked-user list. Each method builds a fresh
 * request helper, sets its path, runs it synchronously and returns the result field of the
 * ServerResponse.
 */
package jp.quatenex.pick.android.api;

import java.util.Map;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.PutApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.block.BlockUser;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

public class BlockAPI {

    /**
     * Built once as an anonymous subclass so the full generic type survives erasure; execute uses
     * it to parse the block list response.
     */
    protected static final TypeToken<ServerResponse<ListContainer<BlockUser>>> blockUserListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<BlockUser>>>() {
    };

    /**
     * Read from ListViewHelper once, when each instance is constructed, and used whenever the
     * caller passes a listSize of zero or less.
     */
    protected final int DEFAULT_LIST_COUNT = ListViewHelper.getListItemSize();

    // 유저 블락
    public boolean blockUser(String targetUserHash) {
        boolean result = false;

        // A blank hash skips the request entirely and the method returns false, so no PUT is sent
        // to a bare "/user/block/" path.
        if (!StringUtils.isBlank(targetUserHash)) {
            PutApi<ServerResponse<Boolean>> api = PutApi.newInstance();
            api.setPath("/user/block/" + targetUserHash);

            ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
            result = response.result;
        }

        return result;
    }

    // 유저 unblock
    public boolean unblockUser(String targetUserHash) {
        boolean result = false;

        // Same guard as blockUser: a blank hash returns false without calling the server.
        if (!StringUtils.isBlank(targetUserHash)) {
            PutApi<ServerResponse<Boolean>> api = PutApi.newInstance();
            api.setPath("/user/unblock/" + targetUserHash);

            ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
            result = response.result;
        }

        return result;
    }

    /**
     * 블락 유저 리스트 조회 (blockUserList)
     * 
     * @param listSize
     * @param paramMap
     * @return
     */
    public ListContainer<BlockUser> getBlockUser(final int listSize, final Map<String, String> paramMap) {
        // 내가 차단한 유저 List
        GetApi<ServerResponse<ListContainer<BlockUser>>> getApi = GetApi.newInstance();
        getApi.setPath("/user/blockList");

        // The query string is produced only when the GET asks for it. For example, listSize 0 and
        // paramMap {"lastId":"42"} give "?listSize=<default>&lastId=42". Extra pairs follow the
        // map's iteration order, and keys and values are appended as they are.
        GetRequestParam params = new GetRequestParam() {
            @Override
            public String getQueryString() {
                StringBuilder builder = new StringBuilder();
                builder.append("?listSize=");
                if (listSize > 0) {
                    builder.append(listSize);
                } else {
                    builder.append(DEFAULT_LIST_COUNT);
                }

                if (paramMap != null) {
                    for (String key : paramMap.keySet()) {
                        builder.append("&").append(key).append("=").append(paramMap.get(key));
                    }
                }
                return builder.toString();
            }
        };

        ServerResponse<ListContainer<BlockUser>> response = getApi.execute(params, blockUserListContainerTypeToken);
        return response.result;
    }
}
