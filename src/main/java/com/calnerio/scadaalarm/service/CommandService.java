/*
 * Runs user commands against tags, tag groups and user groups on the IntentService worker thread,
 * one intent at a time. onHandleIntent reads every extra up front and dispatches on the command
 * type to one handler. Each handler looks objects up through ContentFactory, builds objects
 * carrying the change, saves them, and shows a failure toast on SaveException; the six group
 * handlers also toast on success. Because handlers run off the main thread, toast posts a message
 * to a ToastHandler created in onCreate, which shows the text on the main thread.
 */
package com.calnerio.scadaalarm.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.model.UserGroup;
import com.calnerio.scadaalarm.model.UserGroupContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommandService extends IntentService {
	
	private static final String TAG = "CommandService";
	/**
	 * Extra keys read in onHandleIntent. Which ones a command uses depends on its handler, and a
	 * list extra that was not supplied arrives as null.
	 */
	public static final String EXTRA_COMMAND_TYPE = "extra_command_type";
	public static final String EXTRA_TAG_INPUT_VALUE = "extra_tag_input_value";
	public static final String EXTRA_TAG_ID = "extra_tag_id";
	public static final String EXTRA_TAG_IDS = "extra_tag_ids";
	public static final String EXTRA_TAG_GROUP_IDS = "extra_tag_group_ids";
	public static final String EXTRA_USER_GROUP_IDS = "extra_user_group_ids";
	public static final String EXTRA_USER_IDS = "extra_user_ids_and_priorities";
	public static final String EXTRA_IS_ENABLED = "extra_is_enabled";
	
	/**
	 * Bundle key carrying the toast text from toast to ToastHandler; only this class writes and
	 * reads it.
	 */
	private static final String EXTRA_TOAST_MESSAGE = "extra_toast_message";
	
	// commands for use in intent extra
	public static final int COMMAND_TYPE_UNDEFINED = -1;
	/**
	 * Values for EXTRA_COMMAND_TYPE. A missing extra yields COMMAND_TYPE_UNDEFINED, which falls to
	 * the default branch and is only logged.
	 */
	public static final int COMMAND_TYPE_TAG_ACK = 0;
	public static final int COMMAND_TYPE_TAG_WRITE_TO_INPUT = 1;
	public static final int COMMAND_TYPE_TAG_ENABLE_DISABLE_ALARM = 2;
	public static final int COMMAND_TYPE_TAG_ADD_TAG_GROUPS = 3;
	public static final int COMMAND_TYPE_TAG_REMOVE_TAG_GROUPS = 4;
	public static final int COMMAND_TYPE_UG_ADD_TAG_GROUPS = 5;
	public static final int COMMAND_TYPE_UG_ADD_USERS = 6;
	public static final int COMMAND_TYPE_UG_REMOVE_TAG_GROUPS = 7;
	public static final int COMMAND_TYPE_UG_REMOVE_USERS = 8;
	
	/**
	 * Set in onCreate, which runs on the main thread. The handler's no-argument constructor
	 * therefore binds it to the main looper, while onHandleIntent runs on the worker thread.
	 */
	private ToastHandler mToastHandler;

	public CommandService() {
		super("CommandService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mToastHandler = new ToastHandler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent for intent=" + intent.toString());
		
		// retrieve all the intent data up front, then the code below 
		// may be easier to follow.
		int command = intent.getIntExtra(EXTRA_COMMAND_TYPE, COMMAND_TYPE_UNDEFINED);
		String inputValue = intent.getStringExtra(EXTRA_TAG_INPUT_VALUE);
		ArrayList<String> tagIds = intent.getStringArrayListExtra(EXTRA_TAG_IDS);
		ArrayList<String> tagGroupIds = intent.getStringArrayListExtra(EXTRA_TAG_GROUP_IDS);
		ArrayList<String> userGroupIds = intent.getStringArrayListExtra(EXTRA_USER_GROUP_IDS);
		ArrayList<String> userIds = intent.getStringArrayListExtra(EXTRA_USER_IDS);
		String tagId = intent.getStringExtra(EXTRA_TAG_ID);
		// getBooleanExtra defaults to true, so an enable/disable command sent without
		// EXTRA_IS_ENABLED enables the alarm.
		Boolean isEnabled = intent.getBooleanExtra(EXTRA_IS_ENABLED, true);
		
		// Each case passes only the extras its handler needs. The argument order differs per case:
		// the two remove-from-user-group handlers take user-group ids second, while the add
		// handlers take them first.
		switch (command) {
		case COMMAND_TYPE_TAG_ACK:
			handleCommandAckTags(tagIds);
		    break;
		case COMMAND_TYPE_TAG_WRITE_TO_INPUT:
			handleCommandWriteToInputTag(tagId, inputValue);
			break;
		case COMMAND_TYPE_TAG_ENABLE_DISABLE_ALARM:
			handleCommandEnableDisableAlarm(tagId, isEnabled);
		    break;
		case COMMAND_TYPE_TAG_ADD_TAG_GROUPS:
			handleCommandAddTagsToTagGroups(tagIds, tagGroupIds);
			break;
			
		case COMMAND_TYPE_TAG_REMOVE_TAG_GROUPS:
			handleCommandRemoveTagsFromTagGroups(tagIds, tagGroupIds);
		    break;
		    
		case COMMAND_TYPE_UG_ADD_TAG_GROUPS:
			handleCommandAddTagGroupsToUserGroups(userGroupIds, tagGroupIds);
			break;
			
		case COMMAND_TYPE_UG_ADD_USERS:
			handleCommandAddUsersToUserGroups(userGroupIds, userIds);
			break;
			
		case COMMAND_TYPE_UG_REMOVE_TAG_GROUPS:
			handleCommandRemoveTagGroupsFromUserGroups(tagGroupIds, userGroupIds);
			break;
			
		case COMMAND_TYPE_UG_REMOVE_USERS:
			handleCommandRemoveUsersFromUserGroups(userIds, userGroupIds);
		    break;
		    
		default:
			Log.e(TAG, "Undefined command type passed to service = " + command);
			break;
		}
	}

// Enables or disables an alarm for a tag.
	private void handleCommandEnableDisableAlarm(String tagId, Boolean isEnabled) {
		TagnameContent tc = ContentFactory.getTagnameContent();
		// If the id is unknown to the cache, nothing is saved and no toast is shown.
		Tagname realTag = tc.getObjectById(tagId);
		if (realTag != null) {
			// Unlike the other tag commands, this builds a fresh Tagname holding only the object
			// id and the alarm flag, instead of copying the cached tag with createWriteable.
			Tagname tagToWrite = new Tagname(realTag.getObjectId());
			tagToWrite.setIsAlarmEnabled(isEnabled);
			try {
				ContentFactory.getTagnameContent().save(tagToWrite);
				// The log event is written only after save returns without throwing; a failed save
				// skips it and shows the toast instead.
				LogEventContent.userEnabledOrDisabledAlarm(tagId, isEnabled);
			} catch (SaveException e) {					
				e.printStackTrace();
				String msg = getResources().getString(R.string.alarm_enable_disable_failed);
				toast(msg);
			}
		}
	}

	/**
	 * Unknown tag ids are a silent no-op. The value is parsed inside the try, so "12.5" becomes
	 * 12.5, while "abc" throws NumberFormatException before save is reached. That exception shares
	 * the catch with SaveException, so both end in the same setpoint-failure toast.
	 */
	private void handleCommandWriteToInputTag(String tagId, String value) {
		TagnameContent tc = ContentFactory.getTagnameContent();
		Tagname realTag = tc.getObjectById(tagId);
		if (realTag != null) {
			Tagname tagToWrite = tc.createWriteable(realTag);
			try {
				tagToWrite.setInput(Double.valueOf(value));
				ContentFactory.getTagnameContent().save(tagToWrite);
				LogEventContent.userWroteToTagInput(tagId, value);
			} catch (SaveException | NumberFormatException e) {					
				e.printStackTrace();
				String msg = getResources().getString(R.string.tag_setpoint_change_failed);
				toast(msg);
			}
		}
	}

// To acknowledge an alarm:
// * copy Tagname to write-able copy
// * set isAlarmAcked == true
// * save the write-able Tagnames
	private void handleCommandAckTags(List<String> tagIds) {
		Log.d(TAG, "handleCommandAckTags");
		
		TagnameContent tc = ContentFactory.getTagnameContent();
		List<String> writableTagIds = new ArrayList<String>();
		List<Tagname> writableTags = new ArrayList<Tagname>();
		
		// one ack time shared by all tags and the log event
		Date ackDate = new Date();
		
		for (String id : tagIds) {
			Tagname realTag = tc.getObjectById(id);
			// Tags that are unknown or already acknowledged are skipped, so they keep their
			// earlier ack date and are left out of the log event. For example, ids A, B and C,
			// with B already acked, save only A and C.
			if (realTag != null && !realTag.getIsAlarmAcked()) {
				Tagname writableTag = tc.createWriteable(realTag);
				writableTag.setIsAlarmAcked(true);
				writableTag.setAckAlarmDate(ackDate);
				writableTagIds.add(writableTag.getObjectId());
				writableTags.add(writableTag);
			}
		}
		try {
			// saveAll is called even when nothing was collected, for example when every tag was
			// already acked. The log event then receives an empty id list. No toast is shown on
			// success.
			ContentFactory.getTagnameContent().saveAll(writableTags);
			LogEventContent.userAckedAlarms(writableTagIds, ackDate);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.ack_failed);
			toast(msg);
		}
	}

