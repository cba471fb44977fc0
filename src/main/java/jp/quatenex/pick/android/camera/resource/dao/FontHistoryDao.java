/*
 * Declares storage for a history of GenericFont entries: an add operation, single or full
 * deletion, and a list read.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.GenericFont;

public interface FontHistoryDao {

  void addAndDeleteIfMaxExceeded(GenericFont genericFont);

  void delete(GenericFont genericFont);

  void delete();

  List<GenericFont> getList();
}
