package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

/**
 * Holds my-stamp ids queued for later clean-up, kept in the "name" column.
 */
public interface CleanUpReservedMyStampDao {
    /**
     * delete all
     */
    void delete();

    /**
     * delete by myStampId
     */
    void delete(String myStampId);

    /**
     * insert collection
     */
    void insert(List<String> myStampIds);

    /**
     * insert item
     */
    void insert(String myStampId);

    List<String> getList();
}
