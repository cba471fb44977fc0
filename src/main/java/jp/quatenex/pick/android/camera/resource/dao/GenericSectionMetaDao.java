/*
 * Contract for per-section metadata holding a folded flag: read one entry or all of them, record a
 * flag, or clear everything.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;

public interface GenericSectionMetaDao {

    public GenericSectionMeta get(long sectionId);

    public void update(long sectionId, boolean folded);

    public Map<Long, GenericSectionMeta> getMap();

    public void delete();
}
