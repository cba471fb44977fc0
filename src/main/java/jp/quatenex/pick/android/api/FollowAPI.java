/*
 * Follows or unfollows a user identified by a user hash, and can follow a whole list of users in
 * one request. A follow goes through JsonApi on /follow/{hash} with no parameter object, and an
 * unfollow hits the same path through DeleteApi. A multiple follow posts a Follow JSON body. Each
 * call returns the unboxed Boolean result.
 */
package jp.quatenex.pick.android.api;

import java.util.List;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.follow.Follow;
import jp.quatenex.pick.android.model.parser.GSONHandler;

public class FollowAPI {

    /**
     * No JsonRequestParam is passed, so the request has no body of its own; the user hash is
     * concatenated into the path as given.
     */
    public boolean setFollow(String targetUserHash) {
        JsonApi<ServerResponse<Boolean>> followApi = JsonApi.newInstance();
        followApi.setPath("/follow/" + targetUserHash);
        ServerResponse<Boolean> response = followApi.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * Same path as setFollow; only the DeleteApi helper differs.
     */
    public boolean setUnFollow(String targetUserHash) {
        DeleteApi<ServerResponse<Boolean>> unFollowApi = DeleteApi.newInstance();
        unFollowApi.setPath("/follow/" + targetUserHash);
        ServerResponse<Boolean> result = unFollowApi.execute(null, GSONHandler.BOOLEAN);
        return result.result;
    }

    /**
     * The whole list is wrapped in one Follow object and serialized once, so every listed user is
     * sent in a single POST to /follow/multiple.
     */
    public boolean postMultiple(List<String> userHashList) {

        final Follow followParam = new Follow(userHashList);

        final String json = GSONHandler.valueOf(followParam);

        JsonApi<ServerResponse<Boolean>> jsonPostApi = JsonApi.newInstance();
        jsonPostApi.setPath("/follow/multiple");

        JsonRequestParam param = new JsonRequestParam() {

            @Override
            public boolean isPostMethod() {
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
}
