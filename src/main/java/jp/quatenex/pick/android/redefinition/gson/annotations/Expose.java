package jp.quatenex.pick.android.redefinition.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation that indicates this member should be exposed for JSON
 * serialization or deserialization.
 * </p>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Expose {
    /**
     * Whether the field is read during deserialization.
     */
    boolean deserialize() default true;

    /**
     * Whether the field is written during serialization.
     */
    boolean serialize() default true;
}
