/*
 * Maps the source codes "UU", "SS" and "SU" to constants through a static table built from
 * values(). The nested adapter turns each constant back into its code when writing JSON.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;

import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum SourceType {
    UPLOAD("UU"),
    SCREEN("SS"),
    URL("SU"),
    ;

    /**
     * Exact, case-sensitive keys with one entry per constant.
     */
    static final HashMap<String, SourceType> LOOKUP;

    static {
        LOOKUP = new HashMap<String, SourceType>();
        SourceType[] values = SourceType.values();
        for (SourceType type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    final String code;

    SourceType(String code) {
        this.code = code;
    }

    /**
     * Returns null for any unmatched or null code, with no default constant, so deserialize also
     * yields null for such input.
     */
    public static SourceType get(String code) {
        return LOOKUP.get(code);
    }

    public static final class SourceTypeAdapter implements EnumerableTypeAdapter<SourceType> {

        @Override
        public Class<SourceType> getType() {
            return SourceType.class;
        }

        @Override
        public SourceType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return SourceType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(SourceType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
