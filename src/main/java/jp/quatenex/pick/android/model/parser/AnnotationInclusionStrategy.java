/*
 * A Gson exclusion strategy that inverts the usual rule. A field is kept only if it carries the
 * annotation type given to the constructor, and no class is ever excluded as a whole.
 */
package jp.quatenex.pick.android.model.parser;

import java.lang.annotation.Annotation;
import java.util.Collection;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class AnnotationInclusionStrategy implements ExclusionStrategy {
    private final Class<? extends Annotation> allow;

    public AnnotationInclusionStrategy(Class<? extends Annotation> allow) {
        this.allow = allow;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {

        // Starts as skip, so a null field, a null annotation collection, or a field without the
        // annotation is left out. Example: with Expose, Tag's primary and rowType pass and tagName
        // is skipped.
        boolean skip = true;
        if (f != null) {
            Collection<Annotation> annotationList = f.getAnnotations();
            if (annotationList != null) {
                for (Annotation annotation : annotationList) {
                    if (annotation.annotationType() == allow) {
                        skip = false;
                        break;
                    }
                }
            }
        }
        return skip;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
