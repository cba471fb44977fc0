/*
 * Same Gson setup as GsonHelper, a LocaleType deserializer plus the yyyy-MM-dd'T'HH:mm:ssZ date
 * pattern, but the builder here is package-private and is used by the store API parsers.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.lang.reflect.Type;

import jp.quatenex.pick.android.camera.common.preference.LocaleType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class GsonParserHelper {
    public static class TypeEnumAdapter implements JsonDeserializer<LocaleType> {
        @Override
        public LocaleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return LocaleType.getLocaleTypeFromApi(json.getAsString());
        }
    }

    /**
     * Builds a fresh Gson per call, so each parse in StoreContainerApiImpl and
     * StoreOverviewApiImpl gets its own instance.
     */
    static Gson buildGsonBuilder() {
        return new GsonBuilder().registerTypeAdapter(LocaleType.class, new TypeEnumAdapter()).
                setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }
}
