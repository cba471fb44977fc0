/*
 * Contract for per-frame settings keyed by frame name: folded state, new-mark read date and
 * BHSTProperties detail, read back as two maps.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.Frame;

public interface FrameDao {

	void update(String name, boolean folded);

	void update(List<Frame> frames);

	void update(Map<BaseFrame, BHSTProperties> frameAndDetailMap);

	Map<String, FrameDaoImpl.FrameProperties> getMap();

	Map<String, BHSTProperties> getDetailMap();

	void delete();

}
