package jp.quatenex.android.commons.util;

/**
 * A LocaleSelector over a set of locale flags: the supported flags, of which some are selected.
 */
public interface LocaleSelectSet extends LocaleSelector {

    /**
     * A flag made supported is not selected until setAll is called.
     */
    void setSupported(LocaleFlag flag);

    /**
     * The selection is cleared too, so no selected flag is left unsupported.
     */
    void unsetSupportedAll();

    /**
     * Selects every supported flag.
     */
    void setAll();
}
