/*
 * Font download service contract, typed to LocaledFont items.
 */
package jp.quatenex.pick.android.camera.resource.service;

import jp.quatenex.pick.android.camera.resource.model.LocaledFont;

public interface FontDownloadService extends DownloadService<LocaledFont> {
}
