/*
 * Picks a displayable text for an exception: the localized message if non-empty, otherwise the
 * plain message, otherwise the class's simple name.
 */
package jp.quatenex.pick.android.camera.common.util;

import jp.quatenex.android.commons.lang.StringUtils;

public class ExceptionUtil {

    public static String getSimpleMessageFromException(Exception e) {
        return StringUtils.isNotEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage()
                : StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
    }

}