// To add tags to TagGroups:
// * open a TagGroup
// * copy TagGroup to write-able TagGroup
// * add new tags to list
// * save objects
	private void handleCommandAddTagsToTagGroups(List<String> tagIds, List<String> tagGroupIds) {
		Log.d(TAG, "handleCommandAddTagsToTagGroups");
		
		// A missing list extra makes the command a no-op with no toast.
		if (tagIds == null || tagGroupIds == null) {
			return;
		}
		TagGroupContent tgc = ContentFactory.getTagGroupContent();
		List<TagGroup> writeableTagGroups = new ArrayList<TagGroup>();
		
		for (String tgid : tagGroupIds) {
			TagGroup tagGroup = tgc.getObjectById(tgid);
			if (tagGroup != null) {
				TagGroup writeableTagGroup = tgc.createWriteable(tagGroup);

				// start from the group's current tags so they are kept on save
				writeableTagGroup.setTagnameList(tagGroup.getTagnameList());
				for (String tagId : tagIds) {
					writeableTagGroup.addToTagGroup(tagId);
				}
				// Unknown group ids are skipped silently. The success toast below still appears
				// even if no group matched.
				writeableTagGroups.add(writeableTagGroup);
			}
		}
		// All groups go through one saveAll call, so a SaveException produces a single failure
		// toast for the whole batch.
		try {
			tgc.saveAll(writeableTagGroups);
			String msg = getString(R.string.added_tags_to_group);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.add_taggroup_failed);
			toast(msg);
		}
	}

