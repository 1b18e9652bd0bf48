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

/**
 * Parse-backed tag group store, kept in the "TagGroups" class.
 */
public class TagGroupParseContent extends TagGroupContent {

    private static TagGroupParseContent INSTANCE;
    private static final String TAG = "TagGroupParseContent";

    /**
     * Private constructor for Singleton pattern
     */
    private TagGroupParseContent() {}

    public static TagGroupParseContent getInstance() {
        // Created on the first call and reused after that.
        if (INSTANCE == null) {
            INSTANCE = new TagGroupParseContent();
        }

        return INSTANCE;
    }

    @Override
    public void load(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        Log.w(TAG, "PARSE DATABASE HIT load called.");

        ParseQuery<ParseObject> query = new ParseQuery<>("TagGroups");

        // ALL clears the cache and fetches every row. LATER_THAN_LATEST fetches only rows newer
        // than the newest cached one, or every row while the cache has none. Any other value
        // fetches every row without clearing.
        switch (updatedAt) {
            case ALL:
                // The cache is cleared before the query runs, so a failed find leaves it empty.
                removeAll();
                break;
            case LATER_THAN_LATEST:
                if (getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                }
                break;
            default:
                break;
        }

        try {
            // find() is the synchronous Parse call, so load blocks the calling thread until the
            // server answers.
            List<ParseObject> list = query.find();

            for (ParseObject o : list) {
                TagGroup tagGroup = fromDatabaseObject(o);
                update(tagGroup);
            }
        }
        catch(ParseException e) {
            throw new QueryFailedException(e);
        }

        // Reached only when find succeeded. A failed query leaves the load-needed flag as it was.
        setDatabaseLoadNeeded(false);
    }

    /**
     * Converts a ParseObject coming from the database into a TagGroup
     * @param object the ParseObject containing TagGroup data
     * @return the TagGroup built from the ParseObject
     */
    @Override
    public TagGroup fromDatabaseObject(Object object) {
        ParseObject o = (ParseObject)object;

        String objectId = o.getObjectId();

        TagnameContent tc = ContentFactory.getTagnameContent();

        TagGroup tagGroup = new TagGroup(objectId);

        tagGroup.setGroupName(o.getString("groupName"));
        tagGroup.setGroupDesc(o.getString("groupDesc"));
        tagGroup.setUpdatedAt(o.getUpdatedAt());

        // The tags are stored as a list. Repeated ids collapse into one entry in the group's set.
        List<String> tagIds = o.getList("tags");

        if (tagIds != null) {
            for (String tagId : tagIds) {
                // only keep ids of tags that can be found in the tag repository
                if (tc.getObjectById(tagId) != null) {
                    tagGroup.addToTagGroup(tagId);
                }
            }
        }

        return tagGroup;
    }

    @Override
    public Object toDatabaseObject(TagGroup tg) {
        ParseObject o;

        // A group with no id becomes a new row. Otherwise this builds a reference to the existing
        // row, and only the fields put below are sent.
        if(tg.getObjectId() == null) {
            o = new ParseObject("TagGroups");
        }
        else {
            o = ParseObject.createWithoutData("TagGroups", tg.getObjectId());
        }

        // A null field is not put, so the stored value on the server is left as it was.
        if (tg.getGroupName() != null) {
            o.put("groupName", tg.getGroupName());
        }

        if (tg.getGroupDesc() != null) {
            o.put("groupDesc", tg.getGroupDesc());
        }

        Set<String> tagIds = tg.getTagnameList();

        if (tagIds != null) {
            // the set of tag ids is stored as a List<String>
            List<String> list = new ArrayList<>(tagIds);
            o.put("tags",list);
        }

        return o;
    }

