/*
 * Adds group-level helpers on top of the generic content store for UserGroup objects. The static
 * methods reach the active store through ContentFactory to load or list groups, and turn add and
 * remove requests for tag groups and users into Intents for CommandService, which carries out the
 * change apart from the caller. createWriteable gives a fresh group carrying only the object id of
 * the one passed in.
 */
package com.calnerio.scadaalarm.model;

import android.content.Context;
import android.content.Intent;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.service.CommandService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class UserGroupContent extends AbstractContent<UserGroup> {
    /*
    Static utility methods
    */
    public static void loadUserGroups(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        // The concrete store that ContentFactory returns decides how updatedAt limits what is
        // fetched.
        ContentFactory.getUserGroupContent().load(updatedAt);
    }
    public static List<UserGroup> toSortedList() {
        List<UserGroup> userGroups = ContentFactory.getUserGroupContent().toList();
        // -ug2.compareTo(ug1) has the same sign as ug1.compareTo(ug2), so groups come out in
        // ascending name order: for "B" and "A", the result is -("A".compareTo("B")), which is
        // positive, so "A" goes first. The list from toList is sorted in place.
        Collections.sort(userGroups, new Comparator<UserGroup>() {
            @Override
            public int compare(UserGroup ug1, UserGroup ug2) {
                return -ug2.getGroupName().compareTo(ug1.getGroupName());
            }
        });

        return userGroups;
    }
    /**
     * Names come out in the same ascending order as toSortedList.
     */
    public static List<String> toSortedListGroupName() {
        List<String> list = new ArrayList<>();
        List<UserGroup> userGroups = toSortedList();
        for(UserGroup userGroup : userGroups) {
            list.add(userGroup.getGroupName());
        }
        return list;
    }
    public static void addTagGroupsToGroup(Context context, UserGroup ug,
                                           ArrayList<String> tagGroupIds) {
        // Any null argument turns the call into a no-op with no error, so no command is sent.
        if(ug != null && context != null && tagGroupIds != null) {
            // The single group id is wrapped in a list because CommandService receives group ids
            // as a string list extra.
            ArrayList<String> userGroupIds = new ArrayList<>();
            userGroupIds.add(ug.getObjectId());
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_ADD_TAG_GROUPS);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
            // startService only hands the command to CommandService, so the group is not yet
            // changed when this method returns.
            context.startService(intent);
        }
    }
    public static void removeTagGroupsFromGroup(Context context, UserGroup ug,
                                           ArrayList<String> tagGroupIds) {
        if(ug != null && context != null && tagGroupIds != null) {
            ArrayList<String> userGroupIds = new ArrayList<>();
            userGroupIds.add(ug.getObjectId());
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_REMOVE_TAG_GROUPS);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
            context.startService(intent);
        }
    }
    /**
     * Unlike the other helpers this takes a list of group ids, so one command can add the users to
     * several groups at once.
     */
    public static void addUsersToGroup(Context context, ArrayList<String> userGroupIds,
                                       ArrayList<String> userIds) {
        if(userGroupIds != null && context != null && userIds != null) {
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_ADD_USERS);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_IDS, userIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
            context.startService(intent);
        }
    }
    public static void removeUsersFromGroup(Context context, UserGroup ug, ArrayList<String> userIds) {
        if(ug != null && context != null && userIds != null) {
            ArrayList<String> userGroupIds = new ArrayList<>();
            userGroupIds.add(ug.getObjectId());
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_REMOVE_USERS);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_IDS, userIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
            context.startService(intent);
        }
    }

    /*
    Abstraction members
    */
    @Override
    public UserGroup createWriteable(UserGroup obj) {
        // Only the object id is copied; the name and both sets start unset. A null id gives null
        // instead of a group.
        String objid = obj.getObjectId();
        UserGroup g = null;
        if(objid != null) {
            g = new UserGroup(objid);
        }
        return g;
    }
}
