/*
 * Event built from the given page type with the fixed values "bas" and "launch"; its pageType()
 * override returns null.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * 起動のイベント (bas.launch)。
 *
 * @deprecated EventCollector.appStart が送る。
 */
@Deprecated
@Immutable
public class LaunchEvent extends Event {

    public LaunchEvent(String pageType) {
        super(pageType, "bas", "launch");
    }

    @Override
    protected String pageType() {
        return null;
    }
}
