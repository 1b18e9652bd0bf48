package com.calnerio.scadaalarm.model;

import com.calnerio.scadaalarm.exception.DeleteException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;

import java.util.List;

public interface Content<T extends Model> {
    /**
     * Load scopes: rows updated after the cached latest date, rows before the cached earliest
     * date, or everything.
     */
    enum WhereUpdatedAt {
        LATER_THAN_LATEST,
        EARLIER_THAN_EARLIEST,
        ALL
    }

    public final static String PUSH_CHANNEL_CLIENTS = "CLIENTS";

    /**
     * Load all objects managed by this content.
     *
     * @param whereUpdatedAt Whether to load all ids, or only subset where updatedAt is greater or
     *                       less than our saved latest and earliest updatedAt dates.
     * @throws QueryFailedException if the query fails
     */
    void load(WhereUpdatedAt whereUpdatedAt) throws QueryFailedException;

    // Create a writeable copy of the given object.
    T createWriteable(T contentValue);

    /**
     * True once the database load flag has been cleared at least once since the last removeAll.
     */
    boolean isInitialLoadComplete();

    boolean isDatabaseLoadNeeded();

    void setDatabaseLoadNeeded(boolean isNeeded);

    /**
     * update, remove and removeAll set this to true; nothing in the base class resets it, so
     * callers clear it after redrawing.
     */
    void setHasDatasetChanged(boolean hasDatasetChanged);

    // Whether the local dataset has changed, so listeners need to redraw.
    boolean hasDatasetChanged();

    // Update this object in our local dataset.
    void update(T object);

    // Remove this object from our local dataset.
    T remove(T object);

    // Retrieves a locally cached object by its objectId.
    T getObjectById(String objectId);

    // Get back all cached objects in a list
    List<T> toList();

    // Get just these object IDs back as a list of objects
    List<T> fromObjectIds(List<String> objectIds);

    // Get objects back as a list of object IDs
    List<String> toObjectIds(List<T> objects);

    // Remove all locally cached objects and reset earliest and latest updated timestamps.
    void removeAll();

    // Convert our local object to the interface database wants. Or null if fail.
    Object toDatabaseObject(T content);

    // Save our local object to the database interface.
    void save(T content) throws SaveException;

    // Save the object list to the database interface.
    void saveAll(List<T> contents) throws SaveException;

    // Delete our local object from the database interface.
    void delete(T content) throws DeleteException;

    // Delete the object list from the database interface.
    void deleteAll(List<T> contents) throws DeleteException;

    // Convert an object we retrieved from the database interface into our own object.
    T fromDatabaseObject(Object object);

    /**
     * Asynchronously save all these objects in a background thread. Report to caller when done.
     *
     * @param objects To be saved in the background.
     * @param callback To be called with the result, an empty string on success or the error message
     */
    void saveAllInBackground(List<T> objects, OnSaveAllFinished callback);

    /**
     * Called with an empty string on success, otherwise with the error message.
     */
    interface OnSaveAllFinished {
        abstract void saveFinished(String errMessage);
    }

    /**
     * Asynchronously delete all these objects in a background thread. Report to caller when done.
     *
     * @param objects To be deleted from the database in the background.
     * @param callback To be called with the result, an empty string on success or the error message
     */
    void deleteAllInBackground(List<T> objects, OnDeleteAllFinished callback);

    /**
     * Called with an empty string on success, otherwise with the error message.
     */
    interface OnDeleteAllFinished {
        abstract void deleteFinished(String errMessage);
    }
}
