/*
 * Event built from the given page type with the fixed values "bas" and "initialize", whose
 * pageType() override reports null.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * 初回起動のイベント (bas.initialize)。
 *
 * @deprecated EventCollector.appStart が送る。
 */
@Deprecated
@Immutable
public class InitializeEvent extends Event {

    public InitializeEvent(String pageType) {
        super(pageType, "bas", "initialize");
    }

    @Override
    protected String pageType() {
        return null;
    }
}
