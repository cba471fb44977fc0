/*
 * Keeps recently used names per HistoryType in the history table, together with a scale, the user
 * hash and, for photo my stamps, a new-mark flag. addHistory moves a name to the newest position.
 * When the type already has type.max rows for the current user hash, it also evicts the oldest of
 * them. Readers return entries newest first as HistoryDaoItem objects and do not filter by user
 * hash. Colours are stored as decimal strings through the same history path.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

public class HistoryDaoImpl extends BaseDao implements HistoryDao {

    /**
     * One history entry. Only the four-argument constructor sets type and newmarkable; the other
     * constructors leave type null and newmarkable false. Only the Stamp constructor sets stamp.
     */
    public static class HistoryDaoItem {

        public String name;
        public float  scale = 1.0f;
        public HistoryType type;
        public boolean newmarkable;

        public Stamp stamp;

        public HistoryDaoItem(String name) {
            this.name = name;
        }

        public HistoryDaoItem(HistoryType type, String name, float scale, int newmarkable) {
            this.type = type;
            this.name = name;
            this.scale = scale;
            // Only a stored value of 1 marks the entry as new; any other value reads as false.
            this.newmarkable = newmarkable == 1;
        }

        public HistoryDaoItem(Stamp stamp) {
            this.stamp = stamp;

            this.name = stamp.id;
        }

        public String getName() {
            return this.name;
        }
        public float getScale() {
            return this.scale;
        }

        public static ArrayList<String> getNameList(List<HistoryDaoItem> list) {
            ArrayList<String> result = new ArrayList<String>();
            for (HistoryDaoItem item : list) {
                result.add(item.getName());
            }
            return result;
        }

        /**
         * Entries built from a Stamp return that same object. Every other entry gets a new Stamp
         * that carries only the name as its id and the scale.
         */
        public static List<Stamp> getStampList(List<HistoryDaoItem> list) {
            ArrayList<Stamp> result = new ArrayList<Stamp>();
            for (HistoryDaoItem item : list) {
                Stamp stamp = item.stamp;
                if (stamp == null) {
                    stamp = new Stamp();
                    stamp.id = item.name;
                    stamp.setScale(item.scale);
                }
                result.add(stamp);
            }
            return result;
        }

        /**
         * myStamp Photo New Mark display.
         * Only the photos before the first non-newmarkable one count.
         */
        public static boolean isMyStampNewmarkable(List<HistoryDaoItem> list) {
            if (list == null) return false;

            boolean exitPhoto = false;
            int photoSize = 0;
            int brushSize = 0;
            // Counts MYSTAMP_PHOTO entries marked new until the first photo entry that is not, and
            // counts nothing after that. For example, photo entries new, new, old, new give a
            // count of 2 and return true, while old, new gives 0 and returns false. Entries of
            // other types are skipped.
            for (HistoryDaoItem item : list) {
                if (HistoryType.MYSTAMP_PHOTO.equals(item.type)) {
                    if (!item.newmarkable) {
                        exitPhoto = true;
                    }
                    if (!exitPhoto && item.newmarkable) {
                        photoSize ++;
                    }
                }
            }

            return photoSize > 0 || brushSize > 0;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when their names match, regardless of type, scale or stamp. An
            // item whose name is null equals nothing.
            if (o == null || !(o instanceof HistoryDaoItem) || this.name == null) {
                return false;
            }
            String inputId = ((HistoryDaoItem)o).name;
            return this.name.equals(inputId);
        }
    }

    /**
     * Static, so every instance shares the value, which stays 0 until setUserHash is called.
     */
    private static int userHash = 0;

    public static void setUserHash(int _userHash) {
        userHash = _userHash;
    }

    public HistoryDaoImpl(DBLazyLoadable loadable) {
        super(loadable);
    }

    @Override
    public String addHistory(HistoryType type, String name) {
        doLazyLoad();
        // A new-mark value of -1 means none, so the newmarkable column is left out of the insert.
        return addHistory(type, name, 1.0f, -1);
    }

    @Override
    public String addHistory(HistoryType type, String name, float scale, int newmarkable){
        doLazyLoad();
        ContentValues values = new ContentValues();
        String delName = null;

        // drop any existing entry so the re-added one becomes the newest
        removeHistory(type, name);

        // The eviction count covers only rows of this type for the current user hash, read from
        // the lowest _id up.
        String query = "type=? AND user_hash=?";
        String[] queryArgs = new String[]{ type.typeName, Integer.toString(userHash) };

        Cursor cursor = getDB().query(
                "history",
                null,
                query,
                queryArgs,
                null, null, "_id asc");
        try {
            // The name was removed above, so it does not count against the limit. Example: with
            // type.max 10 and 10 rows stored, the name of the lowest-_id row is removed, and after
            // the new insert the total is 10 again.
            if(cursor.getCount() >= type.max){
                cursor.moveToNext();
                delName = cursor.getString(cursor.getColumnIndex("name"));
                removeHistory(type, delName);
            }
        } finally {
            cursor.close();
        }

        values.put("type", type.typeName);
        values.put("name", name);
        values.put("scale", scale);
        values.put("user_hash", userHash);
        // The new-mark flag is stored only for MYSTAMP_PHOTO entries; for any other type the
        // column is left unset.
        if (isMyStamp(type) && newmarkable != -1) {
            values.put("newmarkable", newmarkable);
        }
        getDB().insert("history", null, values);
        // Returns the evicted name, or null when nothing was evicted.
        return delName;
    }

    private boolean isMyStamp(HistoryType type) {
        return HistoryType.MYSTAMP_PHOTO.equals(type);
    }

    @Override
    public void removeAllHistory(HistoryType type){
        doLazyLoad();
        // The filter checks only the type, so rows for every user hash are removed; removeHistory
        // below behaves the same way.
        String where = "type=?";
        String[] whereArgs = { type.typeName };
        getDB().delete("history", where, whereArgs);
    }

    @Override
    public void removeHistory(HistoryType type, String name){
        doLazyLoad();
        String where = "type=? AND name=?";
        String[] whereArgs = { type.typeName, name };
        getDB().delete("history", where, whereArgs);
    }

    @Override
    public void delete(){
        doLazyLoad();
        getDB().delete("history", null, null);
    }

    @Override
    public ArrayList<HistoryDaoItem> getMyStampLists() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        doLazyLoad();

        ArrayList<HistoryDaoItem> list = new ArrayList<HistoryDaoItem>();
        // Only photo my stamps are collected, newest first.
        list.addAll(getMyStampList(HistoryType.MYSTAMP_PHOTO));

        profiler.tockWithDebug("HistoryDaoImpl.getMyStampLists");

        return list;
    }

    @Override
    public ArrayList<String> getBrushList() {
        return HistoryDaoItem.getNameList(getList(HistoryType.BRUSH));
    }

    @Override
    public ArrayList<String> getMyStampBrushList() {
        return HistoryDaoItem.getNameList(getMyStampList(HistoryType.MYSTAMP_BRUSH));
    }

    @Override
    public ArrayList<HistoryDaoItem> getMyStampList(HistoryType type) {
        loadable.doLazyLoad();
        ArrayList<HistoryDaoItem> list = new ArrayList<HistoryDaoItem>();

        String query = "type=?";
        String[] queryArgs = new String[]{ type.typeName };

        // Unlike the count in addHistory, this query does not filter by user hash.
        Cursor cursor = getDB().query(
                "history",
                null,
                query,
                queryArgs,
                null, null, "_id desc");
        try {
            int count = cursor.getCount();
            // An empty result returns at once, and the finally block still closes the cursor.
            if (count == 0) return list;

            int nColumn = cursor.getColumnIndex("name");
            int sColumn = cursor.getColumnIndex("scale");
            int mColumn = cursor.getColumnIndex("newmarkable");

            LOG.info("query result - " + count);
            while(cursor.moveToNext()) {
                HistoryDaoItem item = new HistoryDaoItem(type, cursor.getString(nColumn), cursor.getFloat(sColumn), cursor.getInt(mColumn));
                list.add(item);
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    @Override
    public ArrayList<HistoryDaoItem> getList(HistoryType type){
        doLazyLoad();
        HandyProfiler profiler = new HandyProfiler(LOG);

        ArrayList<HistoryDaoItem> list = new ArrayList<HistoryDaoItem>();

        String query = "type=?";
        String[] queryArgs = new String[]{ type.typeName };

        Cursor cursor = getDB().query(
                "history",
                null,
                query,
                queryArgs,
                null, null, "_id desc");
        try {
            final int count = cursor.getCount();
            if (count == 0) return list;

            final int nColumn = cursor.getColumnIndex("name");
            final int sColumn = cursor.getColumnIndex("scale");
            final int mColumn = cursor.getColumnIndex("newmarkable");

            LOG.info("query result - " + count);
            while(cursor.moveToNext()) {
                HistoryDaoItem item = new HistoryDaoItem(type, cursor.getString(nColumn), cursor.getFloat(sColumn), cursor.getInt(mColumn));
                list.add(item);
            }
        } finally {
            cursor.close();

            // The timing is logged only in debug builds, and it runs even on the early empty
            // return.
            if(AppConfig.isDebug()) profiler.tockWithDebug("HistoryDaoImpl.getList");
        }

        return list;
    }

    @Override
    public void removeHistoryList(HistoryType type, List<String> list){
        doLazyLoad();
        // An empty list returns before any SQL is built, so nothing is deleted.
        if(list.isEmpty()){
            return;
        }
        StringBuilder bui = new StringBuilder();
        bui.append("type=? AND ");

        bui.append("name IN (");
        int size = list.size();

        String[] whereArgs = new String[size + 1];
        whereArgs[0] = type.typeName;

        // Example: names a, b and c build "type=? AND name IN (?, ?, ?)" with whereArgs {typeName,
        // a, b, c}. A comma follows every placeholder except the last.
        for (int i = 0; i < size; i++) {
            bui.append("?");
            whereArgs[i + 1] = String.valueOf(list.get(i));

            if(i != size - 1){
                bui.append(", ");
            }
        }

        bui.append(")");

        getDB().delete("history", bui.toString(), whereArgs);
    }

    @Override
    public void addColor(boolean isFont, int color) {
        // The colour is stored as a decimal string under OUT_LINE_COLOR for fonts and COLOR
        // otherwise; for example, 0xFFFF0000 is stored as "-65536". It goes through addHistory, so
        // the same eviction applies.
        addHistory(isFont ? HistoryType.OUT_LINE_COLOR : HistoryType.COLOR, Integer.toString(color));
    }

    @Override
    public ArrayList<Integer> getColorList(boolean isFont) {
        ArrayList<HistoryDaoItem> list = getList(isFont ? HistoryType.OUT_LINE_COLOR : HistoryType.COLOR);
        ArrayList<String> strList = new ArrayList<String>();
        for(HistoryDaoItem item : list) {
            strList.add(item.name);
        }
        return parseColorList(strList);
    }

    private ArrayList<Integer> parseColorList(ArrayList<String> strList) {
        ArrayList<Integer> intList = new ArrayList<Integer>();
        for(String item : strList) {
            try {
                int value = Integer.parseInt(item);
                intList.add(value);
            }
            catch(NumberFormatException e) {
                // An entry that does not parse is left out of the result and is removed from COLOR
                // history, whichever type the list was read from.
                removeHistory(HistoryType.COLOR, item);
                LOG.warn(e);
            }
        }
        return intList;
    }

    @Override
    public void update(HistoryType type) {
        doLazyLoad();
        ContentValues values = new ContentValues();
        // Sets newmarkable to 0 on every row of the type across all user hashes, so items read
        // afterwards report newmarkable as false.
        values.put("newmarkable", 0);

        String query = "type= ?";
        String[] queryArgs = new String[]{ type.typeName };
        getDB().update("history", values, query, queryArgs);
    }
}
