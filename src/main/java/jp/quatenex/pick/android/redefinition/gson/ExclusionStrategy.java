/*
 * Decides whether a whole class, or a single field described by Gson, is skipped.
 */
package jp.quatenex.pick.android.redefinition.gson;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy {
	boolean shouldSkipClass(Class<?> clazz);
	boolean shouldSkipField(FieldAttributes f);
}
