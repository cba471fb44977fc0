/*
 * Decodes one- or two-letter news codes, such as "K" for PICK or "SF" for FACEBOOK, into constants
 * and encodes them again for JSON. A static map built from values() backs get(), which returns
 * NONE for unknown input. The nested adapter routes both directions through the code string.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum NewsType {
    NONE("NONE"),
    PICK("K"),
    COMMENT("C"),
    FOLLOW("F"),
    MENTION("P"),
    FACEBOOK("SF"),
    TWITTER("ST"),
    LINE("SL"),
    FAVORITE("B"),
    ALERT("AM"),
    ;

    /**
     * Built once in the static block; keys are matched exactly, so "sf" finds nothing and becomes
     * NONE.
     */
    static final Map<String, NewsType> LOOKUP;

    static {
        LOOKUP = new HashMap<String, NewsType>();
        final NewsType[] values = NewsType.values();
        for (final NewsType type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    final String code;

    NewsType(String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * A null code also misses the HashMap and yields NONE rather than an exception.
     */
    public static NewsType get(String code) {
        NewsType type = LOOKUP.get(code);
        if (type == null) {
            type = NONE;
        }
        return type;
    }

    public static final class NewsTypeAdapter implements EnumerableTypeAdapter<NewsType> {

        @Override
        public Class<NewsType> getType() {
            return NewsType.class;
        }

        @Override
        public NewsType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return NewsType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(NewsType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