// To add TagGroups to UserGroups:
// * open a UserGroup
// * copy UserGroup to write-able UserGroup
// * merge tag groups into UserGroup list of tag groups
// * save
	private void handleCommandAddTagGroupsToUserGroups(List<String> ugIds, List<String> tagGroupIds) {
		Log.d(TAG, "handleCommandAddTagGroupsToUserGroups");
		// A missing list extra makes the command a no-op with no toast.
		if (ugIds == null || tagGroupIds == null) {
			return;
		}
		
		UserGroupContent ugc = ContentFactory.getUserGroupContent();
		List<UserGroup> writeableUserGroups = new ArrayList<UserGroup>();
		for (String ugid : ugIds) {
			UserGroup realUserGroup = ugc.getObjectById(ugid);
			if (realUserGroup != null) {
				UserGroup writeableUserGroup = ugc.createWriteable(realUserGroup);
				// The copy is added to the list before its tag group list is set. The list holds
				// the reference, so the later setTagGroupList still changes what is saved.
				writeableUserGroups.add(writeableUserGroup);
				// Merging through a Set collapses duplicates: existing {G1, G2} plus requested
				// {G2, G3} gives {G1, G2, G3}. HashSet keeps no order, and a null existing list is
				// treated as empty.
				Set<String> mergedTagGroupIds = new HashSet<>(tagGroupIds);
				if (realUserGroup.getTagGroupList() != null) {
					mergedTagGroupIds.addAll(realUserGroup.getTagGroupList());
				}
				writeableUserGroup.setTagGroupList(mergedTagGroupIds);
			}
		}
		try {
			// One batch save for all matched user groups; unknown ids were skipped, and the
			// success toast shows regardless.
			ugc.saveAll(writeableUserGroups);
			String msg = getString(R.string.added_taggroups_to_usergroup);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.add_taggroup_to_usergroup_failed);
			toast(msg);
		}
	}
	
