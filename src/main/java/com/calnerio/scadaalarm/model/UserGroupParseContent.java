/*
 * Stores user groups in the Parse table "UserGroups" and keeps the in-memory content store in step
 * with it. load queries the table and merges each row into the cache through fromDatabaseObject
 * and update. Saves and deletes convert groups with toDatabaseObject and call Parse synchronously,
 * then send a push and a local update intent so other devices and components refresh. Access goes
 * through the lazily created singleton returned by getInstance.
 */
package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.exception.DeleteException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserGroupParseContent extends UserGroupContent {
    private static UserGroupParseContent INSTANCE;
    private static final String TAG = "UserGroupParseContent";

    /**
     * Private, so instances come only from getInstance.
     */
    private UserGroupParseContent() { }
    public static UserGroupParseContent getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new UserGroupParseContent();
        }

        return INSTANCE;
    }

    @Override
    public void load(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        Log.w(TAG, "PARSE DATABASE HIT load called.");
        ParseQuery<ParseObject> query = new ParseQuery<>("UserGroups");
        List<ParseObject> objects;
        // LATER_THAN_LATEST fetches only rows changed after the newest cached updatedAt, or every
        // row when nothing is cached yet; ALL empties the cache first and then fetches every row;
        // any other value runs the query unfiltered and keeps the cache.
        switch(updatedAt) {
            case LATER_THAN_LATEST:
                if(getLatestUpdatedAt()!=null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                }
                break;
            case ALL:
                removeAll();
        }

        try {
            // find blocks until the query returns; a ParseException is rethrown as
            // QueryFailedException, so the load-needed flag below is left as it was.
            objects = query.find();
            UserGroup obj;
            for(ParseObject po : objects) {
                obj = fromDatabaseObject(po);
                update(obj);
            }
        } catch (ParseException e) {
            throw new QueryFailedException(e);
        }

        // Reached only when the query succeeded, so a failed load leaves a reload still pending.
        setDatabaseLoadNeeded(false);
    }

    @Override
    public UserGroup fromDatabaseObject(Object object) {
        ParseObject o = (ParseObject)object;
        String objectId = o.getObjectId();
        UserGroup obj = new UserGroup(objectId);
        // A missing groupName column comes back null and is stored as "".
        obj.setGroupName(o.getString("groupName"));
        // Missing tagGroups or users columns leave the matching set null rather than empty.
        List<String> tagGroupIds = o.getList("tagGroups");
        if(tagGroupIds != null) {
            for (String tagGroupId : tagGroupIds) {
                obj.addTagGroup(tagGroupId);
            }
        }

        List<String> userIds = o.getList("users");
        if(userIds != null) {
            for (String userId : userIds) {
                obj.addUser(userId);
            }
        }
        // The row's updatedAt is kept so the next LATER_THAN_LATEST load can filter on it.
        obj.setUpdatedAt(o.getUpdatedAt());
        return obj;
    }

    @Override
    public Object toDatabaseObject(UserGroup object) {
        ParseObject o;
        // A group without an object id becomes a new row; with an id, the object points at the
        // existing row, so saving overwrites its fields.
        if(object.getObjectId() == null) {
            o = new ParseObject("UserGroups");
        } else {
            o = ParseObject.createWithoutData("UserGroups", object.getObjectId());
        }
        // Unset fields are left out, so saving does not clear those columns on the server.
        if(object.getGroupName() != null) {
            o.put("groupName", object.getGroupName());
        }
        Set<String> tagGroupIds = object.getTagGroupList();
        if(tagGroupIds != null) {
            List<String> list = new ArrayList<>(tagGroupIds);
            o.put("tagGroups", list);
        }
        Set<String> userIds = object.getUserIds();
        if(userIds != null) {
            List<String> list = new ArrayList<>(userIds);
            o.put("users",list);
        }

        return o;
    }

    @Override
    public void save(UserGroup object) throws SaveException {
        ParseObject o = (ParseObject)toDatabaseObject(object);
        try {
            // The push and the intent are sent only after the save succeeds; a ParseException
            // skips both.
            o.save();
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new SaveException(e);
        }
    }

    @Override
    public void saveAll(List<UserGroup> objects) throws SaveException {
        try {
            List<ParseObject> list = new ArrayList<>();
            for(UserGroup obj : objects) {
                list.add((ParseObject)toDatabaseObject(obj));
            }
            // All rows go in one batch call; the single-save path passes true to the
            // notifications, while this one passes false.
            ParseObject.saveAll(list);
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERGROUPS, false);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERGROUPS, false);
        } catch (ParseException e) {
            throw new SaveException(e);
        }
    }

    @Override
    public void delete(UserGroup object) throws DeleteException {
        ParseObject o = (ParseObject)toDatabaseObject(object);
        try {
            // The group leaves the local cache only after the server delete has succeeded.
            o.delete();
            remove(object);
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
        } catch(ParseException e) {
            e.printStackTrace();
            throw new DeleteException(e);
        }
    }

    @Override
    public void deleteAll(List<UserGroup> objects) throws DeleteException {
        try {
            List<ParseObject> list = new ArrayList<>();
            for(UserGroup obj : objects) {
                list.add((ParseObject)toDatabaseObject(obj));
            }
            // Cache removal and notifications follow only when the whole batch delete returns
            // without an exception.
            ParseObject.deleteAll(list);
            for(UserGroup obj : objects) {
                remove(obj);
            }
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERGROUPS, true);
        } catch (ParseException e) {
            throw new DeleteException(e);
        }
    }
}
