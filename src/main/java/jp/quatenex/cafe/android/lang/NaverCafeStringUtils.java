package jp.quatenex.cafe.android.lang;

/**
 * The string checks of the gallery library; they are those of the commons StringUtils.
 */
public class NaverCafeStringUtils extends jp.quatenex.android.commons.lang.StringUtils {
}
