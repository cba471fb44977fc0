package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;

/**
 * History entries are scoped to the current user hash in the implementation.
 */
public interface TextHistoryDao {
	/**
	 * Add the item to History list.
	 * When the maximum count of list exceeded, it will delete the oldest item.
	 * 
	 * @param config to add.
	 * @return name of deleted config.
	 */
	String addAndDeleteIfMaxExceeded(TextHistory config);
	
	List<TextHistory> getList();
	
	List<TextHistory> getList(FontType fontType, String fontId);
	
	void delete(String name);
	
	void delete();
}
