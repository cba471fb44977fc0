package jp.quatenex.android.commons.util;

import java.util.Locale;

/**
 * Chooses the locale an application shows for a requested locale.
 */
public interface LocaleSelector {

    /**
     * @return the locale to use for the requested one: its own flag's locale when that is
     *         selectable, otherwise the default's
     */
    Locale select(Locale locale);

    /**
     * Sets the flag whose locale is used when a requested locale is not selectable.
     */
    void setDefault(LocaleFlag flag);
}
