/*
 * Keeps new-mark entries, each an id paired with a type, in the "newmark" table. Batch inserts and
 * batch deletes each run in one transaction, getList returns entries newest first, and the
 * no-argument delete clears the table. Every public method calls doLazyLoad before using getDB().
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.common.model.NewMarkType;

import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;

public class NewMarkDaoImpl extends BaseDao implements NewMarkDao {

	public NewMarkDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void insert(List<NewMarkInfo> newMarkItems) {
		doLazyLoad();
		// The whole batch commits only once the loop ends and setTransactionSuccessful runs, so a
		// failure part way leaves none of it committed. Each item needs a non-null type, because
		// its value is stored.
		try {
			getDB().beginTransaction();
			for (NewMarkInfo item : newMarkItems) {
				ContentValues values = new ContentValues();
				// The row's "_id" is assigned by the database, and getList orders by that value.
				values.put("id", item.id);
				values.put("type", item.type.value);
				getDB().insert("newmark", null, values);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public void delete(List<NewMarkInfo> delList) {
		doLazyLoad();
		try {
			getDB().beginTransaction();
			for (NewMarkInfo item : delList) {
				// Matches on both id and type, as equals does. Every row with that pair is
				// removed, so duplicate rows go together.
				String whereClause = "id=? AND type=?";
				String[] whereArgs = new String[] { Long.toString(item.id), item.type.value };
				getDB().delete("newmark", whereClause, whereArgs);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public List<NewMarkInfo> getList() {
		doLazyLoad();
		List<NewMarkInfo> list = new ArrayList<NewMarkInfo>();

		Cursor cursor = null;
		String orderBy = "_id desc";

		try {
			cursor = getDB().query("newmark", null, null, null, null, null, orderBy);

			while (cursor.moveToNext()) {
				list.add(populateItem(cursor));
			}
		} catch (Exception e) {
			// A query or read failure is only logged, and the caller gets the rows read before it,
			// possibly none.
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private NewMarkInfo populateItem(Cursor cursor) {
		return new NewMarkInfo(cursor.getLong(cursor.getColumnIndex("id")),
				NewMarkType.getNewMarkTypeFromValue(cursor.getString(cursor.getColumnIndex("type"))));
	}

	@Override
	public void delete() {
		doLazyLoad();
		// Clears every row in one statement, outside any transaction.
		getDB().delete("newmark", null, null);
	}
}
