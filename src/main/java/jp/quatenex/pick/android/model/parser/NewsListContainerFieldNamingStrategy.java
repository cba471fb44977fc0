/*
 * Renames two Java fields for Gson: prevSequenceId becomes the JSON key prevNewsId and
 * nextSequenceId becomes nextNewsId. Every other field keeps its Java name.
 */
package jp.quatenex.pick.android.model.parser;

import java.lang.reflect.Field;

import com.google.gson.FieldNamingStrategy;

public class NewsListContainerFieldNamingStrategy implements FieldNamingStrategy {
    private static final String PREV_SOURCE_FIELD_NAME = "prevSequenceId";

    private static final String NEXT_SOURCE_FIELD_NAME = "nextSequenceId";

    private static final String PREV_TARGET_FIELD_NAME = "prevNewsId";

    private static final String NEXT_TARGET_FIELD_NAME = "nextNewsId";


    @Override
    public String translateName(Field f) {
        // Gson applies this name in both directions, so the same keys are read when parsing and
        // written when serializing.
        String fieldName = f.getName();

        if (NEXT_SOURCE_FIELD_NAME.equals(fieldName)) {
            fieldName = NEXT_TARGET_FIELD_NAME;
        }
        else if (PREV_SOURCE_FIELD_NAME.equals(fieldName)) {
            fieldName = PREV_TARGET_FIELD_NAME;
        }

        return fieldName;
    }
}
