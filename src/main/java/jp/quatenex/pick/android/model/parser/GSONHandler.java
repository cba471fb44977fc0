/*
 * Builds a fresh Gson for each call from optional BuilderOptions. It parses JSON from a string or
 * stream into a TypeToken's type, and serializes models back to JSON. After parsing,
 * handleException runs before handlePostProcess, so a ServerResponse carrying an error throws and
 * is never post-processed. Post-processing calls onPostExecute on the result, on a ListContainer,
 * and on list items that implement PostProcessable.
 */
package jp.quatenex.pick.android.model.parser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.util.List;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.model.ErrorResult;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.container.ListContainer;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

public class GSONHandler {

    /**
     * Lets callers supply a field naming strategy and type adapters. Either may return null to
     * keep Gson's default.
     */
    public static interface BuilderOptions {
        FieldNamingStrategy getFieldNamingStrategy();

        List<BaseTypeAdapter<?>> getTypeAdapterList();
    }

    /**
     * The trailing Z pattern reads and writes a numeric zone offset such as +0900.
     */
    protected static final String DATE_TIME_FORMATTER = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final TypeToken<ServerResponse<Boolean>> BOOLEAN = new TypeToken<ServerResponse<Boolean>>() {
    };

    public static final TypeToken<ServerResponse<String>> STRING = new TypeToken<ServerResponse<String>>() {
    };

    public static final TypeToken<ServerResponse<Long>> LONG = new TypeToken<ServerResponse<Long>>() {
    };

    public static final TypeToken<ServerResponse<Integer>> INTEGER = new TypeToken<ServerResponse<Integer>>() {
    };

    public static Gson getGson(final BuilderOptions builderOptions) {
        return getGson(builderOptions, DATE_TIME_FORMATTER);
    }

