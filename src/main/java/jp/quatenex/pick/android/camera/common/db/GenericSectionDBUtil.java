/*
 * Loads and updates generic section metadata through DatabaseAsyncTask, using the DBContainer
 * taken from the bean container. load stores the DAO's map in a field and then notifies the
 * listener, so getMap returns null until the first load finishes. update writes a folded flag and
 * reports nothing back. The class also defines fixed ids for the two history sections and a range
 * test for downloaded font sections.
 */
package jp.quatenex.pick.android.camera.common.db;

import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;

public class GenericSectionDBUtil {

	public static final long SS_ID_0_HISTORY = 200;

	public static final long SS_ID_1_PHOTO_HISTORY = 201;

	/**
	 * Section ids 300, 301 and 302 are the downloaded font sections (app, system and English
	 * language); 303 to 305 are the downloadable ones.
	 */
	public static boolean isDownloadedFontSection(long sectionId) {
		// Inclusive at both ends: 300 and 302 pass, while 299 and 303 do not.
		return sectionId >= 300 && sectionId <= 302;
	}

    private Map<Long, GenericSectionMeta> genericSectionMeta;

	public Map<Long, GenericSectionMeta> getMap() {
		return genericSectionMeta;
	}

	public void load(final OnGenericSectionLoadListener listener) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {

				BeanContainer container = BeanContainerImpl.instance();
				DBContainer dbContainer = container.getBean(DBContainer.class);
				// Replaces any earlier map; callers read it back through getMap.
				genericSectionMeta = dbContainer.genercSectionMetaDao.getMap();

				return true;
			}

			@Override
			protected void onSucceeded() {
				// A null listener is allowed and is simply not notified.
				if (listener != null) {
					listener.onDataLoaded();
				}
			}
		};
		dbTask.execute();
	}

	public void update(final long sectionId, final boolean folded) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {

				BeanContainer container = BeanContainerImpl.instance();
				DBContainer dbContainer = container.getBean(DBContainer.class);
				// Stores the folded state of one section; onSucceeded is empty, so callers get no
				// notice when the write finishes.
				dbContainer.genercSectionMetaDao.update(sectionId, folded);

				return true;
			}

			@Override
			protected void onSucceeded() {
			}
		};
		dbTask.execute();
	}

	public interface OnGenericSectionLoadListener {
		void onDataLoaded();
	}
}
