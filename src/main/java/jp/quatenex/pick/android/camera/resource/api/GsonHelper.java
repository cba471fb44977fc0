/*
 * Builds a Gson that reads LocaleType values through a custom deserializer and parses dates in the
 * pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z takes a numeric zone offset such as +0900.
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

public class GsonHelper {
    /**
     * Maps a JSON value to LocaleType by reading it as a string and handing that string to
     * LocaleType.getLocaleTypeFromApi.
     */
    public static class TypeEnumAdapter implements JsonDeserializer<LocaleType> {
        @Override
        public LocaleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return LocaleType.getLocaleTypeFromApi(json.getAsString());
        }
    }

    /**
     * Returns a new Gson instance on every call.
     */
    public static Gson buildDateParsableGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocaleType.class, new TypeEnumAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }
}