    protected static Gson getGson(final BuilderOptions builderOptions, final String dateTimeFormatter) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // This call replaces Gson's default exclusions, so static and transient are listed again.
        // Private and final fields, such as TagCountry's URL cache, are also never read or
        // written.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE,
            Modifier.FINAL, Modifier.PRIVATE);
        // A blank pattern skips setDateFormat and keeps Gson's default date handling.
        if (StringUtils.isNotBlank(dateTimeFormatter)) {
            gsonBuilder.setDateFormat(dateTimeFormatter);
        }

        if (builderOptions != null) {
            FieldNamingStrategy fieldNamingStrategy = builderOptions.getFieldNamingStrategy();
            if (fieldNamingStrategy != null) {
                gsonBuilder.setFieldNamingStrategy(fieldNamingStrategy);
            }

            List<BaseTypeAdapter<?>> typeAdapterList = builderOptions.getTypeAdapterList();
            if (typeAdapterList != null) {
                for (BaseTypeAdapter<?> typeAdapter : typeAdapterList) {
                    // Gson accepts only serializers, deserializers, instance creators or
                    // TypeAdapters here. Each entry must therefore also be one of these, as
                    // EnumerableTypeAdapter and InstanceCreatorTypeAdapter are.
                    gsonBuilder.registerTypeAdapter(typeAdapter.getType(), typeAdapter);
                }
            }
        }

        return gsonBuilder.create();
    }

    /**
     * default 포맷에 의한 파싱
     */
    public static <U> U valueOf(String strData, final TypeToken<?> typeToken) {
        // With no options, the default date format, Java field names and no custom adapters are
        // used.
        return valueOf(strData, typeToken, null);
    }

    public static <U> U valueOf(final String strData, final TypeToken<?> typeToken,
        final BuilderOptions builderOptions) {
        Gson gson = getGson(builderOptions);

        // A null string gives a null model, which both handlers pass over.
        U model = gson.fromJson(strData, typeToken.getType());
        handleException(model);
        handlePostProcess(model);

        return model;
    }

    /**
     * default 포맷에 의한 파싱
     */
    public static <U> U valueOf(InputStream inputData, final TypeToken<?> typeToken) {
        return valueOf(inputData, typeToken, null);
    }

    public static <U> U valueOf(final InputStream inputData, final TypeToken<?> typeToken,
        final BuilderOptions builderOptions) {
        Gson gson = getGson(builderOptions);

        // Decodes the stream with the platform default charset.
        Reader reader = new InputStreamReader(inputData);

        U model = gson.fromJson(reader, typeToken.getType());
        handleException(model);
        handlePostProcess(model);

        return model;
    }

    /**
     * 서버 응답의 error객체 여부에 따라 exception을 던짐
     */
    protected static <U> void handleException(U response) {
        // Only ServerResponse instances are checked. Any other model returns without throwing.
        if (response instanceof ServerResponse) {
            ServerResponse<?> errorServerResponse = (ServerResponse<?>) response;
            if (errorServerResponse.isError()) {
                ErrorResult errorResult = errorServerResponse.error;

                // The checks run in this order, so an error matching several tests gets the first
                // exception: unauthorized, then codes carrying previous and next post ids, then
                // other defined codes with etc, then a plain status-code exception.
                if (errorResult.isUnauthorizedError()) {
                    throw new UnauthorizedException();
                }
                else if (errorResult.isSupportPrevNextErrorCode()) {
                    throw new InvalidStatusCodeExceptionEx(errorResult.message, errorResult.etc,
                        errorResult.prevPostId, errorResult.nextPostId, errorResult.code);
                }
                else if (errorResult.isDefinedErrorCode()) {
                    throw new InvalidStatusCodeExceptionEx(errorResult.message, errorResult.etc, errorResult.code);
                }
                else {
                    throw new InvalidStatusCodeException(errorResult.message, errorResult.code);
                }
            }
        }
    }

    /**
     * json 파싱 완료 후 처리 PostProcessable가 구현된 경우 onPostExecute() 이벤트를 실행함
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static <U> void handlePostProcess(U response) {
        if (response instanceof ServerResponse) {
            ServerResponse<?> serverResponse = (ServerResponse<?>) response;
            Object result = serverResponse.result;
            if (result instanceof ListContainer) {
                ListContainer listContainer = (ListContainer) result;
                // The container itself is processed before its items.
                if (listContainer instanceof PostProcessable) {
                    executePostProcess(listContainer);
                }

                // Only the first item's type is checked. If it is not PostProcessable, no item is
                // processed. If it is, every item goes through executePostProcess, which still
                // skips items of other types. Example: with three items where the first is
                // PostProcessable, each PostProcessable item gets onPostExecute.
                if (listContainer.size() > 0) {
                    Identifiable listContainerItem = listContainer.get(0);
                    if (listContainerItem instanceof PostProcessable) {
                        for (Object item : listContainer.list) {
                            executePostProcess(item);
                        }
                    }
                }
            } else if (result instanceof List) {
                List<?> list = ((List<?>) result);
                if (list.size() > 0) {
                    Object listItem = list.get(0);
                    if (listItem instanceof PostProcessable) {
                        for (Object item : list) {
                            executePostProcess(item);
                        }
                    }
                }
            } else {
                // Any other result, including null, is processed directly if it is
                // PostProcessable.
                executePostProcess(result);
            }
        } else {
            // A model that is not a ServerResponse is itself the candidate for post-processing.
            executePostProcess(response);
        }
    }

    private static void executePostProcess(Object item) {
        if (item != null && item instanceof PostProcessable) {
            PostProcessable postProcessable = (PostProcessable) item;
            postProcessable.onPostExecute();
        }
    }

    public static <U> String valueOf(U model) {
        return valueOf(model, null);
    }

    /**
     * Serializes with the same modifier exclusions used for parsing, so static, transient,
     * volatile, final and private fields are not written.
     */
    public static <U> String valueOf(U model, BuilderOptions builderOptions) {
        Gson gson = getGson(builderOptions);
        return gson.toJson(model);
    }
}
