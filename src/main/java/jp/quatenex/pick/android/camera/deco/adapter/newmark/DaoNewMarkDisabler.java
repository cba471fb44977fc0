/*
 * Marks stamp sections, frames or fonts as read for their new-item marker. It first sets a
 * last-read date on each object in memory and then writes the same date through the DAOs on a
 * background task. disable copies the set and stamps each object via setLastReadDateOfNewMark,
 * then hands the copy to an async command that runs updateDB. updateDB opens a DBContainer,
 * dispatches on the type and closes the container in a finally block. If the write reports
 * failure, a temporary error toast is shown and the in-memory dates stay as they were set.
 */
package jp.quatenex.pick.android.camera.deco.adapter.newmark;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.frame.FramePropertyModel;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

/**
 * @param <T>
 */
public class DaoNewMarkDisabler<T> implements NewMarkDisable<T> {
	/**
	 * Tag for the profiler that times the database write in debug builds.
	 */
	private final static LogObject LOG = new LogObject("database");

	/**
	 * Updates the in-memory objects at once and writes the same date to the database on a
	 * background task. NewMarkType.STAMP (section metas), FRAME (frame models) and TEXT (fonts) are accepted; any other type
	 * throws before anything changes.
	 */
	public void disable(Set<T> disableNewMarkSet, NewMarkType type) {
		// An empty set returns before any task starts, so even an unsupported type is ignored
		// silently in that case.
		if (disableNewMarkSet.isEmpty()) {
			return;
		}

		// 最後に読んだ日付をメモリ上で更新する
		final Set<T> copiedSet = new HashSet<T>(disableNewMarkSet);
		// A single Date instance is shared by the memory update and the background write, so both
		// carry the identical timestamp.
		final Date currentDate = new Date(System.currentTimeMillis());

		// Iterates the copy, which the background write also uses, so changes the caller makes to
		// its own set afterwards don't change which rows get written.
		for (T obj : copiedSet) {
			setLastReadDateOfNewMark(obj, type, currentDate);
		}

		// DBへの書き込みは非同期で行う
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				HandyProfiler profiler = new HandyProfiler(LOG);
				// Types reaching this point have already passed the check in
				// setLastReadDateOfNewMark, so the type check in updateDB does not throw here.
				updateDB(copiedSet, type, currentDate);
				if (AppConfig.isDebug()) {
					profiler.tockWithInfo("DaoNewMarkDisabler.updateDB");

				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// Only the boolean is used; the exception argument is not inspected.
				if (!result) {
					CustomToastHelper.showExceptionTemporalError();
					return;
				}
			}
		});
		task.execute();
	}

	/**
	 * Casts obj according to type, so an object that doesn't match its type raises
	 * ClassCastException. An unsupported type throws on the first element, before any object has
	 * been changed.
	 */
	private void setLastReadDateOfNewMark(T obj, NewMarkType type, Date lastReadDate) {
		// Frames keep their read date on the frame model.
		if (type == NewMarkType.FRAME) {
			((FramePropertyModel) obj).setLastReadDateOfNewMark(lastReadDate);
			return;
		}
		// Fonts keep theirs on the font's meta.
		if (type == NewMarkType.TEXT) {
			((Font) obj).setLastReadDateOfNewMark(lastReadDate);
			return;
		}
		if (type != NewMarkType.STAMP) {
			throw new InvalidParameterException();
		}
		SectionMeta sectionMeta = (SectionMeta) obj;
		sectionMeta.lastReadDateOfNewMark = lastReadDate;
	}

	/**
	 * Frames are written as one batch of their Frame items, without lastReadDate being passed.
	 * Fonts and stamp sections are updated one id at a time with lastReadDate.
	 */
	private void updateDB(Set<T> disableNewMarkSet, NewMarkType type, Date lastReadDate) {
		DBContainer dbContainer = new DBContainer();
		try {
			if (type == NewMarkType.FRAME) {
				List<Frame> frames = new ArrayList<Frame>();
				for (T obj : disableNewMarkSet) {
					FramePropertyModel frame = (FramePropertyModel) obj;
					// Sub frames are left out of the database write even though their in-memory
					// date was set.
					if (!frame.isSubFrame()) {
						frames.add((Frame) frame.item);
					}
				}
				dbContainer.frameDao.update(frames);
				return;
			}
			if (type == NewMarkType.TEXT) {
				for (T obj : disableNewMarkSet) {
					Font font = (Font) obj;
					dbContainer.fontMetaDao.update(font.id, lastReadDate);
				}
				return;
			}
			if (type != NewMarkType.STAMP) {
				throw new InvalidParameterException();
			}
			/*
			 * セクションの新規マークを最後に読んだ日付を更新する
			 */
			for (T obj : disableNewMarkSet) {
				SectionMeta sectionMeta = (SectionMeta) obj;
				dbContainer.stampSectionMetaDao.update(sectionMeta.getSectionId(), lastReadDate);
			}

		} finally {
			// Runs on every early return and when a DAO throws, so the container is always closed.
			dbContainer.close();
		}
	}
}
