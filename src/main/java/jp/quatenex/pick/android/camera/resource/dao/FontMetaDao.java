/*
 * Contract for per-font metadata keyed by numeric font id, covering a new-mark read date and a
 * locked flag, with reads returned as maps.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.FontMeta;

public interface FontMetaDao {

	Map<Long, FontMeta> getMap();

	void update(long fontId, Date date);

	void delete();

	void update(List<FontMeta> fontMetas);

	Map<Long, FontMeta> getUnlockedMap();

	void updateLocked(long fontId, boolean locked);

}
