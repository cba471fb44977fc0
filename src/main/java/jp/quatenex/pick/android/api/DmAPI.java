/*
 * Wraps the direct message endpoints: listing each conversation's latest message, listing one
 * conversation, sending, deleting a whole conversation up to a message id or a single message,
 * listing possible recipients by nickname or creation order, and counting unread messages. List
 * and bulk-delete calls pass request parameter objects (DmListParam, DmFriendsListParam,
 * DmDeleteAllParam) that carry the paging cursor or cut-off id. Each method creates a fresh helper
 * per call, runs it synchronously and returns the ServerResponse result.
 */
package jp.quatenex.pick.android.api;

import java.util.Locale;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.DmDeleteAllParam;
import jp.quatenex.pick.android.api.request.DmFriendsListParam;
import jp.quatenex.pick.android.api.request.DmListParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.android.model.domain.dm.DirectMessageWrite;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

/**
 * Suppresses autoboxing warnings, such as unboxing the Long result to long in getNewMsgCount.
 */
@SuppressWarnings("boxing")
public class DmAPI {

    public static final long DEFAULT_DM_ID = 0;

    /**
     * Parses both conversation list calls.
     */
    protected static final TypeToken<ServerResponse<ListContainer<DirectMessage>>> directMessageListContainer = new TypeToken<ServerResponse<ListContainer<DirectMessage>>>() {
    };
    protected static final TypeToken<ServerResponse<DirectMessage>> directMessageTypeToken = new TypeToken<ServerResponse<DirectMessage>>() {
    };
    /**
     * Shared by both recipient list methods, which return the same container shape.
     */
    protected static final TypeToken<ServerResponse<ListContainer<GraphUser>>> graphUserListContainer = new TypeToken<ServerResponse<ListContainer<GraphUser>>>() {
    };

    /**
     * 내가 DM을 나눈 사람들 중 개별 유저와 한 가장 최신 DM의 리스트를 받아옴
     * 
     * @param lastId
     * @return
     */
    public ListContainer<DirectMessage> getAllUserDmList(final long lastId) {
        GetApi<ServerResponse<ListContainer<DirectMessage>>> dmListApi = GetApi.newInstance();
        dmListApi.setPath("/messages");

        // The LIST_GROUP_USER type together with lastId as the cursor is all the data this request
        // sends beyond its path.
        DmListParam dmListParam = new DmListParam(DmListParam.DmListType.LIST_GROUP_USER, lastId);

        ServerResponse<ListContainer<DirectMessage>> response = dmListApi.execute(dmListParam, directMessageListContainer);
        return response.result;
    }

    /**
     * 내가 DM을 나눈 사람들 중 한 명의 개별 유저와 주고 받은 DM List 를 받아옴
     * 
     * @param targetUserHash
     * @param lastId
     * @return
     */
    public ListContainer<DirectMessage> getEachUserDmList(final String targetUserHash, final long lastId) {
        GetApi<ServerResponse<ListContainer<DirectMessage>>> dmListApi = GetApi.newInstance();
        // Locale.US keeps the formatting the same whatever the device locale is. The hash becomes
        // the path segment after "/messages/".
        dmListApi.setPath(String.format(Locale.US, "/messages/%s", targetUserHash));

        DmListParam dmListParam = new DmListParam(DmListParam.DmListType.LIST_EACH_USER, lastId);
        // The target hash is also set on the parameter object, in addition to appearing in the
        // path.
        dmListParam.targetUserHash = targetUserHash;

        ServerResponse<ListContainer<DirectMessage>> response = dmListApi.execute(dmListParam, directMessageListContainer);
        return response.result;
    }

    /**
     * 내가 DM을 나눌 개별 유저에게 DM을 보냄
     * 
     * @param targetUserHash
     * @param message
     * @return
     */
    public DirectMessage sendDm(String targetUserHash, String message) {
        DirectMessageWrite directMessageWrite = new DirectMessageWrite(targetUserHash, message);
        // Target and text are serialized into the JSON body of POST "/message", and the reply is
        // parsed as a single DirectMessage.
        final String json = GSONHandler.valueOf(directMessageWrite);

        JsonApi<ServerResponse<DirectMessage>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/message");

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

        ServerResponse<DirectMessage> response = jsonApi.execute(params, directMessageTypeToken);
        return response.result;
    }

    /**
     * 한 명의 유저와 주고 받았던 메시지를 currentMsgId 기준으로 삭제함
     * 
     * @param targetUserHash
     * @param currentMsgId
     * @return
     */
    public boolean deleteAllDm(final String targetUserHash, final long currentMsgId) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        api.setPath("/message/total/" + targetUserHash);

        // The DELETE carries currentMsgId through DmDeleteAllParam, which marks the message the
        // bulk delete is based on.
        DmDeleteAllParam param = new DmDeleteAllParam(currentMsgId);
        ServerResponse<Boolean> response = api.execute(param, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 내가 주고 받은 DM 리스트 중 단일 메시지 삭제
     * 
     * @param messageId
     * @param type
     * @return
     */
    public boolean deleteEachDm(final long messageId, final String type) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        // Both values become path segments as they are; for example, messageId 7 and type "t" give
        // "/message/7/t".
        api.setPath("/message/" + messageId + "/" + type);

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 내가 DM을 나눌 수 있는 유저를 닉네임 순으로 데이터 리스트를 받아옴
     * 
     * @param lastNick
     * @return
     */
    public ListContainer<GraphUser> getPossibleDmUserListByNick(final String lastNick) {
        GetApi<ServerResponse<ListContainer<GraphUser>>> dmListApi = GetApi.newInstance();
        dmListApi.setPath("/friends/usernick");

        // ORDER_NICK with lastNick as the cursor; the matching path is "/friends/usernick".
        DmFriendsListParam dmFriendsListParam = new DmFriendsListParam(DmFriendsListParam.OrderType.ORDER_NICK, lastNick);

        ServerResponse<ListContainer<GraphUser>> response = dmListApi.execute(dmFriendsListParam, graphUserListContainer);
        return response.result;
    }

    /**
     * 내가 DM을 나눌 수 있는 유저를 생성일 순으로 데이터 리스트를 받아옴
     * 
     * @param created
     * @return
     */
    public ListContainer<GraphUser> getPossibleDmUserListByDate(final String created) {
        GetApi<ServerResponse<ListContainer<GraphUser>>> dmListApi = GetApi.newInstance();
        dmListApi.setPath("/friends/created");

        // ORDER_CREATED with the created string as the cursor; the matching path is
        // "/friends/created".
        DmFriendsListParam dmFriendsListParam = new DmFriendsListParam(DmFriendsListParam.OrderType.ORDER_CREATED, created);

        ServerResponse<ListContainer<GraphUser>> response = dmListApi.execute(dmFriendsListParam, graphUserListContainer);
        return response.result;
    }

    /**
     * 사용자가 읽지 않은 메시지의 수를 조회함
     * 
     * @return
     */
    public long getNewMsgCount() {
        GetApi<ServerResponse<Long>> api = GetApi.newInstance();
        api.setPath("/message/count");

        // The Long result is unboxed to long on return, using the class-level boxing suppression.
        ServerResponse<Long> response = api.execute(null, GSONHandler.LONG);
        return response.result;
    }
}
