/*
 * Declares storage for date-font records keyed by manual section id, plus a whole-table listing
 * grouped by stamp id.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.DateFont;

public interface DateFontDao {

  void insert(long manualSectionId, List<DateFont> dateFonts);

  List<DateFont> getList(long manualSectionId);

  List<DateFont> getList();

  void delete(long manualSectionId);

  void delete();

  Map<String, List<DateFont>> getListWithStampIdMap();

}
