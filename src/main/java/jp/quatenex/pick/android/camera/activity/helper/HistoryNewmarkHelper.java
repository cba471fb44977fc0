package jp.quatenex.pick.android.camera.activity.helper;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;

public class HistoryNewmarkHelper {
	/**
	 * 갱신처리시 사용.
	 * historyType에 해당하는 history의 newmarkable값을 false로 하고 history db를 갱신한다.
	 */
	public static void updateDateHistoriesSync(){
		// Only MYSTAMP_PHOTO is refreshed here; adding a type to this list runs both steps below
		// for it as well.
		ArrayList<HistoryType> types = new ArrayList<HistoryType>();
		types.add(HistoryType.MYSTAMP_PHOTO);
		
		// 1. newmarkable변경
		for (HistoryType type : types){
			// The in-memory container is updated before the DB write, so that update(type) runs
			// after the newmark flags are already cleared.
			refreshDateHistories(type, System.currentTimeMillis());			
			// 2. history db를 리프래쉬해주기.(sync하기 위해서)
			DBContainer dbContainer = BeanContainerImpl.instance().getBean(DBContainer.class);
			dbContainer.historyDao.update(type);
		}
		
	}
	
	
	/**
	 * Clears newmarkable on every history item of the given type and stores the copied list back
	 * into the container.
	 */
	private static void refreshDateHistories(HistoryType type, long dateTime) {
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		@SuppressWarnings("deprecation")
		List<HistoryDaoImpl.HistoryDaoItem> list = overviewContainer.getHistories();;
		List<HistoryDaoImpl.HistoryDaoItem> refreshList = new ArrayList<HistoryDaoImpl.HistoryDaoItem>();
		// The loop changes the items themselves, not the list, so the old list shares the same
		// cleared items.
		refreshList.addAll(list);

		for(HistoryDaoImpl.HistoryDaoItem item : refreshList){
			if(type.equals(item.type)){
				item.newmarkable = false;
			}
		}
		overviewContainer.setHistories(refreshList);
	}
	
	/**
	 * Removes the items of the given type from a copy while walking the container's own list; the
	 * copy, which no longer holds those items, is what gets stored.
	 */
	public static void refreshDeleteAllHistories(HistoryType type) {
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		@SuppressWarnings("deprecation")
		List<HistoryDaoImpl.HistoryDaoItem> list = overviewContainer.getHistories();
		List<HistoryDaoImpl.HistoryDaoItem> refreshList = new ArrayList<HistoryDaoImpl.HistoryDaoItem>();
		refreshList.addAll(list);
		
		for(HistoryDaoImpl.HistoryDaoItem item : list){
			if(type.equals(item.type)){
				// Removing from refreshList rather than list avoids a
				// ConcurrentModificationException, since list is the one being iterated.
				refreshList.remove(item);
			}
		}
		
		overviewContainer.setHistories(refreshList);
	}	
	
	/**
	 * Same removal as refreshDeleteAllHistories, followed by a history DB update for the type.
	 */
	public static void refreshDeleteHistories(HistoryType type) {
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		@SuppressWarnings("deprecation")
		List<HistoryDaoImpl.HistoryDaoItem> list = overviewContainer.getHistories();
		List<HistoryDaoImpl.HistoryDaoItem> refreshList = new ArrayList<HistoryDaoImpl.HistoryDaoItem>();
		refreshList.addAll(list);
		
		for(HistoryDaoImpl.HistoryDaoItem item : list){
			if(type.equals(item.type)){
				refreshList.remove(item);
			}
		}
		
		overviewContainer.setHistories(refreshList);
		// history db를 리프래쉬해주기.(sync하기 위해서)
		DBContainer dbContainer = BeanContainerImpl.instance().getBean(DBContainer.class);
		dbContainer.historyDao.update(type);
	}	
}
