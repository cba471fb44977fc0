/*
 * Lets a caller move to a page picked by a hint and an orientation, and turn paging on or off.
 */
package jp.quatenex.gallery.android.camera;

public interface PageScrollable {
    public void gotoPageByHint(String hint, int orientation);
    public void setPageable(boolean enable);
}
