package jp.quatenex.pick.android.camera.resource.api;

import java.lang.reflect.Type;

import jp.quatenex.pick.android.camera.common.preference.LocaleType;
import jp.quatenex.pick.android.redefinition.gson.Gson;
import jp.quatenex.pick.android.redefinition.gson.GsonBuilder;
import jp.quatenex.pick.android.redefinition.gson.JsonDeserializationContext;
import jp.quatenex.pick.android.redefinition.gson.JsonDeserializer;
import jp.quatenex.pick.android.redefinition.gson.JsonElement;
import jp.quatenex.pick.android.redefinition.gson.JsonParseException;

public class GsonParserHelper {
    /**
     * Identical to GsonHelper.TypeEnumAdapter.
     */
    public static class TypeEnumAdapter implements JsonDeserializer<LocaleType> {
        @Override
        public LocaleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return LocaleType.getLocaleTypeFromApi(json.getAsString());
        }
    }

    /**
     * Package-private; the store APIs build a fresh Gson on every parse with the LocaleType
     * adapter and the same date pattern as GsonHelper.
     */
    static Gson buildGsonBuilder() {
        return new GsonBuilder().registerTypeAdapter(LocaleType.class, new TypeEnumAdapter()).
                setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }
}
