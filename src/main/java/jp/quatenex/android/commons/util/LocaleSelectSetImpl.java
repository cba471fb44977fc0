package jp.quatenex.android.commons.util;

import java.util.EnumSet;
import java.util.Locale;

import jp.quatenex.android.commons.annotation.NotThreadSafe;

/**
 * A LocaleSelectSet. A new set supports every flag, selects none, and defaults to English.
 */
@NotThreadSafe
public class LocaleSelectSetImpl implements LocaleSelectSet {

    /**
     * Selected flags are always a subset of the supported ones. Only setAll adds to the selection,
     * and unsetSupportedAll clears both sets.
     */
    private final EnumSet<LocaleFlag> supported;

    private final EnumSet<LocaleFlag> selected;

    private LocaleFlag defaultFlag;

    public LocaleSelectSetImpl() {
        supported = EnumSet.allOf(LocaleFlag.class);
        selected = EnumSet.noneOf(LocaleFlag.class);
        defaultFlag = LocaleFlag.en;
    }

    /**
     * A copy of the given set; later changes to either do not reach the other.
     */
    public LocaleSelectSetImpl(LocaleSelectSetImpl src) {
        // EnumSet.copyOf of an EnumSet works even when the set is empty.
        supported = EnumSet.copyOf(src.supported);
        selected = EnumSet.copyOf(src.selected);
        defaultFlag = src.defaultFlag;
    }

    @Override
    public void setSupported(LocaleFlag flag) {
        supported.add(flag);
    }

    @Override
    public void unsetSupportedAll() {
        supported.clear();
        selected.clear();
    }

    @Override
    public void setAll() {
        selected.addAll(supported);
    }

    @Override
    public void setDefault(LocaleFlag flag) {
        defaultFlag = flag;
    }

    @Override
    public Locale select(Locale locale) {
        // A locale with no flag, or whose flag is supported but not selected, falls back to the
        // default flag's locale.
        final LocaleFlag flag = LocaleFlag.getInstance(locale);
        if (flag != null && selected.contains(flag)) {
            return flag.locale;
        }
        return defaultFlag.locale;
    }
}
