/*
 * Lets a worker hand back the exception that ended its work so a later callback can report it.
 */
package jp.quatenex.pick.android.common.helper;

public interface ExceptionAware {
    public void setException(Exception e);
}
