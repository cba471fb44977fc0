package jp.quatenex.pick.android.redefinition.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Represents the original field name of the JSON object to be parsed.</p>
 * <pre>
 * public class SampleClass {
 *   &#064;SerializedName("new_int")
 *   private int newInt;
 * }
 * </pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializedName {
	    /**
	     * The name of the field when it is serialized
	     */
	    String value();
}
