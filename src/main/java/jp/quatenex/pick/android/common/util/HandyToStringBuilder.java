/*
 * Builds a multi-line text dump of an object by reflection. The output is the canonical class name
 * and "[", then one tab-indented "name:value" line per accepted field, then "]". Only fields
 * declared by the runtime class itself are read, not inherited ones. Fields are made accessible
 * first, so private ones are included; a field that still cannot be read is logged and skipped.
 */
package jp.quatenex.pick.android.common.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.quatenex.android.commons.lang.LogObject;

public class HandyToStringBuilder {

    private static final LogObject LOG = new LogObject("njapp");

    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";

    private static final char INNER_CLASS_SEPARATOR_CHAR = '$';

    @SuppressWarnings("rawtypes")
    public static String toString(Object object) {
        StringBuffer sb = new StringBuffer();
        Class clazz = object.getClass();
        sb.append(clazz.getCanonicalName());
        sb.append(BRACKET_OPEN);
        sb.append("\n");
        Field[] fields = clazz.getDeclaredFields();
        AccessibleObject.setAccessible(fields, true);
        for (Field field : fields) {
            boolean accept = accept(field);
            try {
                if (accept) {
                    Object obj = field.get(object);
                    sb.append("\t");
                    sb.append(field.getName());
                    sb.append(":");
                    // Null values print as "(null)"; other values use their own toString, so a
                    // nested BaseModel expands in place.
                    if (obj != null) {
                        sb.append(obj);
                    } else {
                        sb.append("(null)");
                    }
                    sb.append("\n");
                }
            } catch (IllegalAccessException e) {
                LOG.error("", e);
            }
        }
        sb.append(BRACKET_CLOSE);
        return sb.toString();
    }

    private static boolean accept(Field field) {
        // Rejects fields whose names contain '$', such as this$0, along with transient and static
        // fields.
        return ((field.getName().indexOf(INNER_CLASS_SEPARATOR_CHAR) == -1) && (!Modifier.isTransient(field.getModifiers())) && (!Modifier.isStatic(field.getModifiers())));
    }

}
