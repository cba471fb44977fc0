/*
 * Tracks which items carry a "new" mark after an app update and loads the visible marks in the
 * background. The task from buildTask runs VersionUpdateCommand, which reads the stored marks and
 * compares the installed versionCode with the one saved in BasicPreference. When they differ and
 * an older version was saved, it inserts marks for filters, live filters and brush sections newer
 * than that version, may flag a tooltip and saves the new version. onResult then publishes the
 * list, sets loaded and calls every registered listener. disableNewMark drops marks from memory at
 * once and from the database asynchronously.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.model.attribute.VersionAwareType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.live.model.LiveFilterType;
import jp.quatenex.pick.android.camera.resource.dao.NewMarkDao;
import jp.quatenex.pick.android.camera.resource.dao.NewMarkDao.NewMarkInfo;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

/**
 * 버전 업데이트 시 처리 헬퍼
 * 
 */
public class VersionUpdateHelper {

	private static final LogObject LOG = new LogObject("njapp");

	private Context context;
	/**
	 * Stays 0 until initCurrentVersion succeeds, and the command retries the lookup while it is
	 * still 0.
	 */
	private int appVersionCode; // 현재 실행되고 있는 버전

	/**
	 * Replaced as a whole by the command's list when loading succeeds, and read by
	 * isNewMarkVisible and isNewMarkEmpty.
	 */
	private List<NewMarkInfo> visibleNewMarkList = new ArrayList<NewMarkInfo>();

	private Set<OnNewMarkLoadListener> onLoadListenerSet = new HashSet<OnNewMarkLoadListener>();

	private boolean loaded;

	public VersionUpdateHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call creates a new command with its own DBContainer, which that command closes in its
	 * finally block after running.
	 */
	public HandySerialAsyncTaskEx buildTask(){
		return new HandySerialAsyncTaskEx(new VersionUpdateCommand());
	}

