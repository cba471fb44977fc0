/*
 * Files an abuse report about a piece of content. It builds an AbuseReport from the URL, target,
 * reason code and description, serializes it to JSON and POSTs it to "/abusereport". Success is
 * judged only by whether the response envelope carries a result.
 */
package jp.quatenex.pick.android.api;

import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.report.AbuseReport;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

public class ReportAPI {
    protected static final TypeToken<ServerResponse<AbuseReport>> abuseReportResultTypeToken
    = new TypeToken<ServerResponse<AbuseReport>>() {};

    /**
     * 남용 신고
     * @return true if the server returned a result
     */
    public boolean postAbuseReport(final String contentUrl, final String abuseTargetStr, final int reasonValue,
            final String reasonDesc) {
        AbuseReport abuseReport = new AbuseReport(contentUrl, abuseTargetStr, reasonValue, reasonDesc);
        final String json = GSONHandler.valueOf(abuseReport);

        final JsonApi<ServerResponse<AbuseReport>> api = JsonApi.newInstance();
        api.setPath("/abusereport");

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
        final ServerResponse<AbuseReport> res = api.execute(param, abuseReportResultTypeToken);
        // The parsed AbuseReport is discarded; any non-null result counts as success and a null
        // one as failure.
        return res.result != null;
    }
}
