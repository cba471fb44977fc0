package jp.quatenex.android.commons.nstat;

/**
 * Hands out the current statistics session.
 */
public interface SessionFactory {

    /**
     * The same Session may be returned on every call.
     */
    Session getSession();
}
