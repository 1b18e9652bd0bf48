/*
 * Robolectric tests that start each command from the screen offering it, then read what it
 * changed: backend rows, LogEvents entries, toasts and the update action handed to Plant.pushed. A
 * test begins with Plant.begin, opens a list with Plant.show, and waits for its rows with
 * Plant.rows. It then acts through a context-menu item via Plant.act, a row button with its
 * dialog, or a checkbox. Group choices go through Plant.choose, and membership is compared with
 * Plant.ids against Plant.set.
 */
package com.calnerio.scadaalarm.service;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.LogEvent;
import com.calnerio.scadaalarm.ui.MainActivity;
import com.calnerio.scadaalarm.ui.TagGroupDetailActivity;
import com.calnerio.scadaalarm.ui.TagGroupListFragment;
import com.calnerio.scadaalarm.ui.UserGroupDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The commands CommandService runs, each started from the screen that offers it. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {
    /**
     * Action string handed to Plant.pushed after commands that change tags.
     */
    private static final String UPDATE_TAGNAMES = "com.calnerio.scadaalarm.rcvr.UPDATE_TAGNAMES";

    /**
     * All LogEvents rows of one type, whatever tag they point at.
     */
    private static JSONArray logs(int type) throws Exception {
        return Backend.find("LogEvents", new JSONObject().put("logEventType", type));
    }

    /**
     * Resolves a string resource in the app context, so assertions match the text the app shows.
     */
    private static String text(int resId) {
        return Application.getContext().getString(resId);
    }

    @Test
    public void ackOnTheAlarmListSavesTheTagLogsAndShowsItAcknowledged() throws Exception {
        Plant.begin();
        ListFragment alarms = Plant.show(Plant.main(), Plant.ALARMS);
        final ListView list = alarms.getListView();
        Plant.rows(list, 1);

        // Runs the ack context-menu item on row 0, the only alarm row.
        Plant.act(list, R.id.menu_id_ack, 0);

        JSONObject tag = Backend.get("Tagnames", Plant.alarm);
        assertTrue(tag.getBoolean("isAlarmAcked"));
        // Acking also stores an ackAlarmDate on the tag.
        assertTrue(tag.has("ackAlarmDate"));
        JSONArray acks = logs(LogEvent.LOG_EVENT_TYPE_ALARM_ACK);
        assertEquals(1, acks.length());
        assertEquals(Plant.alarm, acks.getJSONObject(0).getJSONObject("tagName").getString("objectId"));
        Plant.pushed(UPDATE_TAGNAMES);
        // waitFor retries until row 0 shows status_acked; the rows are fetched again on each try
        // so the refreshed list is read.
        Backend.waitFor(() -> {
            Plant.rows(list, 1);
            return text(R.string.status_acked).equals(
                    ((TextView) Plant.row(list, 0).findViewById(R.id.tv_alarm_status)).getText().toString());
        });
    }

    @Test
    public void setpointButtonWritesANumberOrOnToTheTagInput() throws Exception {
        Plant.begin();
        ListFragment values = Plant.show(Plant.main(), Plant.CURRENT_VALUES);
        ListView list = values.getListView();
        Plant.rows(list, 4); // ALARM1, FLOW1, SETPOINT1, VALVE1

        // Row 2 is SETPOINT1, whose dialog view is an EditText; 55.5 is typed before confirming.
        Plant.row(list, 2).findViewById(R.id.btnSetpoint).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("55.5");
        Plant.ok();
        // Row 3 is VALVE1; confirming without typing stores 1.0, as the assertion below checks.
        Plant.row(list, 3).findViewById(R.id.btnSetpoint).performClick();
        Plant.ok(); // ON

        assertEquals(55.5, Backend.get("Tagnames", Plant.setpoint).getDouble("input"), 0.0);
        assertEquals(1.0, Backend.get("Tagnames", Plant.valve).getDouble("input"), 0.0);
        // One SETPOINT_CHANGE row for each of the two writes.
        assertEquals(2, logs(LogEvent.LOG_EVENT_TYPE_SETPOINT_CHANGE).length());
        Plant.pushed(UPDATE_TAGNAMES);
    }

    @Test
    public void enableCheckboxOnAlarmDefinitionsDisablesTheAlarm() throws Exception {
        Plant.begin();
        ListFragment defs = Plant.show(Plant.main(), Plant.ALARM_DEFINITIONS);
        ListView list = defs.getListView();
        Plant.rows(list, 1);

        // Starts checked because the seeded alarm tag has its alarm enabled.
        CheckBox enable = (CheckBox) Plant.row(list, 0).findViewById(R.id.cb_enable);
        assertTrue(enable.isChecked());
        enable.performClick();
        // The click starts the command in a service, which runServices must run before the backend
        // is read.
        Host.runServices();

        assertFalse(Backend.get("Tagnames", Plant.alarm).getBoolean("isAlarmEnabled"));
        JSONArray disabled = logs(LogEvent.LOG_EVENT_TYPE_ALARM_DISABLED);
        assertEquals(1, disabled.length());
        assertEquals(LogEvent.LOG_EVENT_LEVEL_WARNING, disabled.getJSONObject(0).getInt("severity"));
        Plant.pushed(UPDATE_TAGNAMES);
    }

    @Test
    public void tagsAreAddedToATagGroupFromValuesAndRemovedInsideTheGroup() throws Exception {
        Plant.begin();
        String group = Backend.create("TagGroups", new JSONObject().put("groupName", "PUMPS")
                .put("tags", new JSONArray().put(Plant.flow)));
        ListFragment values = Plant.show(Plant.main(), Plant.CURRENT_VALUES);
        Plant.rows(values.getListView(), 4);

        Plant.act(values.getListView(), R.id.menu_id_add_to_taggroup, 0, 2); // ALARM1, SETPOINT1
        // PUMPS is the only tag group, so choice 0 picks it.
        Plant.choose(0); // PUMPS
        assertEquals(Plant.set(Plant.alarm, Plant.flow, Plant.setpoint), Plant.ids("TagGroups", group, "tags"));
        assertEquals(text(R.string.added_tags_to_group), ShadowToast.getTextOfLatestToast());
        Plant.pushed("com.calnerio.scadaalarm.rcvr.UPDATE_TAGGROUPS");

        TagGroupDetailActivity detail = Plant.tagGroup(group);
        ListFragment inGroup = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // Inside the group the list shows its three tags; row 1 is removed.
        Plant.rows(inGroup.getListView(), 3);
        Plant.act(inGroup.getListView(), R.id.menu_id_remove_from_taggroup, 1); // FLOW1

        assertEquals(Plant.set(Plant.alarm, Plant.setpoint), Plant.ids("TagGroups", group, "tags"));
        assertEquals(text(R.string.removed_tags_from_group), ShadowToast.getTextOfLatestToast());
    }

    /** Commands 5 to 7; removing users inside the group (command 8) is ui.UserGroupTest's. */
    @Test
    public void tagGroupsAndUsersJoinAUserGroupFromTheirListsAndTagGroupsLeaveItInside() throws Exception {
        Plant.begin();
        String tagGroup = Backend.create("TagGroups", new JSONObject().put("groupName", "PUMPS"));
        String bob = Backend.create("_User", new JSONObject().put("username", "bob").put("password", "pw")
                .put("firstName", "Bob").put("lastName", "Ray"));
        String shift = Backend.create("UserGroups", new JSONObject().put("groupName", "NIGHT"));
        MainActivity main = Plant.main();

        ListFragment tagGroups = Plant.show(main, Plant.TAG_GROUPS);
        Plant.rows(tagGroups.getListView(), 1);
        // There is only one user group, so choice 0 picks NIGHT.
        Plant.act(tagGroups.getListView(), R.id.menu_id_add_to_usergroup, 0);
        Plant.choose(0); // NIGHT
        assertEquals(Plant.set(tagGroup), Plant.ids("UserGroups", shift, "tagGroups"));
        assertEquals(text(R.string.added_taggroups_to_usergroup), ShadowToast.getTextOfLatestToast());

        ListFragment users = Plant.show(main, Plant.USERS);
        Plant.rows(users.getListView(), 2); // Ann Lee, Bob Ray
        Plant.act(users.getListView(), R.id.menu_id_add_to_usergroup, 0, 1);
        Plant.choose(0);
        // Both selected users, rows 0 and 1, end up in the group's users.
        assertEquals(Plant.set(Plant.admin, bob), Plant.ids("UserGroups", shift, "users"));
        assertEquals(text(R.string.added_users_to_usergroup), ShadowToast.getTextOfLatestToast());
        Plant.pushed("com.calnerio.scadaalarm.rcvr.UPDATE_USERGROUPS");

        // The detail screen loads the group named by ARG_USER_GROUP_ID; runServices lets that load
        // finish before the tabs are read.
        Intent open = new Intent(Application.getContext(), UserGroupDetailActivity.class)
                .putExtra("ARG_USER_GROUP_ID", shift);
        UserGroupDetailActivity detail = Robolectric.buildActivity(UserGroupDetailActivity.class, open).setup().get();
        Host.runServices();
        Fragment tabs = detail.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // The detail container holds tab fragments; only the TagGroupListFragment tab is acted on.
        // If no such tab were present the loop would do nothing and the assertion below would
        // fail.
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab instanceof TagGroupListFragment) {
                Plant.rows(((ListFragment) tab).getListView(), 1);
                Plant.act(((ListFragment) tab).getListView(), R.id.menu_id_remove_from_usergroup, 0);
            }
        }
        // Removing the only tag group leaves the list empty.
        assertEquals(Plant.set(), Plant.ids("UserGroups", shift, "tagGroups"));
        assertEquals(text(R.string.removed_taggroup_from_usergroup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setpointThatIsBlankOrOnATagDeletedMeanwhileShowsTheFailureToast() throws Exception {
        Plant.begin();
        ListFragment values = Plant.show(Plant.main(), Plant.CURRENT_VALUES);
        ListView list = values.getListView();
        Plant.rows(list, 4);

        Plant.row(list, 2).findViewById(R.id.btnSetpoint).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        Plant.ok();
        assertEquals(text(R.string.tag_setpoint_change_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Backend.get("Tagnames", Plant.setpoint).has("input"));

        // Clears the first toast, so the assertion below can only pass on a toast raised by the
        // second attempt.
        ShadowToast.reset();
        // Deletes the tag on the backend while its row still shows in the list, so the next write
        // targets a row that no longer exists.
        Backend.request("DELETE", "classes/Tagnames/" + Plant.setpoint, null);

        Plant.row(list, 2).findViewById(R.id.btnSetpoint).performClick();
        Plant.ok();

        assertEquals(text(R.string.tag_setpoint_change_failed), ShadowToast.getTextOfLatestToast());
        // Neither failed attempt leaves a SETPOINT_CHANGE row.
        assertEquals(0, logs(LogEvent.LOG_EVENT_TYPE_SETPOINT_CHANGE).length());
    }
}
