/*
 * Holds one named group of users and the tag groups linked to it, as two sets of object id strings
 * that stay null until the first add or set. Membership tests and counts treat a null set as
 * empty, while the set getters hand back a copy or null, so callers can tell "never set" apart
 * from "empty". The user lookups resolve ids through the shared user content store, then sort or
 * scan the resulting users. Most accessors synchronize on the instance so the sets can be read and
 * changed from several threads.
 */
package com.calnerio.scadaalarm.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserGroup extends Model {
    private String groupName;
    private Set<String> tagGroupIds;
    private Set<String> userIds;

    public UserGroup(String objectId) {
        super(objectId);
    }

    public synchronized String getGroupName() { return groupName; }
    /**
     * A null name is stored as "", so after this call getName and sorting by name see a string.
     */
    public synchronized void setGroupName(String groupName) {
        if(groupName != null) {
            this.groupName = groupName;
        } else {
            this.groupName = "";
        }
    }

    @Override
    public synchronized String getName() { return getGroupName(); }

    /**
     * Returns false both when the id is absent and when no tag group was ever added or set.
     */
    public synchronized Boolean isTagGroupMember(String tagGroupId) {
        if(tagGroupIds != null) {
            return tagGroupIds.contains(tagGroupId);
        } else {
            return false;
        }
    }
    /**
     * Creates the set on first use; adding the same id twice leaves one entry because it is a set.
     */
    public synchronized void addTagGroup(String tagGroupId) {
        if(tagGroupIds == null) {
            tagGroupIds = new HashSet<>();
        }
        tagGroupIds.add(tagGroupId);
    }
    public synchronized void removeTagGroup(String tagGroupId) {
        if(tagGroupIds != null) {
            tagGroupIds.remove(tagGroupId);
        }
    }
    /**
     * Returns a copy, so callers can change it without touching this group; null means no set
     * exists, which is not the same as an empty set.
     */
    public synchronized Set<String> getTagGroupList() {
        if(tagGroupIds != null) {
            return new HashSet<>(tagGroupIds);
        } else {
            return null;
        }
    }
    /**
     * Keeps the caller's set itself rather than a copy, so later changes the caller makes to it
     * show up here; null returns the group to the unset state.
     */
    public synchronized void setTagGroupList(Set<String> tagGroupIds) {
        this.tagGroupIds = tagGroupIds;
    }
    public synchronized int getTagGroupCount() {
        if(tagGroupIds != null) {
            return tagGroupIds.size();
        } else {
            return 0;
        }
    }
    public synchronized Boolean isUserMember(String userId) {
        if(userIds != null) {
            return userIds.contains(userId);
        } else {
            return false;
        }
    }
    public synchronized void addUser(String userId) {
        if(userIds == null) {
            userIds = new HashSet<>();
        }
        userIds.add(userId);
    }
    public synchronized void removeUser(String userId) {
        if(userIds != null) {
            userIds.remove(userId);
        }
    }
    public synchronized Set<String> getUserIds() {
        return userIds != null ? new HashSet<>(userIds) : null;
    }
    public synchronized void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }
    /**
     * Copies the ids into a list, asks the user content store for the matching User objects, then
     * sorts them in place by priority; with no user set it returns an empty list, not null.
     */
    public synchronized List<User> getUserListSortedByPriority() {
        List<User> sortedUserList = new ArrayList<>();
        if(userIds != null) {
            ArrayList<String> userList = new ArrayList<>(userIds);
            sortedUserList = ContentFactory.getUserContent().fromObjectIds(userList);
            UserContent.sortByPriority(sortedUserList);
        }
        return sortedUserList;
    }
    /**
     * Looks up each member in the user content store and stops at the first one on call; an unset
     * or empty group gives false.
     */
    public synchronized boolean isAnyoneOnCall() {
        if(userIds != null) {
            for(String userid : userIds) {
                User user = ContentFactory.getUserContent().getObjectById(userid);
                if(user.isOnCall()) {
                    return true;
                }
            }
        }
        return false;
    }
    public synchronized int getUserCount() {
        return userIds != null ? userIds.size() : 0;
    }

    @Override
    public String toString() {
        return "UserGroup{" +
                "groupName='" + groupName + '\'' +
                ", tagGroupIds=" + tagGroupIds +
                ", userIds=" + userIds +
                '}';
    }

    /**
     * Compares the base fields through super.equals, then the name and both sets; a null set and
     * an empty set count as different here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserGroup userGroup = (UserGroup) o;

        if (groupName != null ? !groupName.equals(userGroup.groupName) : userGroup.groupName != null)
            return false;
        if (tagGroupIds != null ? !tagGroupIds.equals(userGroup.tagGroupIds) : userGroup.tagGroupIds != null)
            return false;
        return userIds != null ? userIds.equals(userGroup.userIds) : userGroup.userIds == null;
    }

    /**
     * Mixes the same fields as equals with the multiplier 31, so groups that are equal give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
        result = 31 * result + (tagGroupIds != null ? tagGroupIds.hashCode() : 0);
        result = 31 * result + (userIds != null ? userIds.hashCode() : 0);
        return result;
    }

    /**
     * Looks up the given user id in the user content store whether or not it is in this group;
     * only a group with no user set falls back to PRIORITY_DO_NOT_CALL.
     */
    public int getUserPriority(String userId) {
        int priority;
        if(userIds != null) {
            User user = ContentFactory.getUserContent().getObjectById(userId);
            priority = user.getPriority();
        } else {
            priority = User.PRIORITY_DO_NOT_CALL;
        }
        return priority;
    }
}
