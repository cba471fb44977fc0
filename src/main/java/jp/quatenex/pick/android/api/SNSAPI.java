/*
 * Shares a link and a text to a social network on behalf of a device. The method packs its
 * arguments into a Share, serializes it and POSTs it to "/sns/share". The server's boolean result
 * is returned unboxed.
 */
package jp.quatenex.pick.android.api;

import java.util.List;

import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.social.Share;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.FieldNamingStrategy;

public class SNSAPI {

    public boolean postShare(final String deviceId, final SnsType snsTypeCode, final String accessToken, final String accessTokenSecret, final String link, final String text) {
        // Only the enum's code goes into the body, not the SnsType itself, so no SnsType adapter
        // is needed for this request; a null snsTypeCode throws NullPointerException here.
        final Share share = new Share(deviceId, snsTypeCode.code, accessToken, accessTokenSecret, link, text);
        final String jsonSahre = GSONHandler.valueOf(share);
        final JsonApi<ServerResponse<Boolean>> api = JsonApi.newInstance();
        api.setPath("/sns/share");
        // These options give neither a naming strategy nor type adapters, unlike SNSUserAPI, which
        // passes its shared adapter list.
        api.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return null;
                    }

                }
        );

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return jsonSahre;
            }
        };

        final ServerResponse<Boolean> res = api.execute(param, GSONHandler.BOOLEAN);
        return res.result;
    }
}
