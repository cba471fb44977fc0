/*
 * Reloads content, either fully with a boolean result or from one picture's Uri and orientation.
 */
package jp.quatenex.gallery.android.camera;

import android.net.Uri;

public interface Refreshable {
    public boolean refresh();

    public void refreshWithOnePicture(Uri photoUri, int orientation);
}
