package com.calnerio.scadaalarm.model;

import android.content.Context;
import android.content.Intent;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.service.CommandService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Base for the tag group store. The static helpers read the other stores through ContentFactory.
 */
public abstract class TagGroupContent extends AbstractContent<TagGroup> {

    public static void loadTagGroups(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        ContentFactory.getTagGroupContent().load(updatedAt);
    }

    /**
     * Utility method to get a list of Tagname objects which are NOT included in the provided
     * TagGroup object.
     *
     * @param tg the TagGroup object for which the list of tags NOT in the group will be returned
     */
    public static List<Tagname> getTagsNotInGroup(TagGroup tg) {
        // tg must not be null. Every cached tag whose object id is not in the group is returned,
        // or all tags when the group's set is null.
        List<Tagname> tagsNotInGroup = new ArrayList<Tagname>();

        List<Tagname> tags = ContentFactory.getTagnameContent().toList();

        for (Tagname tag : tags) {
            if (!tg.isGroupMember(tag.getObjectId())) {
                tagsNotInGroup.add(tag);
            }
        }

        return tagsNotInGroup;
    }

    /**
    * Helper method that returns a list of TagGroup objects sorted in ascending order by Group Name
    */
    public static List<TagGroup> toSortedList() {
        List<TagGroup> tagGroups = ContentFactory.getTagGroupContent().toList();

        // Negating tg2 against tg1 gives the same sign as tg1 against tg2, so names sort ascending
        // by String.compareTo. Upper case sorts before lower case, and a null group name throws.
        Collections.sort(tagGroups, new Comparator<TagGroup>() {
            @Override
            public int compare(TagGroup tg1, TagGroup tg2) {
                return -(tg2.getGroupName().compareTo(tg1.getGroupName()));
            }
        });

        return tagGroups;
    }

    /** Helper method that returns a list of the Group Names alpha sorted */
    public static List<String> toSortedListGroupName() {
        List<String> list = new ArrayList<String>();

        List <TagGroup> tagGroups = toSortedList();

        for (TagGroup tg : tagGroups) {
            list.add(tg.getGroupName());
        }

        return list;
    }

    /**
     * Helper method that asks the command service to add tags to a tag group
     *
     * @param tg the TagGroup object
     */
    public static void addTagsToGroup(Context context, TagGroup tg, ArrayList<String> tagIds) {
        // If the context, group or id list is null, nothing is sent and no service starts.
        if (tg != null && context != null && tagIds != null) {
            // only the one tag group is sent to the command service
            ArrayList<String> tagGroupIds = new ArrayList<String>();
            tagGroupIds.add(tg.getObjectId());

            Intent intent = new Intent(context, CommandService.class);
            // The command type number is the only difference from removeTagsFromGroup, which sends
            // 4 with the same two extras.
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_ADD_TAG_GROUPS);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_IDS, tagIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
            context.startService(intent);
        }
    }

    /**
     * Helper method that asks the command service to remove tags from a tag group
     *
     * @param tg the TagGroup object
     */
    public static void removeTagsFromGroup(Context context, TagGroup tg, ArrayList<String> tagIds) {
        if (tg != null && context != null && tagIds != null) {
            // only the one tag group is sent to the command service
            ArrayList<String> tagGroupIds = new ArrayList<String>();
            tagGroupIds.add(tg.getObjectId());

            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_REMOVE_TAG_GROUPS);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_IDS, tagIds);
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
            context.startService(intent);
        }
    }

    public static List<UserGroup> getUserGroupMembership(TagGroup tagGroup) {
        List<UserGroup> foundUserGroups = new ArrayList<>();

        // A null group gives an empty list, never null.
        if (tagGroup != null) {
            List<UserGroup> userGroups = ContentFactory.getUserGroupContent().toList();

            for (UserGroup ug : userGroups) {
                if (ug.isTagGroupMember(tagGroup.getObjectId())) {
                    foundUserGroups.add(ug);
                }
            }
        }

        return foundUserGroups;
    }

    /**
     * Ids whose tag is no longer in the tag repository are skipped. The order follows the HashSet
     * copy, so it is unspecified.
     */
    public List<Tagname> getTagsInGroup(TagGroup tagGroup) {
            List<Tagname> tagsInGroup = new ArrayList<Tagname>();
            TagnameContent tc = ContentFactory.getTagnameContent();

            Set<String> tagIds = tagGroup.getTagnameList();

            if (tagIds != null) {
                for (String tagId : tagIds) {
                    Tagname tag = tc.getObjectById(tagId);
                    if (tag != null) {
                        tagsInGroup.add(tag);
                    }
                }
            }

            return tagsInGroup;
        }

    /** Creates a new, writeable TagGroup object carrying the object id of the given one,
     *  or null if the given one has no object id */
    @Override
    public TagGroup createWriteable(TagGroup object) {
        // The copy carries only the id. toDatabaseObject skips a null name, description or tag
        // set, so saving the copy writes only the fields set on it afterwards.
        return  object.getObjectId() != null ? new TagGroup(object.getObjectId()) : null;
    }
}
