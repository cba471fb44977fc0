/*
 * Declares storage for downloaded-font records keyed by font id: a full-record write, a
 * status-only update, single and list reads, and per-id or whole-table deletion.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;

public interface DownloadedFontDao {

  void update(DownloadedFont downloadedFont);

  void delete(long id);

  void delete();

  void update(long id, DownloadStatus downloadStatus);

  DownloadedFont get(long id);

  List<DownloadedFont> getDownloadedList();

  List<DownloadedFont> getList();

}
