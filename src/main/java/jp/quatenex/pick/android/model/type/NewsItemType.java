/*
 * Maps news item codes "I", "T", "U" and "M" to constants and back for JSON. get() consults a
 * static map built from values() and substitutes NONE when nothing matches. The nested adapter
 * reads a JSON string through get() and writes the stored code.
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

public enum NewsItemType {
    /**
     * Its code is the full word "NONE", so writing it emits "NONE", and reading "NONE" returns it
     * by exact match.
     */
    NONE("NONE"),
    PHOTO("I"),
    TEXT("T"),
    LINK("U"),
    MOVIE("M"),
    ;

    /**
     * Exact-match, case-sensitive table with one entry per constant.
     */
    static final Map<String, NewsItemType> LOOKUP;

    static {
        LOOKUP = new HashMap<String, NewsItemType>();
        final NewsItemType[] values = NewsItemType.values();
        for (final NewsItemType type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    final String code;

    NewsItemType(String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Unmatched codes lose their original text: "Q" becomes NONE here and is serialized as "NONE".
     */
    public static NewsItemType get(String code) {
        NewsItemType type = LOOKUP.get(code);
        if (type == null) {
            type = NONE;
        }
        return type;
    }

    public static final class NewsItemTypeAdapter implements EnumerableTypeAdapter<NewsItemType> {

        @Override
        public Class<NewsItemType> getType() {
            return NewsItemType.class;
        }

        @Override
        public NewsItemType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return NewsItemType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(NewsItemType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
