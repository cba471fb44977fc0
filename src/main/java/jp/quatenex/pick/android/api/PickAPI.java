/*
 * Wraps the server's pick endpoints for a post: listing a post's picks, checking whether the
 * current user may pick it, picking it and removing the pick. Each method builds a fresh request
 * helper, sets its path from the post id, runs it and unwraps the payload from the ServerResponse
 * envelope. The class keeps no instance state, so calls need no order.
 */
package jp.quatenex.pick.android.api;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

/**
 * Pick API
 */
public class PickAPI {
    /**
     * Read once, when the class is initialised, so later changes to the helper's value do not
     * reach list requests.
     */
    protected static final int DEFAULT_LIST_SIZE = ListViewHelper.getListItemSize();
    
    /**
     * Anonymous TypeToken subclasses capture the full generic response type for Gson; the tokens
     * are built once and shared by every call.
     */
    protected static final TypeToken<ServerResponse<ListContainer<Pick>>> pickListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<Pick>>>() {};
    protected static final TypeToken<ServerResponse<Pick>> pickTypeToken = new TypeToken<ServerResponse<Pick>>() {};
    
    /**
     * 특정 포스트의 Pick 정보 목록
     * @param postId
     * @param compareId
     * @return 특정 포스트의 Pick 정보 목록
     */
    public ListContainer<Pick> getPickListWithRecentPost(final long postId, final long compareId) {
        // Example: postId 5, compareId 100 and a list size of 20 give the path
        // "/picks/recentPost/5" and the query "?listSize=20&compareId=100".
        final GetApi<ServerResponse<ListContainer<Pick>>> getApi = GetApi.newInstance();
        getApi.setPath("/picks/recentPost/" + postId);
        GetRequestParam params = new GetRequestParam() {
            @Override
            public String getQueryString() {
                return "?listSize=" + DEFAULT_LIST_SIZE + "&compareId=" + compareId;
            }
        };
        ServerResponse<ListContainer<Pick>> response = getApi.execute(params, pickListContainerTypeToken);
        return response.result;
    }
    
    /**
     * 해당 Post를 Pick 할 수 있는지 조회 
     * @param postId
     * @return Pick 가능 여부
     */
    public boolean checkPickable(final long postId) {
        final GetApi<ServerResponse<Boolean>> getApi = GetApi.newInstance();
        getApi.setPath("/pick/pickable/" + postId);
        // The Boolean payload is unboxed on return, so a response whose result is null throws
        // NullPointerException here instead of returning false.
        ServerResponse<Boolean> response = getApi.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * Pick 하기
     * @param postId
     * @return 등록된 Pick Instance
     */
    public Pick setPick(final long postId) {
        final JsonApi<ServerResponse<Pick>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/pick/" + postId);
        // Params are null, so nothing is passed beyond the post id in the path.
        ServerResponse<Pick> response = jsonApi.execute(null, pickTypeToken);
        return response.result;
    }

    /**
     * Pick 하기 취소하기 
     * @param postId
     * @return pickCount
     */
    public int setUnPick(final long postId) {
        // The DELETE targets the same "/pick/{postId}" path that setPick uses.
        final DeleteApi<ServerResponse<Integer>> delApi = DeleteApi.newInstance();
        delApi.setPath("/pick/" + postId);
        ServerResponse<Integer> response = delApi.execute(null, GSONHandler.INTEGER);
        // Unboxing a null Integer result throws NullPointerException.
        return response.result;
    }

}
