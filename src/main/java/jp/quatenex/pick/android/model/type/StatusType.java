/*
 * Maps the status codes "R", "D", "B" and "T" to constants and back. The static block fills a
 * code-keyed map once all constants have been created. get() reads that map, and the nested
 * adapter passes JSON strings to get() and writes each constant's code.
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

public enum StatusType {
    RELEASE("R"),
    DELETE("D"), 
    BLIND("B"), 
    /**
     * BLIND_TOP uses "T", separate from BLIND's "B", so the two never share a key in the table.
     */
    BLIND_TOP("T"),
    ;

    static final HashMap<String, StatusType> LOOKUP;

    static {
        LOOKUP = new HashMap<String, StatusType>();
        StatusType[] values = StatusType.values();
        for (StatusType type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    final String code;

    StatusType(String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * No default: a code outside the four listed, such as "X" or null, gives null, and so does
     * deserialize.
     */
    public static StatusType get(String code) {
        return LOOKUP.get(code);
    }

    public static final class StatusTypeAdapter implements EnumerableTypeAdapter<StatusType> {

        @Override
        public Class<StatusType> getType() {
            return StatusType.class;
        }

        @Override
        public StatusType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return StatusType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(StatusType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }
    }
}
