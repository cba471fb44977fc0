/*
 * Contract for date-time font entries grouped by section id: replace or read one section's list,
 * read or clear all entries, and group all entries by stamp id.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;

public interface DateTimeFontDao {
    public void delete(long sectionId);
    public void insert(long sectionId, List<DateTimeFont> list);
    public List<DateTimeFont> getList(long sectionId);
    public List<DateTimeFont> getList();
    public void delete();
    public Map<String, List<DateTimeFont>> getListWithStampIdMap();
}
