/*
 * Contract for a recently-used history kept per HistoryType. It covers adding and removing names,
 * colours kept as history entries, listing entries and my stamps, clearing history, and resetting
 * the new marks of a type.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.deco.model.HistoryType;

public interface HistoryDao {
    String addHistory(HistoryType type, String name);
    String addHistory(HistoryType type, String name, float scale, int newMark);

    void removeHistory(HistoryType type, String name);
    void removeHistoryList(HistoryType type, List<String> list);

    void addColor(boolean isFont, int color);
    ArrayList<Integer> getColorList(boolean isFont);

    /**
     * The list methods return the nested item type of HistoryDaoImpl, so this contract is tied to
     * that class.
     */
    ArrayList<HistoryDaoImpl.HistoryDaoItem> getMyStampLists();
    ArrayList<HistoryDaoImpl.HistoryDaoItem> getList(HistoryType type);
    ArrayList<HistoryDaoImpl.HistoryDaoItem> getMyStampList(HistoryType type);

    /** Names of the recently used brushes, newest first. */
    ArrayList<String> getBrushList();
    /** Names of the recently used brush-drawn my stamps, newest first. */
    ArrayList<String> getMyStampBrushList();

    void removeAllHistory(HistoryType type);
    void delete();

    void update(HistoryType type);
}
