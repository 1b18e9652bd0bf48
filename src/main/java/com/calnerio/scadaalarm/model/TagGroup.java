/*
 * Holds a named, described group of tag object ids, with every accessor but the count, toString,
 * equals and hashCode synchronized on the instance. Null names and descriptions are stored as
 * empty strings, and the id set is created lazily by the first add.
 */
package com.calnerio.scadaalarm.model;

import java.util.HashSet;
import java.util.Set;

public class TagGroup extends Model {
    private String groupName;
    private String groupDesc;
    /**
     * Stays null until the first add or set; membership, removal and count all treat null as an
     * empty group.
     */
    private Set<String> tagIds; // a set of Tagname object id's

    public TagGroup(String objectId){
        super(objectId);
    }

    public synchronized String getGroupName() {
        return groupName;
    }

    public synchronized void setGroupName(String groupName) {
        if (groupName != null) {
            this.groupName = groupName;
        }
        else {
            this.groupName = "";
        }
    }

    /**
     * Overridden method to return the Group Name
     */
    @Override
    public synchronized String getName() {
        return getGroupName();
    }

    public synchronized String getGroupDesc() {
        return groupDesc;
    }

    public synchronized void setGroupDesc(String groupDesc) {
        if (groupDesc != null) {
            this.groupDesc = groupDesc;
        }
        else {
            this.groupDesc = "";
        }
    }

    public synchronized Boolean isGroupMember(String tagId) {
        // A group that never had tags answers false rather than failing on the null set.
        return tagIds != null ? tagIds.contains(tagId) : false;
    }

    public synchronized void addToTagGroup(String tagId) {
        if (tagIds == null) {
            tagIds = new HashSet<>();
        }

        tagIds.add(tagId);
    }

    public synchronized void removeFromTagGroup(String tagId) {
        if (tagIds != null) {
            tagIds.remove(tagId);
        }
    }

    public synchronized Set<String> getTagnameList() {
        // Hands out a copy, so editing the result never changes the group; null if the set was
        // never created.
        return tagIds != null? new HashSet<String>(tagIds) : null;
    }

    public synchronized void setTagnameList(Set<String> tagIds) {
        // Keeps the caller's set itself, so later changes to it by the caller show through here.
        this.tagIds = tagIds;
    }

    /**
     * Counts a synchronized snapshot copy; a group never given tags yields 0.
     */
    public Integer getNumTagsInGroup() {
        Integer count = 0;

        Set<String> tags = getTagnameList();

        if (tags != null) {
            count = tags.size();
        }

        return count;
    }

    @Override
    public String toString() {
        return "TagGroup{" +
                "groupName='" + groupName + '\'' +
                ", groupDesc='" + groupDesc + '\'' +
                ", tagIds=" + tagIds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The Model-level comparison must pass before the group's own fields are compared.
        if (!super.equals(o)) return false;

        TagGroup tagGroup = (TagGroup) o;

        if (groupName != null ? !groupName.equals(tagGroup.groupName) : tagGroup.groupName != null)
            return false;
        if (groupDesc != null ? !groupDesc.equals(tagGroup.groupDesc) : tagGroup.groupDesc != null)
            return false;
        // Null-safe equality of the two id sets: both null, or equal contents.
        return !(tagIds != null ? !tagIds.equals(tagGroup.tagIds) : tagGroup.tagIds != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in the same three fields equals compares, so equal groups always hash alike.
        result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
        result = 31 * result + (groupDesc != null ? groupDesc.hashCode() : 0);
        result = 31 * result + (tagIds != null ? tagIds.hashCode() : 0);
        return result;
    }
}
