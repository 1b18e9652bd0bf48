package com.calnerio.scadaalarm.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.DeleteException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.io.EnumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContent<T extends Model> implements Content<T> {
    final static private String TAG = "AbstractContent";

    /**
     * Single-key calls lock the map internally, but any iteration over it must hold the map's own
     * monitor. The synchronized methods here lock this object instead, which is a different lock.
     */
    protected final Map<String, T> mContentIdMap = Collections.synchronizedMap(
            new HashMap<String,T>());

    private Date mEarliestUpdatedAt;
    private Date mLatestUpdatedAt;
    private boolean mIsDatabaseLoadNeeded = true;
    private boolean mIsInitialLoadComplete = false;
    private boolean mHasDatasetChanged = false;

    /**
     * Negating rhs-vs-lhs gives the same sign as lhs-vs-rhs, so this sorts names in ascending
     * order.
     */
    private final static Comparator<Model> SORT_BY_NAME = new Comparator<Model>() {
        @Override
        public int compare(Model lhs, Model rhs) {
            return -rhs.getName().compareTo(lhs.getName());
        }
    };

    protected AbstractContent() {
    }


    /**
     * If the given date is later than the latest updated date, set it as the latest.
     * If the given date is earlier than the earliest updated date, set it as the earliest.
     * This way earliest and latest updated dates spread to the min and max of all
     * objects' updated dates.
     *
     * @param updatedAt Updated date of an object.
     */
    private synchronized void setEarliestAndLatestDates(Date updatedAt) {
        // Null dates are ignored. Otherwise the pair only widens: dates of 5, 2 and 9 leave
        // earliest at 2 and latest at 9.
        if (updatedAt == null) {
            return;
        } else {
            if (mLatestUpdatedAt == null || updatedAt.after(mLatestUpdatedAt)) {
                mLatestUpdatedAt = updatedAt;
            }
            if (mEarliestUpdatedAt == null || updatedAt.before(mEarliestUpdatedAt)) {
                mEarliestUpdatedAt = updatedAt;
            }
        }
    }

    public synchronized Date getEarliestUpdatedAt() {
        return mEarliestUpdatedAt;
    }

    public synchronized Date getLatestUpdatedAt() {
        return mLatestUpdatedAt;
    }

    @Override
    public synchronized boolean isInitialLoadComplete() {
        return mIsInitialLoadComplete;
    }

    @Override
    public synchronized boolean isDatabaseLoadNeeded() {
        return mIsDatabaseLoadNeeded;
    }

    @Override
    public synchronized void setDatabaseLoadNeeded(boolean isLoadNeeded) {
        // Clearing the flag also marks the initial load complete. That mark is only undone by
        // removeAll.
        mIsDatabaseLoadNeeded = isLoadNeeded;
        if (!isLoadNeeded) {
            mIsInitialLoadComplete = true;
        }
    }

    @Override
    public synchronized void setHasDatasetChanged(boolean hasDatasetChanged) {
        mHasDatasetChanged = hasDatasetChanged;
    }


    @Override
    public synchronized boolean hasDatasetChanged() {
        return mHasDatasetChanged;
    }

    /**
     * Update this object in our local dataset.
     *
     * @param object The object to update in our local dataset.
     */
    @Override
    public synchronized void update(T object) {
        // An object with an existing objectId replaces the cached one. The date range widens but
        // never shrinks here.
        mContentIdMap.put(object.getObjectId(), object);
        setEarliestAndLatestDates(object.getUpdatedAt());
        setHasDatasetChanged(true);
    }

    /**
     * Remove this object from our local dataset.
     *
     * @param object The object to remove from our local dataset.
     * @return The object we removed, or null.
     */
    @Override
    public synchronized T remove(T object) {
        // The argument is returned whether or not its id was cached; null is a no-op that leaves
        // the changed flag alone.
        if (object != null) {
            mContentIdMap.remove(object.getObjectId());
            setHasDatasetChanged(true);
        }
        return object;
    }

    /**
     * Retrieves a locally cached object by its objectId.
     *
     * @param objectId - The objectId to retrieve from our cached dataset
     * @return The cached object, or null if there is none.
     */
    @Override
    public T getObjectById(String objectId) {
        return mContentIdMap.get(objectId);
    }

    @Override
    public List<T> toList() {
        Log.d(TAG, "toList called to get a list of size:" + mContentIdMap.size());
        List<T> copyList = new ArrayList<>();
        // Iterating the synchronized map needs its monitor held. The copy lets callers iterate
        // without it.
        synchronized(mContentIdMap) {
            for (T object : mContentIdMap.values()) {
                copyList.add(object);
            }
        }
        return copyList;
    }

    @Override
    public List<T> fromObjectIds(List<String> objectIds) {
        List<T> objects = new ArrayList<>();
        synchronized(mContentIdMap) {
            // Ids with no cached object are skipped. The result follows name order, not the order
            // of the given ids.
            for (String objectId : objectIds) {
                T object = getObjectById(objectId);
                if (object != null) {
                    objects.add(object);
                }
            }
            Collections.sort(objects, SORT_BY_NAME);
        }
        return objects;
    }

    @Override
    public List<String> toObjectIds(List<T> objects) {
        List<String> objectIds = new ArrayList<>();
        synchronized(mContentIdMap) {
            // One id per object, keeping the order and any duplicates of the input list.
            for (T object : objects) {
                objectIds.add(object.getObjectId());
            }
        }
        return objectIds;
    }

    @Override
    public synchronized void removeAll() {
        mContentIdMap.clear();
        mEarliestUpdatedAt = null;
        mLatestUpdatedAt = null;
        // setDatabaseLoadNeeded(true) leaves the initial-load mark as it is, so it is cleared
        // explicitly below.
        setDatabaseLoadNeeded(true);
        setHasDatasetChanged(true);
        mIsInitialLoadComplete = false;
    }

    /**
     * Unimplemented in this base class.
     *
     * @param object class object to be converted
     * @return Always null.
     */
    @Override
    public Object toDatabaseObject(T object) { return null; }

    /**
     * Unimplemented in this base class; does nothing.
     *
     * @param object object to save to database.
     */
    @Override
    public void save(T object) throws SaveException { }

    /**
     * Unimplemented in this base class; does nothing.
     *
     * @param objects objects to save to database.
     */
    @Override
    public void saveAll(List<T> objects) throws SaveException { }

    /**
     * Unimplemented in this base class; does nothing.
     *
     * @param object object to delete from database.
     */
    @Override
    public void delete(T object) throws DeleteException {}

    /**
     * Unimplemented in this base class; does nothing.
     *
     * @param objects objects to delete from database.
     */
    @Override
    public void deleteAll(List<T> objects) throws DeleteException {}

    /**
     * Unimplemented in this base class.
     *
     * @param databaseObject database object to convert to our class object.
     * @return Always null.
     */
    @Override
    public T fromDatabaseObject(Object databaseObject) { return null; }

    /**
     * Asynchronously save all these objects in a background thread. Report to caller when done.
     *
     * @param objects List of objects to save in the background.
     * @param callback To be called with the result, an empty string on success or the error message
     */
    @Override
    public final void saveAllInBackground(List<T>objects, OnSaveAllFinished callback) {
        // A new task is needed per call because an AsyncTask instance can run only once. AsyncTask
        // requires execute to be called on the main thread.
        SaveInBackgroundTask saver = new SaveInBackgroundTask(this, callback);
        saver.execute(objects);
    }

    /**
     * Asynchronously delete all these objects in a background thread. Report to caller when done.
     *
     * @param objects List of objects to delete in the background.
     * @param callback To be called with the result, an empty string on success or the error message
     */
    @Override
    public final void deleteAllInBackground(List<T> objects, OnDeleteAllFinished callback) {
        DeleteInBackgroundTask deleter = new DeleteInBackgroundTask(this, callback);
        deleter.execute(objects);
    }

    /**
     * Helper that creates an update Intent and broadcasts it.
     *
     * Content type is encoded into the action, whereUpdatedAt is serialized into the Intent.
     *
     * @param action URI of the data or content type
     * @param reloadAll Reload all rows or just ones later than last we retrieved.
     */
    public static void sendUpdateIntent(String action, boolean reloadAll) {
        Intent updateIntent = getUpdateIntent(action, reloadAll);
        Application.getContext().sendBroadcast(updateIntent);
    }

    @NonNull
    public static Intent getUpdateIntent(String action, boolean reloadAll) {
        Intent updateIntent = new Intent(action);
        // Without reloadAll the receiver is asked only for rows newer than its latest date. The
        // action names the content type, and the load scope travels in the Intent.
        WhereUpdatedAt whereUpdatedAt = WhereUpdatedAt.LATER_THAN_LATEST;
        if (reloadAll) {
            whereUpdatedAt = WhereUpdatedAt.ALL;
        }
        EnumUtil.serialize(whereUpdatedAt).to(updateIntent);
        return updateIntent;
    }

    /*
    * Private class to asynchronously delete objects from database in background thread
    */
    private class DeleteInBackgroundTask extends AsyncTask<List<T>, Void, String> {
        private final String TAG = "DeleteInBackgroundTask";
        private OnDeleteAllFinished mCallback;
        private AbstractContent<T> mContent;

        public DeleteInBackgroundTask(AbstractContent<T> content, OnDeleteAllFinished callback) {
            mContent = content;
            mCallback = callback;
        }

        @Override
        @SafeVarargs
        protected final String doInBackground(List<T>... params) {
            String result;
            Log.i(TAG, "doInBackground...");
            try {
                // Only the first list passed to execute is deleted.
                mContent.deleteAll(params[0]);
                result = "";
            } catch (DeleteException exception) {
                exception.printStackTrace();
                // On failure the callback gets whatever getMessage returns. An empty string always
                // means success.
                result = exception.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute result = " + result);
            if (mCallback != null) {
                mCallback.deleteFinished(result);
            }
        }
    }

    /*
    * Private class to asynchronously save objects to database in background thread
    */
    private class SaveInBackgroundTask extends AsyncTask<List<T>, Void, String> {
        private final String TAG = "SaveInBackgroundTask";
        private OnSaveAllFinished mCallback;
        private AbstractContent<T> mContent;

        public SaveInBackgroundTask(AbstractContent<T> content, OnSaveAllFinished callback) {
            mContent = content;
            mCallback = callback;
        }

        @Override
        @SafeVarargs
        protected final String doInBackground(List<T>... params) {
            String result;
            Log.i(TAG, "doInBackground...");
            try {
                // Only the first list passed to execute is saved.
                mContent.saveAll(params[0]);
                result = "";
            } catch (SaveException exception) {
                exception.printStackTrace();
                result = exception.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute result = " + result);
            if (mCallback != null) {
                mCallback.saveFinished(result);
            }
        }
    }
}