    @Override
    public void save(TagGroup taggroup) throws SaveException {
        ParseObject parseTagGroup = ((ParseObject) toDatabaseObject(taggroup));

        try {
            parseTagGroup.save();

            // Both notifications go out only after the save succeeded. Save sends false here,
            // where delete sends true.
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGGROUPS, false);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGGROUPS, false);
        }
        catch (com.parse.ParseException e) {
            e.printStackTrace();
            throw new SaveException(e);
        }
    }

    @Override
    public void saveAll(List<TagGroup> taggroups) throws SaveException {
        try {
            List<ParseObject> list = new ArrayList<>();

            for (TagGroup tagGroup : taggroups) {
                list.add((ParseObject)toDatabaseObject(tagGroup));
            }

            // The whole list goes in one call. If it throws, neither notification is sent.
            ParseObject.saveAll(list);

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGGROUPS, false);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGGROUPS, false);
        }
        catch (com.parse.ParseException e) {
            throw new SaveException(e);
        }
    }

    @Override
    public void delete(TagGroup taggroup) throws DeleteException {
        // Deleting needs only the object id, which the reference built here carries.
        ParseObject parseTagGroup = ((ParseObject)toDatabaseObject(taggroup));

        // when deleting a TagGroup it can no longer be a part of a UserGroup
        // so we will delete it from all of the user groups
        try {
            // Order is server delete, cache removal, then user group cleanup. If the cleanup save
            // fails, the group is already gone from the server and the cache, yet DeleteException
            // is still thrown.
            parseTagGroup.delete();

            remove(taggroup);

            // after the TagGroup object has been deleted, we need to delete all membership
            // references to it in UserGroups
            deleteFromAllUserGroups(taggroup);

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGGROUPS, true);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGGROUPS, true);
        }
        catch (com.parse.ParseException | SaveException e) {
            e.printStackTrace();
            throw new DeleteException(e);
        }
    }

    /**
     * Method used whenever a Tag Group is deleted to remove it from all the User Groups
     *
     * @param taggroup The TagGroup object to be deleted from its user groups
     * @throws SaveException if the modified user groups cannot be saved
     */
    private void deleteFromAllUserGroups(TagGroup taggroup) throws SaveException {
        // Reads the cached user groups and writes new objects, so the cached ones are not changed
        // here.
        List<UserGroup> userGroups = ContentFactory.getUserGroupContent().toList();

        List<UserGroup> writeableUserGroups = new ArrayList<>();

        // first we need to find all the UserGroups with membership for the passed
        // in TagGroup object
        for (UserGroup userGroup : userGroups) {
            if (userGroup.isTagGroupMember(taggroup.getObjectId())) {

                // writeable copy of the UserGroup that the passed in TagGroup object is a member of
                UserGroup writeableUG =  new UserGroup(userGroup.getObjectId());

                // set the tagGroup member list to what is currently on the UserGroup
                writeableUG.setTagGroupList(userGroup.getTagGroupList());

                // remove the TagGroup object (the one passed in) from this UserGroup
                writeableUG.removeTagGroup(taggroup.getObjectId());

                // add the modified writeable UserGroup object to the list that we will write
                // out to the database
                writeableUserGroups.add(writeableUG);
            }
        }

        // call through the UserGroupContent object to use the saveAll method
        ContentFactory.getUserGroupContent().saveAll(writeableUserGroups);
    }

    @Override
    public void deleteAll(List<TagGroup> taggroups) throws DeleteException {
        try {
            List<ParseObject> list = new ArrayList<>();

            for (TagGroup tagGroup : taggroups) {
                list.add((ParseObject)toDatabaseObject(tagGroup));
            }

            // Every group is deleted on the server before any cleanup runs. A SaveException
            // partway through leaves later groups still cached and still listed in their user
            // groups.
            ParseObject.deleteAll(list);

            for (TagGroup tagGroup : taggroups) {
                deleteFromAllUserGroups(tagGroup);
                remove(tagGroup);
            }

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGGROUPS, true);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGGROUPS, true);
        }
        catch (com.parse.ParseException | SaveException e) {
            throw new DeleteException(e);
        }
    }
}