// To add users to UserGroups:
// * open a UserGroup
// * copy UserGroup to write-able UserGroup
// * add users to UserGroup list of users
// * save
	private void handleCommandAddUsersToUserGroups(List<String> ugIds, List<String> userIds) {
		Log.d(TAG, "handleCommandAddUsersToUserGroups");
		if (ugIds == null || userIds == null) {
			return;
		}
		
		UserGroupContent ugc = ContentFactory.getUserGroupContent();
		List<UserGroup> writeableUserGroups = new ArrayList<>();
		for (String ugid : ugIds) {
			UserGroup realUserGroup = ugc.getObjectById(ugid);
			if (realUserGroup != null) {
				UserGroup writeableUserGroup = ugc.createWriteable(realUserGroup);
				// Seeds the copy with the group's current user ids before the requested ones are
				// added, as the tag group handlers do with their tag lists.
				writeableUserGroup.setUserIds(realUserGroup.getUserIds());
				for (String id : userIds) {
					writeableUserGroup.addUser(id);
				}
				writeableUserGroups.add(writeableUserGroup);
			}
		}
		try {
			ugc.saveAll(writeableUserGroups);
			String msg = getString(R.string.added_users_to_usergroup);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.add_user_to_usergroup_failed);
			toast(msg);
		}
	}


// To remove tags from TagGroups:
// * open TagGroup
// * copy TagGroup to write-able TagGroup
// * remove tags from list
// * save
	private void handleCommandRemoveTagsFromTagGroups(List<String> tagIds, List<String> tagGroupIds) {
		Log.d(TAG, "handleCommandRemoveTagsToTagGroups");
		
		// A missing list extra makes the command a no-op with no toast.
		if (tagIds == null || tagGroupIds == null) {
			return;
		}
		TagGroupContent tgc = ContentFactory.getTagGroupContent();
		List<TagGroup> writeableTagGroups = new ArrayList<TagGroup>();
		
		for (String tgid : tagGroupIds) {
			TagGroup tagGroup = tgc.getObjectById(tgid);
			if (tagGroup != null) {
				TagGroup writeableTagGroup = tgc.createWriteable(tagGroup);
				
				// start from the group's current tags so the other tags are kept on save
				writeableTagGroup.setTagnameList(tagGroup.getTagnameList());
				for (String tagId : tagIds) {
					writeableTagGroup.removeFromTagGroup(tagId);
				}
				writeableTagGroups.add(writeableTagGroup);
			}
		}
		
		try {
			// One batch save for every matched group, with one toast for success or failure.
			tgc.saveAll(writeableTagGroups);
			String msg = getString(R.string.removed_tags_from_group);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.remove_taggroup_failed);
			toast(msg);
		}
	}
	
