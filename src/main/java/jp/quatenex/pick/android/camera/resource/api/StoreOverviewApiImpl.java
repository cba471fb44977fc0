/*
 * Loads the store overview list from the main server and keeps the stores and a loaded flag in
 * this instance. load passes the URL and an inner listener to a cached JSON client. onReadyToParse
 * parses the body into a ResultContainer, turns a server error into a thrown exception, then marks
 * the instance loaded, stores the stores and notifies the caller. getList hands out clones of the
 * stored stores.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.model.ServerError;
import jp.quatenex.pick.android.camera.resource.model.Store;
import jp.quatenex.pick.android.camera.resource.model.StoreListContainer;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * /store/overview 의 최신 Store 정보를 가져온다.
 * 
 */
public class StoreOverviewApiImpl implements StoreOverviewApi {
    HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();

    /**
     * Path appended to the server address in getUrl.
     */
    String fontUrl = "/store/overview";

    public List<Store> list = Collections.emptyList();

    /**
     * Volatile so a read on another thread sees the write made when parsing finishes; it is set on
     * the first successful parse and never reset.
     */
    private volatile boolean loaded = false;


    public StoreOverviewApiImpl() {

    }
    
    String getUrl() {
        StringBuilder sb = new StringBuilder(128).append(ServerTypeHelper.getServerType().getServer()).append(fontUrl);
        String baseUrl = sb.toString();
        return SuffixedUrlBuilder.getSuffixedUrlFromUrl(baseUrl);
    }


    public void load(OnLoadListener listener) {
        AssertException.assertNotNull(listener);

        handyJsonClientWithCache.load(getUrl(), new StoreLoadListener(listener));
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    
    @Override
    public List<Store> getList() {
        List<Store> result;

        // The stores field from the parsed JSON is null when the response omits it, so a null list
        // yields an empty result rather than a failure.
        if (list == null) {
            result = Collections.emptyList();
        } else {
            // Each store is cloned, so callers can change their copies without affecting the
            // stored list.
            result = new ArrayList<Store>(list.size());
            for (Store category : list) {
                result.add((Store) category.clone());
            }
        }

        return result;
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
            Type type = new TypeToken<ResultContainer<StoreListContainer>>() {
            }.getType();
            ResultContainer<StoreListContainer> resultContainer = gson.fromJson(jsonWithEtag.reader, type);
            parserProfiler.tockWithDebug("StoreOverviewApiImpl.onReadyToParse");
            ServerError error = resultContainer.error;
            // The error code names an exception class, which is created through its no-argument
            // constructor and thrown to the JSON client instead of loading any data.
            if (error != null) {
                Class<? extends Exception> exClass = error.getErrorCode().exceptionClass;
                throw exClass.newInstance();
            }
            loaded = true;
            list = resultContainer.result.stores;

            listener.onDataLoaded();
        }

        @Override
        public void onException(Exception e) {
            listener.onException(e);
        }
    }
}
