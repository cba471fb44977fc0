package jp.quatenex.android.commons.util;

import java.util.Collection;

/**
 * Null-safe collection checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @return true when the collection is null or has no element
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Treats null like empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }
}
