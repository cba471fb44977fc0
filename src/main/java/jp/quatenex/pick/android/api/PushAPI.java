/*
 * Wraps the push-notification endpoints of the API server: registering and unregistering a device,
 * reading and changing its push settings, checking a registration id, and reading the badge count.
 * Each method creates a fresh JsonApi, GetApi or DeleteApi helper, sets a path and, for POST
 * calls, an anonymous JsonRequestParam holding a JSON body. It then executes with one of the
 * shared static TypeTokens and returns only the result field of the ServerResponse envelope. The
 * class keeps no per-call state, so methods can be called in any order.
 */
package jp.quatenex.pick.android.api;

import android.text.TextUtils;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.push.PushApiResult;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.model.domain.push.PushSetting;
import jp.quatenex.pick.android.model.domain.push.PushSettingEdit;
import jp.quatenex.pick.android.model.domain.push.PushSettingItem;
import jp.quatenex.pick.android.model.domain.push.PushSettingWrite;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

public class PushAPI {
    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * An anonymous TypeToken subclass keeps the generic argument of ServerResponse that erasure
     * would otherwise drop, so Gson knows to parse the result field as this type; the token is
     * immutable and shared by every call.
     */
    protected static final TypeToken<ServerResponse<PushApiResult>> pushApiResultTypeToken
    = new TypeToken<ServerResponse<PushApiResult>>() {};

    protected static final TypeToken<ServerResponse<PushBadgePayload>> pushBadgePayloadTypeToken
    = new TypeToken<ServerResponse<PushBadgePayload>>() {};

    protected static final TypeToken<ServerResponse<PushSetting>> pushSettingTypeToken
    = new TypeToken<ServerResponse<PushSetting>>() {};


    /**
     * Push 등록을 요청한다.
     */
    public PushApiResult registerPush(final String userHash, final String registrationId,
            final PushSettingItem pushSettingItem) {
        // TextUtils.isEmpty is true for both null and "", so a missing id or a null setting item
        // returns null before any request is made, and callers must handle that null.
        if (TextUtils.isEmpty(userHash) || TextUtils.isEmpty(registrationId) || pushSettingItem == null) {
            return null;
        }

        final PushSettingWrite pushSettingWrite
        = new PushSettingWrite(userHash, registrationId, pushSettingItem);

        // The body is serialized once, before the request object is built, so the anonymous
        // JsonRequestParam can capture it as a final local.
        final String json = GSONHandler.valueOf(pushSettingWrite);
        final JsonApi<ServerResponse<PushApiResult>> api
        = JsonApi.newInstance();

        api.setPath("/v2/push");

        final JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        // Only the result payload is returned; any other fields of the envelope are dropped here.
        final ServerResponse<PushApiResult> res = api.execute(param, pushApiResultTypeToken);
        return res.result;
    }

    public PushApiResult unregisterPush(final String registrationId, final boolean isHashed) {
        if (TextUtils.isEmpty(registrationId)) {
            return null;
        }

        final DeleteApi<ServerResponse<PushApiResult>> api = DeleteApi.newInstance();

        // The flag only picks the path form; for id "abc" it gives "/v2/push/md5/abc" when true
        // and "/v2/push/abc" when false.
        if (isHashed) {
            api.setPath("/v2/push/md5/" + registrationId);
        } else {
            api.setPath("/v2/push/" + registrationId);
        }

        // A DELETE carries no body, so no request parameter is passed.
        final ServerResponse<PushApiResult> res = api.execute(null, pushApiResultTypeToken);
        return res.result;
    }



    public PushSetting getPushSetting(final String registationId) {
        final GetApi<ServerResponse<PushSetting>> api = GetApi.newInstance();

        final StringBuilder sb = new StringBuilder();
        sb.append("/v2/push/setting");
        // The query parameter is appended as given and only when an id is present; a null or empty
        // id requests the bare "/v2/push/setting" path.
        if (!TextUtils.isEmpty(registationId)) {
            sb.append("?deviceToken=").append(registationId);
        }

        api.setPath(sb.toString());

        final ServerResponse<PushSetting> res = api.execute(null, pushSettingTypeToken);
        return res.result;
    }

    public PushApiResult setPushSetting(final String registrationId, final PushSettingItem pushSettingItem) {
        if (TextUtils.isEmpty(registrationId) || pushSettingItem == null) {
            return null;
        }

        final PushSettingEdit pushSettingWrite
        = new PushSettingEdit(registrationId, pushSettingItem);

        final JsonApi<ServerResponse<PushApiResult>> api
        = JsonApi.newInstance();

        final JsonRequestParam param;
        // Enabling POSTs the whole PushSettingEdit as JSON, while disabling puts the id in the
        // path and POSTs an empty body. For example, id "abc" with a disabled item goes to
        // "/v2/push/setting/disable/abc", and pushSettingWrite is never serialized on that branch.
        if (pushSettingItem.isEnable()) {
            api.setPath("/v2/push/setting/enable");
            final String json = GSONHandler.valueOf(pushSettingWrite);
            param = new JsonRequestParam() {
                @Override
                public boolean isPostMethod() {
                    return true;
                }

                @Override
                public String getJsonString() {
                    return json;
                }
            };
        } else {
            api.setPath("/v2/push/setting/disable/" + registrationId);
            param = new JsonRequestParam() {
                @Override
                public boolean isPostMethod() {
                    return true;
                }

                @Override
                public String getJsonString() {
                    return "";
                }
            };
        }

        final ServerResponse<PushApiResult> res = api.execute(param, pushApiResultTypeToken);
        return res.result;
    }



    public boolean isValid(final String registrationId) {
        // An empty id counts as invalid without asking the server.
        if (TextUtils.isEmpty(registrationId)) return false;

        final GetApi<ServerResponse<Boolean>> api = GetApi.newInstance();
        api.setPath("/v2/push/valid/" + registrationId);

        // GSONHandler.BOOLEAN supplies the envelope type for a Boolean result; the boxed result is
        // unboxed into the primitive return value.
        final ServerResponse<Boolean> res = api.execute(null, GSONHandler.BOOLEAN);
        return res.result;
    }

    public PushBadgePayload getBadgeCount() {
        final GetApi<ServerResponse<PushBadgePayload>> api = GetApi.newInstance();
        // This path has no "/v2" prefix, unlike the other push endpoints in this class.
        api.setPath("/push/count");
        final ServerResponse<PushBadgePayload> res = api.execute(null, pushBadgePayloadTypeToken);
        return res.result;
    }
}