	private void initCurrentVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure appVersionCode stays 0, and the command then returns early with only the
			// stored marks.
			LOG.warn(e);
		}
	}

	private void updateNewMarkDB(NewMarkDao db, int oldVersionCode) {
		// 각종 VersionAware Type의 new update
		insertNewMarkAtVersionAware(db, oldVersionCode, FilterType.values(), NewMarkType.FILTER);
		insertNewMarkAtVersionAware(db, oldVersionCode, LiveFilterType.values(), NewMarkType.LIVE_FILTER);
		insertBrushNewMark(db, oldVersionCode);
	}

	private void insertNewMarkAtVersionAware(NewMarkDao db, int oldVersionCode, VersionAwareType[] values, NewMarkType type) {
		List<NewMarkInfo> insertList = new ArrayList<NewMarkInfo>();
		for (VersionAwareType versionAwareType : values) {
			// Uses a strict comparison. With an old version of 40, a type with versionCode 42 is
			// marked, but a type with versionCode 40 is not.
			if (oldVersionCode < versionAwareType.getVersionCode()) {
				insertList.add(new NewMarkInfo(versionAwareType.getTypeId(), type));
			}
		}
		db.insert(insertList);
	}
	
	private void insertBrushNewMark(NewMarkDao db, int oldVersionCode) {
		List<NewMarkInfo> insertList = new ArrayList<NewMarkInfo>();
		for (BrushTabType type : BrushTabType.values()) {
			List<BrushGridItem> separatorItemList = type.getSeparatorList();
			for (BrushGridItem brushGridItem : separatorItemList) {
				// Brush marks are keyed by the sectionId of each tab's separator items, not by
				// individual brushes.
				if (oldVersionCode < brushGridItem.versionCode) {
					insertList.add(new NewMarkInfo(brushGridItem.sectionId, NewMarkType.BRUSH));
				}
			}
		}
		db.insert(insertList);
	}

	public boolean isNewMarkVisible(long id, NewMarkType type) {
		// Until a load succeeds, every mark reads as invisible.
		if(loaded == false) {
			return false;
		}
		NewMarkInfo key = new NewMarkInfo(id, type);
		return visibleNewMarkList.contains(key);
	}

	public void disableNewMark(final List<NewMarkInfo> list) {
		// Memory is updated before the background delete runs. If that delete fails, the marks
		// stay hidden in memory and a temporary error toast is shown.
		visibleNewMarkList.removeAll(list);
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			DBContainer db = new DBContainer();

			@Override
			public boolean executeExceptionSafely() throws Exception {
				db.newMarkDao.delete(list);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// Closes the container whether or not the delete succeeded.
				db.close();
				if (!result) {
					CustomToastHelper.showExceptionTemporalError();
				}
			}
		});
		task.execute();
	}

	public boolean isNewMarkEmpty(NewMarkType type) {
		// Returns true when no visible entry has the given type, which includes an empty list
		// before any load.
		if (!visibleNewMarkList.isEmpty()) {
			for (NewMarkInfo entry : visibleNewMarkList) {
				if (entry.type == type) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void addOnLoadListener(OnNewMarkLoadListener listener) {
		if(listener != null) {
			onLoadListenerSet.add(listener);
		}
	}

	public void removeOnLoadListener(OnNewMarkLoadListener listener) {
		if(listener != null) {
			onLoadListenerSet.remove(listener);
		}
	}

	public static interface OnNewMarkLoadListener {
		void onLoaded();
	}
	
	private final class VersionUpdateCommand implements HandyAsyncCommandEx {
		/**
		 * An update from any stored version below this value sets the stamp-brush smart tooltip
		 * flag.
		 */
		static final int NEW_BRUSH_INCLUDED_VERSION_CODE = 42;
		DBContainer db;
		
		private List<NewMarkInfo> newMarkList = new ArrayList<NewMarkInfo>();
		
		VersionUpdateCommand(){
			db = new DBContainer();
		}
		
		@Override
		public boolean executeExceptionSafely() throws Exception {
			try {
				NewMarkDao newMarkDao = db.newMarkDao;
				// The list is read before the version check, so even the early return below
				// publishes the marks already stored.
				newMarkList.addAll(newMarkDao.getList());
				
				// 1. 현재 app version을 얻어온다.
				if(appVersionCode == 0) {
					initCurrentVersion(context);
					if(appVersionCode == 0) {
						// Without a known app version, the command ends successfully with the
						// stored marks and changes nothing.
						return true;
					}
				}
				
				// 2. 이전 version을 얻어온다.
				BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();
				int oldVersionCode = basicPreference.getLatestVersionCode();
				
				// 3. 현재 버전과 이전 버전이 다르면 -> 각종 재설정 수행
				if (oldVersionCode != appVersionCode) {

					// 3a. 과거 버전이 설치된 적이 없으면(0) 건너뜀.
					if (oldVersionCode == 0) {
						// With no previously saved version, only the current one is recorded, so
						// no marks are inserted on that first run.
						basicPreference.setLatestVersionCode(appVersionCode);
					} else {
						// 3b. 이전 버전이 설치되었었으면, 이전 버전 이후에 추가된 정보를 DB에 넣어줌
						updateNewMarkDB(newMarkDao, oldVersionCode);
						updateTooltipPrefrerence(oldVersionCode);
						
						// 3c. 현재 버전으로 업데이트
						basicPreference.setLatestVersionCode(appVersionCode);
						
						// 4. 정상적으로 모든 업데이트가 완료되면, newMarkList 값 갱신
						newMarkList.clear();
						// Re-read so that the published list includes the rows just inserted.
						newMarkList.addAll(newMarkDao.getList());
					}
				}
				return true;
			}finally {
				// The finally block closes the container on every path, including the early return
				// and any exception.
				db.close();
			}
		}

		private void updateTooltipPrefrerence(int oldVersionCode) {
			if(oldVersionCode < NEW_BRUSH_INCLUDED_VERSION_CODE) {
				TooltipPreferenceBoImpl.instance().setNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_STAMP_BRUSH.tooltipId, true);
			}
		}

		@Override
		public void onResult(boolean result, Exception e) {
			// On failure the previous list is kept but loaded becomes false, so isNewMarkVisible
			// reports false while isNewMarkEmpty still reads the old list.
			if(result) visibleNewMarkList = newMarkList;  
			loaded = result;

			// callback
			Iterator<OnNewMarkLoadListener> iter = onLoadListenerSet.iterator();
			// Listeners are called after both success and failure, so they can check isLoaded.
			while (iter.hasNext()) {
				OnNewMarkLoadListener listener = iter.next();
				listener.onLoaded();
			}
		}
	}
}
