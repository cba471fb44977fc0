/*
 * Loads the stamp section summaries of one store and keeps the last successfully parsed container.
 * load builds a store-specific URL and passes it to a cached JSON client with an inner listener.
 * onReadyToParse parses the body into a ResultContainer, rejects an empty section list, and only
 * then swaps in the new container before notifying the caller. Each load replaces the container,
 * so the most recent successful response wins regardless of store id.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.lang.reflect.Type;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummariesContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StoreContainerApiImpl implements StoreContainerApi {
    /**
     * Replaced as a whole by each successful parse.
     */
    public StampSectionSummariesContainer container = new StampSectionSummariesContainer();

    public StoreContainerApiImpl() {

    }

    HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();


    /**
     * For store id 5 the base is the server address followed by /store/5/stamps, which is then
     * passed through SuffixedUrlBuilder.
     */
    String getUrl(int storeId) {
        StringBuilder sb = new StringBuilder(128).append(ServerTypeHelper.getServerType().getServer()).append("/store/")
                .append(storeId).append("/stamps");
        String baseUrl = sb.toString();
        return SuffixedUrlBuilder.getSuffixedUrlFromUrl(baseUrl);
    }


    public void load(int storeId, OnLoadListener listener) {
        AssertException.assertNotNull(listener);
        handyJsonClientWithCache.load(getUrl(storeId), new StoreLoadListener(listener));
    }

    @Override
    public List<StampSectionSummary> getList() {
        // Returns the stored list itself, not a copy, so changes made by the caller show up in
        // later calls.
        return container.sectionSummaries;
    }

    static final LogObject LOG = new LogObject("njapp");

    class StoreLoadListener implements HandyJsonClientWithCache.OnLoadJsonListener {

        private final OnLoadListener listener;

        StoreLoadListener(OnLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
            HandyProfiler parserProfiler = new HandyProfiler(LOG);
            Gson gson = GsonParserHelper.buildGsonBuilder();
            // The anonymous TypeToken subclass keeps the generic argument at runtime, letting Gson
            // build a StampSectionSummariesContainer inside the result instead of a plain map.
            Type type = new TypeToken<ResultContainer<StampSectionSummariesContainer>>() {
            }.getType();
            ResultContainer<StampSectionSummariesContainer> resultContainer = gson.fromJson(jsonWithEtag.reader, type);
            parserProfiler.tockWithDebug("StoreContainerApiImpl.onReadyToParse");
            // An empty section list counts as a bad response; throwing here leaves the previous
            // container in place.
            if (resultContainer.result.sectionSummaries.isEmpty()) {
                throw new InvalidResponseException("server data empty");
            }
            container = resultContainer.result;
            listener.onDataLoaded();
        }

        @Override
        public void onException(Exception e) {
            listener.onException(e);
        }

    }
}