// To remove TagGroups from UserGroups:
// * open UserGroup
// * copy UserGroup to write-able UserGroup
// * remove tag groups from list
// * save
	private void handleCommandRemoveTagGroupsFromUserGroups(List<String> tagGroupIds, List<String> userGroupIds) {
		// Parameters come in the order tag groups, then user groups, which is the reverse of
		// handleCommandAddTagGroupsToUserGroups.
		Log.d(TAG, "handleCommandRemoveTagGroupsFromUserGroups");
		
		if (tagGroupIds == null || userGroupIds == null) {
			return;
		}
		UserGroupContent ugc = ContentFactory.getUserGroupContent();
		List<UserGroup> writeableUserGroups = new ArrayList<>();
		for (String id : userGroupIds) {
			UserGroup realUserGroup = ugc.getObjectById(id);
			if (realUserGroup != null) {
				UserGroup writeableUserGroup = ugc.createWriteable(realUserGroup);
				
				// start from the group's current tag groups
				writeableUserGroup.setTagGroupList(realUserGroup.getTagGroupList());
				for (String tgid : tagGroupIds) {
					// Each requested tag group id is removed from the seeded list of every matched
					// user group.
					writeableUserGroup.removeTagGroup(tgid);
				}
				writeableUserGroups.add(writeableUserGroup);
			}
		}
		
		try {			
			ugc.saveAll(writeableUserGroups);
			String msg = getString(R.string.removed_taggroup_from_usergroup);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.failed_to_remove_taggroup_from_usergroup);
			toast(msg);
		}
	}
			
// To remove users from UserGroup
// * open UserGroup
// * copy to write-able UserGroup
// * remove unwanted users from UserGroup
// * save
	private void handleCommandRemoveUsersFromUserGroups(List<String> userIds, List<String> userGroupIds) {
		// Parameters come in the order users, then user groups, which is the reverse of
		// handleCommandAddUsersToUserGroups.
		Log.d(TAG, "handleCommandRemoveUsersFromUserGroups");
		if (userIds == null || userGroupIds == null) {
			return;
		}
		
		UserGroupContent ugc = ContentFactory.getUserGroupContent();
		List<UserGroup> writeableUserGroups = new ArrayList<UserGroup>();
		for (String id : userGroupIds) {
			UserGroup realUserGroup = ugc.getObjectById(id);
			if (realUserGroup != null) {
				UserGroup writeableUserGroup = ugc.createWriteable(realUserGroup);
				
				// start from the group's current users
				writeableUserGroup.setUserIds(realUserGroup.getUserIds());
				for (String userId : userIds) {
					// Each requested user id is removed from the seeded user list of every matched
					// user group.
					writeableUserGroup.removeUser(userId);
				}
				writeableUserGroups.add(writeableUserGroup);
			}
		}
		
		try {
			ugc.saveAll(writeableUserGroups);
			String msg = getString(R.string.removed_users_from_usergroup);
			toast(msg);
		} catch (SaveException e) {
			e.printStackTrace();
			String msg = getResources().getString(R.string.remove_users_from_usergroup_failed);
			toast(msg);
		}
	}

	/**
	 * Packs the text into a Bundle and sends it to mToastHandler, so it can be called from the
	 * worker thread. The toast appears later, once the main thread handles the message. It relies
	 * on onCreate having already set mToastHandler.
	 */
	private void toast(String toastMsg) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TOAST_MESSAGE, toastMsg);
		Message msg = new Message();
		msg.setData(bundle);
		mToastHandler.sendMessage(msg);
	}

	/**
	 * Static, so it keeps no reference to the service. It reads the text under EXTRA_TOAST_MESSAGE
	 * and shows it with Application.getContext() rather than the service context.
	 */
	static class ToastHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String str = msg.getData().getString(EXTRA_TOAST_MESSAGE);
            Toast.makeText(Application.getContext(), str, Toast.LENGTH_LONG).show();
        }
	}
	
}
