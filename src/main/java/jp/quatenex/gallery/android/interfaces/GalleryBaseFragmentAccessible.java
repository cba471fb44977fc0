/*
 * Declares no members of its own and only inherits the Refreshable contract.
 */
package jp.quatenex.gallery.android.interfaces;

import jp.quatenex.gallery.android.camera.Refreshable;

public interface GalleryBaseFragmentAccessible extends Refreshable {
}
