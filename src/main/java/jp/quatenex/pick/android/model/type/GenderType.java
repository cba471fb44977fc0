/*
 * Turns the one-letter gender codes "N", "M" and "F" into constants that also hold a string
 * resource id for display. The constructor stores both values, the static block indexes every
 * constant by its code, and get() reads that index, giving NONE for anything unmatched. The nested
 * adapter feeds JSON strings through get() and writes back the stored code.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum GenderType {
    
    NONE("N", R.string.type_none),
    MALE("M", R.string.gender_type_male),
    FEMALE("F", R.string.gender_type_female), 
    ;

    /**
     * Keyed by exact code, so lookups are case-sensitive and "m" does not find MALE.
     */
    static final HashMap<String, GenderType> GENDER_LOOKUP;

    static {
        GENDER_LOOKUP = new HashMap<String, GenderType>();
        GenderType[] values = GenderType.values();
        for (GenderType type : values) {
            GENDER_LOOKUP.put(type.code, type);
        }
    }

    final String code;
    final int descriptionStrId;

    GenderType(String code, int descriptionStrId) {
        this.code = code;
        this.descriptionStrId = descriptionStrId;
        
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
    
    /**
     * @return the description string resource id
     */
    public int getDescriptionStrId() {
        return descriptionStrId;
    }

    /**
     * Missing keys and null both return NONE: get("X") gives NONE, which the adapter then
     * serializes as "N" rather than "X".
     */
    public static GenderType get(String code) {
        GenderType type = GENDER_LOOKUP.get(code);

        if (type == null) {
            type = NONE;
        }

        return type;
    }
    
    public static final class GenderTypeAdapter implements EnumerableTypeAdapter<GenderType> {

        @Override
        public Class<GenderType> getType() {
            return GenderType.class;
        }

        @Override
        public GenderType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return GenderType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(GenderType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
